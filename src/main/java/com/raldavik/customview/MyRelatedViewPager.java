/*
 * A ViewPager that stores the context it was built with and otherwise behaves as the
 * support-library ViewPager, with no touch handling of its own.
 */
package com.raldavik.customview;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class MyRelatedViewPager extends ViewPager{
	private int preX;
    private Context context;
	public MyRelatedViewPager(Context context, AttributeSet attrs) {
		super(context,attrs);
		this.context =context;
	}

	public MyRelatedViewPager(Context context) {
		super(context);
		this.context =context;
	}
}

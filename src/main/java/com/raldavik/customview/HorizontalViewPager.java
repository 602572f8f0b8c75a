package com.raldavik.customview;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The tab pager of the search and download pages.
 */
public class HorizontalViewPager extends ViewPager {
	/**
	 * Only this constructor exists, so the pager is built from layout XML.
	 */
	public HorizontalViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

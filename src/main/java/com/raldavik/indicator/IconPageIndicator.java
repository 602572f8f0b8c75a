/*
 * Builds one equal-width icon tab per page of a MyViewPager and keeps the tabs in step with it.
 * setViewPager installs this view as the pager's page listener and builds the tabs from its
 * adapter. A tap on a tab sets the pager's page. Every page event is forwarded to the listener
 * given to setOnPageChangeListener; on a selection, the tabs are rebuilt first.
 */
package com.raldavik.indicator;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.raldavik.customview.MyViewPager;

/**
 * A row of icon tabs, one per page of the pager; a tap on a tab selects its page.
 */
public class IconPageIndicator extends LinearLayout implements PageIndicator {
	private MyViewPager mViewPager;
	private ViewPager.OnPageChangeListener mListener;

	public IconPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setViewPager(MyViewPager view) {
		mViewPager = view;
		// This takes the pager's listener slot, so an outside listener should be given to this
		// indicator, which forwards every event to it.
		view.setOnPageChangeListener(this);
		notifyDataSetChanged();
	}

	@Override
	public void setViewPager(MyViewPager view, int initialPosition) {
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	@Override
	public void setCurrentItem(int item) {
		// Requires setViewPager to have been called first; mViewPager is null until then.
		mViewPager.setCurrentItem(item);
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mListener = listener;
	}

	@Override
	public void notifyDataSetChanged() {
		removeAllViews();
		// The cast fails unless the pager's adapter implements IconPagerAdapter.
		IconPagerAdapter adapter = (IconPagerAdapter) mViewPager.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			final int index = i;
			ImageView tab = new ImageView(getContext());
			tab.setImageResource(adapter.getIconResId(i));
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					setCurrentItem(index);
				}
			});
			// Width 0 with weight 1 splits the row evenly; with four pages, each tab takes a
			// quarter.
			addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (mListener != null) {
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		// Every tab is rebuilt on each selection, so the icons pick up any change in the adapter.
		notifyDataSetChanged();
		if (mListener != null) {
			mListener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (mListener != null) {
			mListener.onPageScrollStateChanged(state);
		}
	}
}

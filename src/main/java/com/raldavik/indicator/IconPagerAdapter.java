package com.raldavik.indicator;

/**
 * Implemented by pager adapters whose indicator draws an icon for each page.
 */
public interface IconPagerAdapter {
	/**
	 * Get icon representing the page at {@code index} in the adapter.
	 */
	int getIconResId(int index);

	// From PagerAdapter
	/**
	 * Get the number of pages in the adapter.
	 */
	int getCount();
}

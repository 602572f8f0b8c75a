/*
 * Shows the help images in a pager, with one clickable dot per page, and turns to the next page on
 * a timer. onCreate sets up the adapter and the dot row, then starts the timer. onPageSelected
 * stores the page in the static currentItem and repaints the dots. The handler reads currentItem
 * to pick the next page, but only turns it while onVisible and onInvisible have left isOnTop true.
 */
package com.raldavik.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.raldavik.R;

/**
 * 推荐页: a pager of images with a row of dots that advances by itself while the page is shown.
 */
public class RelatedActivity extends BaseActivity implements ViewPager.OnPageChangeListener {
	/**
	 * Index of the page last selected; static, so every instance of this activity shares it.
	 */
	public static int currentItem = 0;
	/**
	 * Written only by onVisible and onInvisible. The timer keeps running while this is false, but
	 * it turns no page.
	 */
	public static boolean isOnTop = false;
	private int[] images = { R.drawable.help_1, R.drawable.help_2, R.drawable.help_3, R.drawable.help_4 };
	private ViewPager mPager;
	private LinearLayout dot;

	private Handler autoHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (isOnTop) {
				// With four images, page 3 wraps to 0 and any other page n goes to n + 1.
				mPager.setCurrentItem(currentItem >= images.length - 1 ? 0 : currentItem + 1);
			}
			// Reposts itself on every message, so the cycle goes on every six seconds whether or
			// not a page turned.
			sendEmptyMessageDelayed(0, 6000);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_help_activity);
		findViewById(R.id.start).setVisibility(View.GONE);
		mPager = (ViewPager) findViewById(R.id.viewPager);
		mPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return images.length;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// instantiateItem returns the page view itself as its key object, so a page
				// matches only its own view.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				View v = getLayoutInflater().inflate(R.layout.view1, container, false);
				((ImageView) v.findViewById(R.id.ads)).setImageResource(images[position]);
				// The adapter must add the page view to the container itself; destroyItem removes
				// it the same way.
				container.addView(v);
				return v;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		mPager.setOnPageChangeListener(this);
		dot = (LinearLayout) findViewById(R.id.dot);
		for (int i = 0; i < images.length; i++) {
			final int page = i;
			ImageView m = new ImageView(this);
			// Only the first dot starts highlighted, matching the pager's starting page 0.
			m.setBackgroundResource(i == 0 ? R.drawable.bn_focus : R.drawable.bn_focus2);
			m.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mPager.setCurrentItem(page, true);
				}
			});
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(12, 12, 12, 12);
			dot.addView(m, params);
		}
		// The first turn comes after three seconds, later ones every six.
		autoHandler.sendEmptyMessageDelayed(0, 3000);
	}

	@Override
	public void onPageSelected(int position) {
		currentItem = position;
		for (int i = 0; i < dot.getChildCount(); i++) {
			// Exactly one dot, the selected page's, gets bn_focus; every other dot gets bn_focus2.
			dot.getChildAt(i).setBackgroundResource(i == position ? R.drawable.bn_focus : R.drawable.bn_focus2);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	protected void onInitEnd() {
	}

	@Override
	public void onVisible() {
		isOnTop = true;
	}

	@Override
	public void onInvisible() {
		isOnTop = false;
	}
}

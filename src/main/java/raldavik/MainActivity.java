/*
 * Starts every page activity named in RaldaVik.ContentActivityname inside this activity group and
 * puts their window views, in the same order, into a swipeable pager with an icon indicator under
 * it. Page changes reach the indicator's listener, which calls onInvisible on the page being left
 * and onVisible on the page shown, with mCurrent keeping the shown index between calls. Other code
 * switches pages or closes the window by sending a message to the handler registered on the
 * RaldaVik instance.
 */
package raldavik;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.raldavik.R;
import com.raldavik.activity.BaseActivity;
import com.raldavik.customview.MyViewPager;
import com.raldavik.indicator.IconPageIndicator;
import com.raldavik.indicator.IconPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 主界面: hosts the ten pages named by RaldaVik.ContentActivityname in one pager, with a row of
 * icon tabs below.
 */
@SuppressWarnings("deprecation")
public class MainActivity extends ActivityGroup {
	private MyViewPager mViewPager;
	private IconPageIndicator mIndicator;
	private final List<View> mPages = new ArrayList<View>();
	private int mCurrent = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// The handler uses mIndicator, which is set only further down; this is harmless because
		// its messages run on the main looper after onCreate returns.
		RaldaVik.getInstance().setMainhandler(new MainHandler());
		for (String name : RaldaVik.ContentActivityname) {
			Intent intent = new Intent().setClassName(this, "com.raldavik.activity." + name);
			// The page name is also the local activity id, which is how getPage finds the page
			// later.
			mPages.add(getLocalActivityManager().startActivity(name, intent).getDecorView());
		}
		mViewPager = (MyViewPager) findViewById(R.id.main_pager);
		mViewPager.setAdapter(new MainPagerAdapter());
		mIndicator = (IconPageIndicator) findViewById(R.id.main_indicator);
		mIndicator.setViewPager(mViewPager);
		mIndicator.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				getPage(mCurrent).onInvisible();
				mCurrent = position;
				getPage(position).onVisible();
			}
		});
		// The listener is not called for the starting page, so that page is told it is visible
		// here.
		getPage(mCurrent).onVisible();
	}

	private BaseActivity getPage(int index) {
		return (BaseActivity) getLocalActivityManager().getActivity(RaldaVik.ContentActivityname[index]);
	}

	class MainPagerAdapter extends PagerAdapter implements IconPagerAdapter {
		@Override
		public int getIconResId(int index) {
			// The icon shown depends on the selected page: the pressed icon for the selected one
			// and the plain icon for the rest.
			return index == mViewPager.getCurrentItem() ? RaldaVik.mTabPressedIconArray[index]
					: RaldaVik.mTabIconArray[index];
		}

		@Override
		public int getCount() {
			return mPages.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The page views themselves serve as the pager's keys, so instantiateItem returns the
			// same view it adds.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(mPages.get(position));
			return mPages.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}

	/**
	 * 主界面的消息处理器: what is the index of the page to show; 1002 closes this window.
	 */
	public class MainHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1002) {
				finish();
			} else {
				// Any other value is used as a page index, so it must lie from 0 to the page count
				// less one.
				mIndicator.setCurrentItem(msg.what);
			}
		}
	}
}

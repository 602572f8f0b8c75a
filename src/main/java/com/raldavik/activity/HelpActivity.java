/*
 * Shows a four-page help slideshow in a ViewPager with a row of dot indicators that mark and
 * select the current page. A self-rescheduling handler moves to the next page every six seconds,
 * after a three-second first delay, but only while the activity is resumed. The static currentItem
 * is shared by the page listener and the timer, and the "start" text, shown only on the last page,
 * closes the screen. A memory cache with a background loader and a handler that puts decoded
 * bitmaps into views by id make up the rest.
 */
package com.raldavik.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.raldavik.R;
import com.raldavik.customview.MyRelatedViewPager;
import com.raldavik.util.PictureUtil;

import java.util.ArrayList;
import java.util.List;

public class HelpActivity extends Activity implements ViewPager.OnPageChangeListener {
	private ArrayList<View> views;
	/**
	 * Static and written by both onPageSelected and the auto-play handler, so a manual swipe
	 * changes where auto-play goes next.
	 */
	public static int currentItem = 0;
	private LinearLayout dot;
	private List<ImageView> dotList;
	public static MyRelatedViewPager mPager;
	/**
	 * Set in onResume and cleared in onPause, so pages only turn while the screen is in front.
	 */
	public static boolean isOnTop = false;

	RelatedHandler rhandler;
	private LruCache<String, Bitmap> mMemoryCache;
	private int[] helpImages = {R.drawable.help_1, R.drawable.help_2,
			R.drawable.help_3, R.drawable.help_4 };
	AutoPlayHandler autoPlayHandler = new AutoPlayHandler();
	private TextView tStart;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_help_activity);
		
		tStart=(TextView)findViewById(R.id.start);
		tStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		rhandler = new RelatedHandler();
		initViewPager();
		initDot();
		// Starts the timer; later ticks come every 6000 ms from handleMessage.
		autoPlayHandler.sleep(3000);
	}

	@Override
	protected void onResume() {
		super.onResume();
		isOnTop = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		isOnTop = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends the auto-advance timer, which would otherwise reschedule itself for ever.
		autoPlayHandler.removeMessages(0);
	}

	/**
	 * 适配器
	 */
	class myPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return views.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(views.get(position));
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(views.get(position));
			ImageView i = (ImageView) views.get(position).findViewById(R.id.ads);
			ImageLoader.getInstance().displayImage(
					"drawable://" + helpImages[position], i);
			return views.get(position);
		}

	}

	
	/**
	 * 初始化ViewPager
	 */
	private void initViewPager() {
		mPager = (MyRelatedViewPager) findViewById(R.id.viewPager);
		views = new ArrayList<View>();
		for (int i = 0; i < helpImages.length; i++) {
			views.add(createView(i));
		}
		mPager.setAdapter(new myPagerAdapter());
		mPager.setOnPageChangeListener(this);
	}

	/**
	 * 创建页面
	 */
	private View createView(int position) {
		// The position is ignored: every page comes from the same layout, and its picture is set
		// in instantiateItem.
		return LayoutInflater.from(HelpActivity.this).inflate(R.layout.view1,null);
	}

	/**
	 * 初始化圆点
	 */
	private void initDot() {
		dot = (LinearLayout) findViewById(R.id.dot);
		dot.setBackgroundColor(Color.TRANSPARENT);
		dotList = new ArrayList<ImageView>();
		for (int i = 0; i < views.size(); i++) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// The margins are in pixels, not dp.
			params.setMargins(12, 12, 12, 12);
			ImageView m = new ImageView(HelpActivity.this);
			if (i == 0) {
				m.setBackgroundResource(R.drawable.bn_focus);
			} else {
				m.setBackgroundResource(R.drawable.bn_focus2);
			}
			m.setLayoutParams(params);
			// A final copy of the loop index, so each dot's listener jumps to its own page with a
			// smooth scroll.
			final int currentDot = i;
			m.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mPager.setCurrentItem(currentDot, true);
				}
			});
			dot.addView(m);
			dotList.add(m);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		for (int i = 0; i < dotList.size(); i++) {
			if (i == position)
				dotList.get(i).setBackgroundResource(R.drawable.bn_focus);
			else
				dotList.get(i).setBackgroundResource(R.drawable.bn_focus2);
		}
		currentItem = position;
		// The visibility checks only set it when it changes: shown on reaching the last page and
		// hidden on leaving it.
		if (currentItem == dotList.size() - 1 && tStart.getVisibility()==View.GONE) {
				tStart.setVisibility(View.VISIBLE);
		} else if (currentItem != dotList.size() - 1 && tStart.getVisibility()==View.VISIBLE){
			tStart.setVisibility(View.GONE);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	/**
	 * 自动播放控制句柄
	 */
	class AutoPlayHandler extends Handler {
		@Override
		public void handleMessage(android.os.Message msg) {
			// While paused the tick changes nothing but still reschedules itself.
			if (isOnTop) {
				// Wraps from the last page to the first: with four pages, item 3 goes to 0 and the
				// others go up by one.
				if (currentItem >= views.size() - 1) {
					currentItem = 0;
				} else
					++currentItem;
				mPager.setCurrentItem(currentItem);
			}
			autoPlayHandler.sleep(6000);
		}

		// 发送延迟消息
		public void sleep(long delayMillis) {
			// Any pending tick is removed first, so at most one message 0 is ever queued.
			this.removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delayMillis);
		}
	}

	/**
	 * 显示大图Handler
	 */
	public class RelatedHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// arg1 carries the target view id and obj the bitmap, so the view is looked up and set
			// on the handler's thread.
			ImageView i = (ImageView) findViewById(msg.arg1);
			i.setImageBitmap((Bitmap) msg.obj);
		}
	}

	/**
	 * 把位图添加到memoryCache
	 */
	public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		// An existing entry wins; a second bitmap for the same key is not stored.
		if (getBitmapFromMemCache(key) == null) {
			mMemoryCache.put(key, bitmap);
		}
	}

	/**
	 * 从内存缓存中拿取位图
	 */
	public Bitmap getBitmapFromMemCache(String key) {
		return mMemoryCache.get(key);
	}

	/**
	 * 载入位图到缓存
	 */
	public void loadBitmap(final int resId, final ImageView imageView) {
		// The resource id as a string is the cache key, the same key the worker thread stores
		// under.
		final String imageKey = String.valueOf(resId);
		final Bitmap bitmap = getBitmapFromMemCache(imageKey);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			new Thread(new Runnable() {

				@Override
				public void run() {
					// On a cache miss the resource is decoded on a new thread with a requested
					// size of 320 by 450, then posted to rhandler by view id.
					Bitmap bitmap = PictureUtil.decodeSampledBitmapFromResource(
							getResources(), resId, 320, 450);
					Message m = new Message();
					m.arg1 = imageView.getId();
					m.obj = bitmap;
					rhandler.sendMessage(m);
					// Caching happens after the message is posted, so the view can be updated
					// before the cache holds the bitmap.
					addBitmapToMemoryCache(String.valueOf(resId), bitmap);
				}
			}).start();
		}
	}
}

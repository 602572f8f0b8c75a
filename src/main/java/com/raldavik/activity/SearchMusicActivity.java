/*
 * Runs a four-page swipeable search screen with a text box, a sliding tab indicator, an ad banner
 * and an expandable result list. Pressing search moves the pager to page 1 and passes the typed
 * text to a listener taken from a SearchFragment. The online search path fetches results on a
 * worker thread into tempSearchList, and SearchHandler then copies them into SearchList on the
 * main thread and binds a fresh SearchAdapter. A broadcast receiver registered in onCreate and
 * released in onDestroy refreshes that adapter or updates a song's favorite flag. Page scrolling
 * moves the indicator in steps of its width, which is the screen width divided by pagerCount.
 */
package com.raldavik.activity;

import MusicUtils.MusicUtils_2;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nineoldandroids.view.ViewHelper;
import com.raldavik.R;
import com.raldavik.adapter.SearchAdapter;
import com.raldavik.cache.ImageLoader;
import com.raldavik.customview.HorizontalViewPager;
import com.raldavik.domain.HQLocation;
import com.raldavik.domain.MyMusic;
import com.raldavik.domain.serial.MusicInterface_Util;
import com.raldavik.domain.serial.bitrate_elt;
import com.raldavik.domain.serial.search_common_response;
import com.raldavik.domain.serial.song;
import com.raldavik.domain.serial.song_downWeb_response;
import com.raldavik.domain.serial.songinfo;
import com.raldavik.fragment.SearchFragment;
import com.raldavik.fragment.SearchFragmentFactory;
import com.raldavik.service.MusicService;
import com.raldavik.util.HttpUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import raldavik.RaldaVik;

public class SearchMusicActivity extends BaseActivity implements View.OnClickListener {
	ImageLoader mImageLoader;

	private EditText edtext;
	/**
	 * Sets both the pager's page count and the indicator width, so tabs and pages line up only
	 * while this matches the four tab cases in onClick.
	 */
	private int pagerCount=4;
	List<Fragment> fragmentList = new ArrayList<Fragment>();
	private HorizontalViewPager vp_search_viewpager;
	/**
	 * Holds the list bound to the current adapter, rebuilt as a copy of tempSearchList each time
	 * SearchHandler receives message 1.
	 */
	private List<MyMusic> SearchList;
	private ExpandableListView searchMusicListView;

	private int indicatorWidth;
	private View view_searchindicator;
	public static View search_back;
	private View v;

	/**
	 * First visible row and its pixel offset from the list top, saved by onInvisible and restored
	 * by onVisible; both start at 0.
	 */
	private int index, top;
	private ImageView search_image;
	private String key;
	private SearchFragment.SearchListener searchListener;
	private Boolean load_default_search_result = true;
	/**
	 * Collects matches from searchLocalMusic and searchOnlineMusic, written from the worker thread
	 * and copied into SearchList by SearchHandler.
	 */
	private List<MyMusic> tempSearchList = new ArrayList<MyMusic>();
	public static String TEST_IMAGE;

	SearchAdapter exadapter;

	private String tourl;// 组成的查询请求的URL;
	search_common_response searchMusicResult;
	song_downWeb_response getMusicInfoResult;
	HQLocation hqlocation;
	List<bitrate_elt> bitrateList;
	songinfo songinfo;
	SearchHandler shandler;
	private String result;
	private boolean isRecomment = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_searchmusic_activity);
		search_back = findViewById(R.id.search_back);
		search_back.setOnClickListener(this);
		// A Handler binds to the looper of the thread that creates it, here the main thread, so
		// the worker thread in searchOnlineMusic can post results that touch views; it must exist
		// before any search starts.
		shandler = new SearchHandler();
		
		initview();
		// Look up the AdView as a resource and load a request.
		AdView mAdView = (AdView) findViewById(R.id.adView_bottom);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
		ShareSDK.initSDK(this);

		infoBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (action.equals("com.raldavik.refresh.search_list")) {
					if (exadapter != null)
						exadapter.notifyDataSetChanged();

				} else if (action.equals("com.raldavik.remove_favorite")) {
					if (SearchList != null) {
						for (int i = 0; i < SearchList.size(); i++) {
							// A missing local_id extra reads as -1 and a missing action extra
							// gives favorite value 2; only the first matching entry is updated
							// before returning.
							if (SearchList.get(i).getLocal_id() == intent.getIntExtra("local_id", -1)) {
								SearchList.get(i).setIsFavorite(intent.getIntExtra("action", 2));
								exadapter.setData(SearchList);
								exadapter.notifyDataSetChanged();
								return;
							}
						}
					}
				}
			}
		};
		infoFilter.addAction("com.raldavik.refresh.search_list");
		infoFilter.addAction("com.raldavik.remove_favorite");
		// Registered here and unregistered in onDestroy, so the receiver lives as long as this
		// activity instance.
		registerReceiver(infoBroadcastReceiver, infoFilter);
	}

	public void initview() {
		TextView tv_recent = (TextView) findViewById(R.id.tv_recent);
		TextView tv_search = (TextView) findViewById(R.id.tv_search);
		TextView tv_newsong = (TextView) findViewById(R.id.tv_newsong);
		TextView tv_classic = (TextView) findViewById(R.id.tv_classic);
		vp_search_viewpager=(HorizontalViewPager) findViewById(R.id.vp_search_viewpager);
		tv_recent.setOnClickListener(this);
		tv_search.setOnClickListener(this);
		tv_newsong.setOnClickListener(this);
		tv_classic.setOnClickListener(this);
		view_searchindicator = findViewById(R.id.view_searchindicator);
		// Must run after view_searchindicator is looked up, since it sets that view's layout
		// width.
		setIndicatorSize(pagerCount);
		SearchPagerAdapter searchPagerAdapter = new SearchPagerAdapter(getSupportFragmentManager());
		vp_search_viewpager.setAdapter(searchPagerAdapter);
		vp_search_viewpager.setOnPageChangeListener(onPageChangeListener);
		// Keeps one page on each side of the current one alive, so neighbouring fragments are not
		// rebuilt on every swipe.
		vp_search_viewpager.setOffscreenPageLimit(1);
		// The listener comes from the fragment the factory returns for position 1, the same page
		// index the search button switches the pager to.
		SearchFragment  searchFragment = (SearchFragment)SearchFragmentFactory.createFragment(1);
	    searchListener = searchFragment.getSearchListener(); 
		searchMusicListView = (ExpandableListView) findViewById(R.id.localmusic_list);
		searchMusicListView.setGroupIndicator(null);
		searchMusicListView.setDivider(null);
		mImageLoader = new ImageLoader(this);
		edtext=(EditText) this.findViewById(R.id.search_music);
		edtext.setOnEditorActionListener(new TextView.OnEditorActionListener(){
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				  boolean handled = false;        
				  // The listener reads search_image only when an editor action fires, after
				  // initview has assigned it below, so both the keyboard's search action and the
				  // hardware search key reuse the button's click logic.
				  if (actionId == EditorInfo.IME_ACTION_SEARCH ||
				      (event!=null && event.getKeyCode() == KeyEvent.KEYCODE_SEARCH)) {
				     	search_image.performClick();
				    handled = true;
				  }
				return handled;
			}
		});
		search_image = (ImageView) findViewById(R.id.search_image);
		search_image.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				 InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);  
				//隐藏软键盘  
				if (imm.isActive()) {  
		            if(getCurrentFocus() != null)
		            {
		                imm.hideSoftInputFromWindow(getCurrentFocus().getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);  
		            } 
		        }         
		        // Without a listener the click only hides the keyboard; with one, the pager shows
		        // page 1 before the text is handed over, and key keeps the last query.
		        if(searchListener!=null)
		        {
		        	vp_search_viewpager.setCurrentItem(1);
		        	key = edtext.getText().toString();
	        		searchListener.onSearching(key);
		        }
			}
		});
	}

	private void searchLocalMusic(String key){
		for(MyMusic mm:MusicService.localListCache){
			// The substring match is case-sensitive and checks all four name fields; each hit is
			// marked LOCAL on the cached object itself before being appended.
			if(mm.getAlbum_name().contains(key)||mm.getArtist_name().contains(key)||mm.getDisplay_name().contains(key)||mm.getSong_name().contains(key)){
				mm.setIslocal(RaldaVik.LOCAL);
				tempSearchList.add(mm);
			}
		}
	}
	
	
	@Override
	protected void onInitEnd() {
		
	}
	
	private void searchOnlineMusic(String key){
		try {
			// The query is percent-encoded as GB2312; if that charset is unavailable the empty
			// catch leaves key unencoded.
			key = URLEncoder.encode(key, "gb2312");
		} catch (UnsupportedEncodingException e1) {

		}
		
		// Only the first page of up to 30 results is requested.
		int indexPage = 1;
		int pageSize = 30;
		tourl = MusicInterface_Util.getQueryMusicUrl(key, indexPage, pageSize);
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					result = HttpUtil.getXMLInfo(tourl);
					Log.e("-------新歌推荐:", result);
					Gson gson = new Gson();
					searchMusicResult = gson.fromJson(result,
							new TypeToken<search_common_response>() {
							}.getType());

					// Each listed song costs a second blocking request for its download details,
					// so a full page means up to 31 network calls on this thread.
					for (song song : searchMusicResult.getSong_list()) {
						tourl = MusicInterface_Util.getQueryMusicDownloadUrl(song.getSong_id(), "320", 100);
						result = HttpUtil.getXMLInfo(tourl);
						getMusicInfoResult = gson.fromJson(result,
								new TypeToken<song_downWeb_response>() {
								}.getType());
						bitrateList = getMusicInfoResult.getBitrate();
						// Songs with no bitrate list, or for which returnBitrate_elt returns null,
						// are skipped and never reach the results.
						if (bitrateList != null) {
							songinfo = getMusicInfoResult.getSonginfo();
							bitrate_elt be = MusicInterface_Util
									.returnBitrate_elt(bitrateList);
							if (be!=null) {								
								MyMusic mm = new MyMusic();
								mm.setSong_name(songinfo.getTitle());
								mm.setAlbum_name(songinfo.getAlbum_title());
								// The placeholder "<unknown>" for albums, and also the empty
								// string for artists, is replaced with the R.string.none text.
								if(mm.getAlbum_name().equals("<unknown>")){
									mm.setAlbum_name(getResources().getString(R.string.none));
								}
								mm.setArtist_name(songinfo.getAuthor());
								
								if(mm.getArtist_name().equals("<unknown>")||mm.getArtist_name().equals("")){
									mm.setArtist_name(getResources().getString(R.string.none));
								}
								mm.setAlbum_logo(songinfo.getPic_big());
								mm.setSong_location(be.getFile_link());
								// Online entries use the service song id as local_id too, which is
								// the value the remove_favorite receiver compares against.
								mm.setLocal_id(songinfo.getSong_id());
								mm.setSong_id(songinfo.getSong_id());
								mm.setSize(be.getFile_size());
								mm.setDisplay_name(null);
								mm.setType(be.getFile_extension());
								mm.setBitrate(be.getFile_bitrate());
								mm.setIslocal(RaldaVik.ONLINE);
								
								tempSearchList.add(mm);
							}
						}
					}
					// Message 1 is sent only after the whole loop succeeds; any exception is
					// printed instead and the list on screen stays as it was.
					Message m=new Message();
					m.what=1;
					shandler.sendMessage(m);
				}catch (Exception e) {
					e.printStackTrace();
					MusicUtils_2.println("突然又报错了？"+e);
				}
			}
		});
		t.start();
	}
	
	@SuppressLint("HandlerLeak")
	public class SearchHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Only what == 1, as sent by searchOnlineMusic, triggers a rebind.
			if (msg.what == 1) {
				if (SearchList != null) {
					SearchList.clear();
					SearchList = null;
				}
				// Copying into a new list gives the adapter its own list, so later additions to
				// tempSearchList do not change what is shown until the next message.
				SearchList = new ArrayList<MyMusic>(tempSearchList);
				
				System.out.println("大小分别是多少啊"+SearchList.size()+"___"+tempSearchList.size());
				exadapter = new SearchAdapter(SearchList, SearchMusicActivity.this, searchMusicListView);

				exadapter.notifyDataSetChanged();
				searchMusicListView.removeAllViewsInLayout();
				searchMusicListView.setAdapter(exadapter);
				// Returning true marks the group click as handled, so tapping a group neither
				// expands nor collapses it.
				searchMusicListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
							@Override
							public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
								return true;
							}
						});
			}
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate; unregistering a receiver that was never
		// registered throws IllegalArgumentException.
		unregisterReceiver(infoBroadcastReceiver);
		ShareSDK.stopSDK(this);
	}


	// The first digit is the row count; the rest is read column by column, then URL-decoded.
	protected String decodeXiaMiLocation(String s) {
		String result = "";
		// Only one character is read as the row count; a non-digit throws NumberFormatException
		// and 0 makes the modulo below throw ArithmeticException.
		int row = Integer.parseInt(s.substring(0, 1));
		s = s.substring(1);
		// The first lastRowNum rows get col characters and the rest get col - 1, then characters
		// are read column by column. For "3abcdefgh": row 3, eight characters, lastRowNum 2, col
		// 3, rows "abc", "def", "gh", read as "adgbehcf" before URL decoding.
		int lastRowNum = s.length() % row;
		int col = s.length() / row;
		if (lastRowNum != 0) {
			col += 1;
		}
		CharSequence[] url = new CharSequence[row];
		int location = 0;
		for (int i = 0; i < row; i++) {
			if (lastRowNum != 0) {
				if (i >= lastRowNum) {
					url[i] = s.subSequence(location, location + col - 1);
					location = location + col - 1;
				} else {
					url[i] = s.subSequence(location, location + col);
					location = location + col;
				}
			} else {
				url[i] = s.subSequence(location, location + col);
				location = location + col;
			}
		}
		for (int i = 0; i < col; i++) {
			for (int j = 0; j < row; j++) {
				// Shorter rows run out one column early, so this check skips them on the last
				// column.
				if (url[j].length() > i) {
					result = result + url[j].charAt(i);
				}
			}
		}
		try {
			result = URLDecoder.decode(result, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// After decoding, every caret becomes the digit 0.
		result = result.replaceAll("\\^", "0");
		return result;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// 隐藏软键盘
			if (imm.isActive()) {
				// hideSoftInputFromWindow returns false when no keyboard was shown to hide.
				if (getCurrentFocus() != null && imm.hideSoftInputFromWindow(
						getCurrentFocus().getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS)) {
					// Consuming the event means a back press that closes the keyboard does nothing
					// else; the next one reaches the default handling.
					return true;
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	public String getSDPath() {
		File sdDir = null;
		boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		if (sdCardExist) {
			sdDir = Environment.getExternalStorageDirectory();
		}
		// Null means external storage is not mounted.
		if (sdDir == null) {
			return null;
		}
		return sdDir.toString();
	}

	public String getAlbumLogoUrl(int albumId) {
		String url = HttpUtil.QQ_MUSIC_Pic;
		// customRest becomes albumId % 100 and customId the full id; for 12345 those are 45 and
		// 12345.
		url = url.replace("customRest", Integer.toString(albumId % 100));
		return url.replace("customId", Integer.toString(albumId));
	}

	public void onVisible() {
		// Restores the position saved by onInvisible; before any save it scrolls to the top.
		searchMusicListView.setSelectionFromTop(index, top);
	}

	public void onInvisible() {
		// The saved top is negative when the first row is partly scrolled off, and 0 when the list
		// has no children.
		index = searchMusicListView.getFirstVisiblePosition();
		v = searchMusicListView.getChildAt(0);
		top = (v == null) ? 0 : v.getTop();
	}
	private void scrollIndicator(int position, float positionOffset) {
		// With a 270-pixel indicator, position 1 and offset 0.5 give 270 + 135 = 405 pixels.
		int endX = (int) (indicatorWidth * position + indicatorWidth * positionOffset);
		ViewHelper.setTranslationX(view_searchindicator, endX);
	}

	public class SearchPagerAdapter extends FragmentPagerAdapter {

		public SearchPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return pagerCount;
		}

		@Override
		public Fragment getItem(int position) {
			return SearchFragmentFactory.createFragment(position);
		}
	}
	public int getScreenWidth(Context context){
	    WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	    Display display = windowManager.getDefaultDisplay();
	    return display.getWidth();
	}
	
	private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
		
		@Override
		public void onPageSelected(int position) {
			if(position==0){
				vp_search_viewpager.setCurrentItem(0);
			}
		}
		
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			scrollIndicator(position, positionOffset);
			int offset = (int) (indicatorWidth * position + indicatorWidth * positionOffset);
			ViewHelper.setTranslationX(view_searchindicator,offset);
			System.out.println("positionOffsetPixels" + positionOffsetPixels + "positionOffset" + positionOffset);
		}
		
		@Override
		public void onPageScrollStateChanged(int state) {
			
		}
	};

	private void setIndicatorSize(int pagerCount) {
		int screenWidth=getScreenWidth(this);
		ViewGroup.LayoutParams layoutParams = view_searchindicator.getLayoutParams();
		if (pagerCount != 0) {
			// Integer division: a 1080-pixel screen with four pages gives 270-pixel tabs; a
			// pagerCount of 0 leaves the width unchanged.
			indicatorWidth = screenWidth / pagerCount;
			layoutParams.width = indicatorWidth;
			view_searchindicator.requestLayout();
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The four tab labels map to pages 0 through 3.
		case R.id.tv_recent:
			vp_search_viewpager.setCurrentItem(0);
			break;
		case R.id.tv_search:
			vp_search_viewpager.setCurrentItem(1);
			break;
		case R.id.tv_newsong:
			vp_search_viewpager.setCurrentItem(2);
			break;
		case R.id.tv_classic:
			vp_search_viewpager.setCurrentItem(3);
			break;
		case R.id.search_back:
			Message m=new Message();
			// The back button does not finish this activity here; it posts PLAYACTIVITY to the
			// handler from getMainHandler.
			m.what=RaldaVik.PLAYACTIVITY;
			getMainHandler().sendMessage(m);
			break;
		default:
			break;
		}
	}

}

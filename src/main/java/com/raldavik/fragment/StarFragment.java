/*
 * Shows a banner image whose tap opens a web page, and can build an online song list in an
 * expandable list. A background thread parses a bundled JSON asset of songs and makes one
 * download-info request per song. Each usable answer becomes a MyMusic in tempSearchList. The
 * thread then posts to the app-wide main Handler, and that posted runnable copies the collected
 * songs into a new SearchAdapter; only that runnable touches the list views.
 */
package com.raldavik.fragment;

import MusicUtils.MusicUtils_2;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.raldavik.R;
import com.raldavik.adapter.SearchAdapter;
import com.raldavik.domain.MyMusic;
import com.raldavik.domain.serial.MusicInterface_Util;
import com.raldavik.domain.serial.bitrate_elt;
import com.raldavik.domain.serial.search_common_response;
import com.raldavik.domain.serial.song;
import com.raldavik.domain.serial.song_downWeb_response;
import com.raldavik.domain.serial.songinfo;
import com.raldavik.util.HttpUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import raldavik.RaldaVik;

public class StarFragment extends BaseFragment {
	IntentFilter infoFilter = new IntentFilter();
	
	/**
	 * Written by the worker thread after parsing the asset; it holds the song ids that drive the
	 * per-song requests.
	 */
	search_common_response searchMusicResult;// 搜索返回的结果
	private List<MyMusic> SearchList;
	private RelativeLayout rl_newsong_loading;// 新歌加载中的提示 
	private ExpandableListView ev_newsong_list;  
	private SearchAdapter exadapter;  
	/**
	 * Appended to only by the worker thread, then copied on the main thread; entries are not
	 * removed anywhere here, so a repeated load adds to earlier results.
	 */
	private List<MyMusic> tempSearchList = new ArrayList<MyMusic>();
	
	BroadcastReceiver infoBroadcastReceiver;

	@Override
	public View createSuccessView() {
		View view = View.inflate(getActivity(), R.layout.fragment_recetlyplayed,null);
		ImageView iv_recentlyplayed=(ImageView) view.findViewById(R.id.iv_recetlyplayed);
		ImageLoader.getInstance().displayImage("http://"+getString(R.string.img_starlist),iv_recentlyplayed);
		iv_recentlyplayed.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ACTION_VIEW with an http URI lets the system choose an app to open the link.
				Intent intent=new Intent(Intent.ACTION_VIEW, Uri.parse("http://"+getString(R.string.link_starlist)));
				startActivity(intent);
			}
		});

		return view;
	}

	public StarFragment() {
		super();
	}

	@Override
	public Object loadData() {
		// Returns a constant 1; createSuccessView needs nothing from here.
		return 1;
	}

	private void initView() {
		ev_newsong_list.setGroupIndicator(null);
		ev_newsong_list.setDivider(null);
		 
		ev_newsong_list.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				// 屏蔽分组的展开和收起
				return true;
			}
		});
		// Passes an empty keyword; the songs loaded come from the asset, not from the keyword.
		searchOnlineMusic("");
	}

	/** 读取新歌列表并查询每首歌的下载信息
	 * @param keyword 关键字
	 */
	private void searchOnlineMusic(final String keyword) {
		try {
			if (rl_newsong_loading != null) {
				rl_newsong_loading.setVisibility(View.VISIBLE);
			}
			URLEncoder.encode(keyword, "gb2312");
		} catch (UnsupportedEncodingException e1) {
		}

		// The asset read and the network calls block, so they run off the main thread.
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				try { 
					
					AssetManager assetManager=getActivity().getAssets();
					InputStream is=assetManager.open("newsong.txt");
					StringBuffer sb = new StringBuffer();
					// Uses the platform default charset, and lines are joined with no separator,
					// which only removes JSON whitespace.
					BufferedReader bufr = new BufferedReader(
							new InputStreamReader(is));
					String line = null;
					// 将文件内容整行读出
					while ((line = bufr.readLine()) != null) {
						sb.append(line);
					}
					String result = sb.toString();
					 
					// 搜索歌曲列表
					Gson gson = new Gson();
					// The anonymous TypeToken subclass captures the target type for Gson.
					searchMusicResult = gson.fromJson(result,
							new TypeToken<search_common_response>() {
							}.getType());
					Log.e("-------dsdsdsd:",searchMusicResult.toString());
					for (song song : searchMusicResult.getSong_list()) {
						// Requests the "320" bitrate variant with 100 as the third argument; each
						// song costs one blocking HTTP round trip, so 20 songs mean 20 sequential
						// requests.
						String tourl = MusicInterface_Util
								.getQueryMusicDownloadUrl(song.getSong_id(), "320",
										100);
						String result2 = HttpUtil.getXMLInfo(tourl);
						song_downWeb_response getMusicInfoResult = gson.fromJson(
								result2,
								new TypeToken<song_downWeb_response>() {
								}.getType());
						List<bitrate_elt> bitrateList = getMusicInfoResult.getBitrate();
						// Songs whose answer has no bitrate list are skipped without a MyMusic
						// entry.
						if (bitrateList != null) {
							songinfo songinfo = getMusicInfoResult
									.getSonginfo();

							// returnBitrate_elt picks one element from the list; a null pick also
							// skips the song.
							bitrate_elt be = MusicInterface_Util
									.returnBitrate_elt(bitrateList);
							if (be != null) {
								MyMusic mm = new MyMusic();
								mm.setSong_name(songinfo.getTitle());
								mm.setAlbum_name(songinfo.getAlbum_title());
								// An album of "<unknown>" is shown as the localized "none" string;
								// the artist check below also treats an empty string that way.
								if (mm.getAlbum_name().equals("<unknown>")) {
									mm.setAlbum_name(getResources().getString(R.string.none));
								}
								mm.setArtist_name(songinfo.getAuthor());
								if (mm.getArtist_name().equals("<unknown>")
										|| mm.getArtist_name().equals("")) {
									mm.setArtist_name(getResources().getString(R.string.none));
								}
								mm.setAlbum_logo(songinfo.getPic_big());
								mm.setSong_location(be
										.getFile_link());
								// The same song id serves as both local id and song id.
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
						 
					// View changes must run on the main thread, so they are posted here; if
					// anything in the loop throws, the catch ends the thread, nothing is posted,
					// and the loading view stays visible.
					Handler mHandler = RaldaVik.getInstance()
							.getMHandler();
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							if (rl_newsong_loading != null) {
								rl_newsong_loading
										.setVisibility(View.INVISIBLE);
							}
							if (SearchList != null) {
								SearchList.clear();
								SearchList = null;
							}
							// A copy is taken so later appends to tempSearchList don't alter the
							// adapter's data.
							SearchList = new ArrayList<MyMusic>(tempSearchList); 
							System.out.println("大小分别是多少啊"+SearchList.size()+"___"+tempSearchList.size());
							 Log.e("-------dsdsdsd:",SearchList.toString());
							 
							// A new adapter is built for each load; removeAllViewsInLayout drops
							// the old rows before the adapter is swapped.
							exadapter = new SearchAdapter(SearchList,
									getActivity(), ev_newsong_list);
							ev_newsong_list.removeAllViewsInLayout();
							ev_newsong_list.setAdapter(exadapter);
							exadapter.notifyDataSetChanged();

							// Installs the same tap-consuming group listener as initView, so
							// groups stay fixed after the adapter changes.
							ev_newsong_list
									.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
										@Override
										public boolean onGroupClick(
												ExpandableListView parent,
												View v, int groupPosition,
												long id) {
											// 屏蔽分组的展开和收起
											return true;
										}
									});
						}
					});
				   
				} catch (Exception e) {
					// Catches asset, parse and network failures alike, abandoning the whole load
					// rather than one song.
					e.printStackTrace();
					MusicUtils_2.println("突然又报错了？" + e);
				}
			}
		});
		t.start();
	}

}

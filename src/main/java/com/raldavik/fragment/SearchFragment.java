package com.raldavik.fragment;

import MusicUtils.MusicUtils_2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.raldavik.R;
import com.raldavik.adapter.SearchAdapter;
import com.raldavik.domain.HQLocation;
import com.raldavik.domain.MyMusic;
import com.raldavik.domain.serial.MusicInterface_Util;
import com.raldavik.domain.serial.bitrate_elt;
import com.raldavik.domain.serial.search_common_response;
import com.raldavik.domain.serial.song;
import com.raldavik.domain.serial.song_downWeb_response;
import com.raldavik.domain.serial.songinfo;
import com.raldavik.service.MusicService;
import com.raldavik.util.HttpUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import raldavik.RaldaVik;

/**
 * @Description: 搜索页面相关
 */
public class SearchFragment extends BaseFragment {

    private RelativeLayout rl_categoarytags_loading;
    private ExpandableListView ev_search_list;
    private TextView tv_search_tip;
    
    private List<MyMusic> SearchList;
    SearchAdapter exadapter;
    BroadcastReceiver infoBroadcastReceiver;
    IntentFilter infoFilter = new IntentFilter();
	
    @Override
    public View createSuccessView() {
        View view = View.inflate(getActivity(), R.layout.fragment_search, null);
        
        ev_search_list = (ExpandableListView) view.findViewById(R.id.ev_search_list);
        tv_search_tip = (TextView) view.findViewById(R.id.tv_search_tip);
        rl_categoarytags_loading = (RelativeLayout) view.findViewById(R.id.rl_categoarytags_loading);
        
        initView();
        
        // The null checks guard against a broadcast arriving before the first search result exists.
        infoBroadcastReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();
                if ((action.equals("com.raldavik.refresh.search_list")) && (exadapter!=null) )
                {
                    exadapter.notifyDataSetChanged();
                } else if(action.equals("com.raldavik.remove_favorite") && (SearchList!=null))
                {
                    for(int i = 0; i < SearchList.size(); i++)
                    {
                      // The -1 default means an intent without local_id only matches an entry
                      // whose id is -1. The loop stops at the first match.
                      if(SearchList.get(i).getLocal_id() == intent.getIntExtra("local_id", -1))
                      {
                          SearchList.get(i).setIsFavorite(intent.getIntExtra("action", 2));
                          exadapter.setData(SearchList);
                          exadapter.notifyDataSetChanged();
                          return;
                      }
                    }
                }
            }
        };
        infoFilter.addAction("com.raldavik.refresh.search_list");
        infoFilter.addAction("com.raldavik.remove_favorite");
        getActivity().registerReceiver(infoBroadcastReceiver, infoFilter);
        
        System.out.println("SearchFragment!!!!!!!!!!!!!!");
        
        return view;
    }
    

    @Override
    public void onDestroyView() {
        getActivity().unregisterReceiver(infoBroadcastReceiver);
        super.onDestroyView();
    }

    @Override
    public Object loadData() {
        return 1;
    }

    //初始化列表
    private void initView() {

        ev_search_list.setGroupIndicator(null);//取消每组子条目前面的箭头
        ev_search_list.setDivider(null);//取消每组子条目之间的间隔线

        ev_search_list.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id) {
                return true;//阻止是否展开的默认逻辑
            }
        });
    }
    
  //以下函数用于搜索相关

	/**
	 * 自定义监听器
	 */
	
	public interface SearchListener {
		public void onSearching(String key);
	}
	
	/**
	 * Each new search hides the tip and starts a new buffer first, so results from the previous
	 * key do not carry over.
	 */
	private SearchListener searchListener = new SearchListener(){//相当于回调
		@Override
		public void onSearching(String key) {
			tv_search_tip.setVisibility(View.GONE);//开始搜索后隐藏提示
			tempSearchList = new ArrayList<MyMusic>();//仍在进行的搜索只填它自己的那个
			
			searchOnlineMusic(key);//搜索网络
		}
	};
	
	public SearchListener getSearchListener() {
		return searchListener;
	}
	
	
	/**
	 * This buffer is filled on the worker thread and copied on the main thread. Each search has
	 * its own; only the newest search's buffer is shown.
	 */
	private List<MyMusic> tempSearchList = new ArrayList<MyMusic>();
	
	/**搜索本地音乐
	 * @param key
	 */
	private void searchLocalMusic(String key){
		// The match is a case-sensitive substring test on four fields. A null field in any cached
		// song would throw here.
		for(MyMusic mm:MusicService.localListCache){
			if (mm.getAlbum_name().contains(key)||mm.getArtist_name().contains(key)||mm.getDisplay_name().contains(key)||mm.getSong_name().contains(key)) {
				mm.setIslocal(RaldaVik.LOCAL);//把其标明为本地音乐
				tempSearchList.add(mm);
			}
		}
	}
	
	/* 向json数据返回的地方请求解析数据 */
    private String result;
    song_downWeb_response getMusicInfoResult;
    search_common_response searchMusicResult;
    List<bitrate_elt> bitrateList;
    songinfo songinfo;
    private String tourl;
    HQLocation hqlocation;
    
    /**搜索网络音乐
	 * @param key
	 */
	private void searchOnlineMusic(String key){
		
		//1,加载进度条
		if(rl_categoarytags_loading!=null){ 
			rl_categoarytags_loading.setVisibility(View.VISIBLE);
		}
		
		
		//2,获取相应
		
		//url编码转换
		try {
			// The key is encoded as GB2312 before it goes into the query URL. If that charset is
			// unavailable, the raw key is used unchanged.
			key=URLEncoder.encode(key,"gb2312");
		} catch (UnsupportedEncodingException e1) {
		}
		
		//搜索歌曲
		final String queryUrl = MusicInterface_Util.getQueryMusicUrl(key,1,30);
		final List<MyMusic> found = tempSearchList;
	
		// The network calls run off the main thread. Results are handed back through the
		// application's main Handler below.
		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				// The fields below are shared by the search threads, so one search runs at a time.
				synchronized (SearchFragment.this) {
				try {
					
					// Any failure in this block, including a null response or a parse error, goes
					// to the catch below, which hides the loading indicator and shows the tip.
					result = HttpUtil.getXMLInfo(queryUrl);
					Log.e("-------新歌推荐:",result);
					Gson gson = new Gson();
					searchMusicResult = gson.fromJson(result, new TypeToken<search_common_response>(){}.getType());
					

					
					for (song s : searchMusicResult.getSong_list()){
					    	 // Each song needs a second request for its download details. One
					    	 // search for 30 songs therefore makes 31 HTTP calls in sequence.
					    	 tourl = MusicInterface_Util.getQueryMusicDownloadUrl(s.getSong_id(),"320",100);
					    	 result = HttpUtil.getXMLInfo(tourl);
					    	getMusicInfoResult = gson.fromJson(result, new TypeToken<song_downWeb_response>(){}.getType());
					    	bitrateList = getMusicInfoResult.getBitrate();
							if (bitrateList != null) {	
								
								songinfo = getMusicInfoResult.getSonginfo();		
					    		// Songs with no bitrate list, or with no entry accepted by
					    		// returnBitrate_elt, are dropped from the results.
					    		bitrate_elt be = MusicInterface_Util.returnBitrate_elt(bitrateList);//选择符合规则要求的比特率,这个可进一步作为播放的歌曲对象
					    		if(be!=null){				
					    			MyMusic mm = new MyMusic();
									
									mm.setSong_name(songinfo.getTitle()); 
									mm.setAlbum_name(songinfo.getAlbum_title());
									// "<unknown>" or a missing field from the server is replaced by
									// a localized placeholder. The artist field also treats an empty
									// string the same way.
									if (mm.getAlbum_name() == null || mm.getAlbum_name().equals("<unknown>")) {
										mm.setAlbum_name(getResources().getString(R.string.none));
									}
									mm.setArtist_name(songinfo.getAuthor());
									if (mm.getArtist_name() == null || mm.getArtist_name().equals("<unknown>")||mm.getArtist_name().equals("")) {
										mm.setArtist_name(getResources().getString(R.string.none));
									}
									mm.setAlbum_logo(songinfo.getPic_big());
									
									mm.setSong_location(be.getFile_link());
									
									// Online songs reuse the server song id as local_id, which is
									// the id the remove_favorite broadcast matches against.
									mm.setLocal_id(songinfo.getSong_id());
									mm.setSong_id(songinfo.getSong_id());
									mm.setSize(be.getFile_size());
									mm.setDisplay_name(null);
									mm.setType(be.getFile_extension());
									mm.setBitrate(be.getFile_bitrate());
									
									mm.setIslocal(RaldaVik.ONLINE);//把其标明为非本地音乐
									
									found.add(mm);
					    		}
							}
						}
					
					
					//4,设置Adapter,渲染数据
					RaldaVik starfansPlayer = RaldaVik.getInstance();
					Handler mHandler = starfansPlayer.getMHandler();
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							if (found != tempSearchList) {
								return;// 已经开始了新的搜索，由它来显示
							}
							
							//隐藏加载提示
							if(rl_categoarytags_loading!=null){ 
								rl_categoarytags_loading.setVisibility(View.INVISIBLE);
							}
							
							if (SearchList!=null) {
								SearchList.clear();
								SearchList = null;
							}
							// This copies the buffer; the next search fills a new one, so the
							// displayed list stays intact.
							SearchList = new ArrayList<MyMusic>(tempSearchList);
							
							
							System.out.println("大小分别是多少啊"+SearchList.size()+"___"+tempSearchList.size());
							
							// If the fragment is detached, no new adapter is made and the previous
							// exadapter is set on the list; with none yet, the list is left alone.
							if(getActivity()!=null){
								exadapter = new SearchAdapter(SearchList,getActivity(),ev_search_list);
							}
							
							if(ev_search_list!=null && exadapter!=null){
								
								ev_search_list.removeAllViewsInLayout();
								// This resets the global playing-page marker, because the list
								// contents have just been replaced.
								RaldaVik.PLAYING_PAGE=-1;
								ev_search_list.setAdapter(exadapter);
								exadapter.notifyDataSetChanged();


						        ev_search_list.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

						            @Override
						            public boolean onGroupClick(ExpandableListView parent, View v,
						                                        int groupPosition, long id) {
						                return true;//阻止是否展开的默认逻辑
						            }
						        });
							}
						}
					});
					
				} catch (Exception e) {
					e.printStackTrace();
					MusicUtils_2.println("突然又报错了？"+e);
					RaldaVik.getInstance().getMHandler().post(new Runnable() {
						@Override
						public void run() {
							if (found == tempSearchList) {//隐藏加载提示，显示提示
								rl_categoarytags_loading.setVisibility(View.INVISIBLE);
								tv_search_tip.setVisibility(View.VISIBLE);
							}
						}
					});
				}
				}
			}
		});
		t.start();
		
	}

}

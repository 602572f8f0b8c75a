/*
 * Builds a page with a promotional image and a banner ad: createSuccessView inflates the layout,
 * loads the image from an address held in string resources, opens a second resource address on
 * tap, and requests an ad. loadData returns a constant, so nothing is fetched. initData and
 * initView hold a receiver and list setup for the shared MusicListActivity1.musicPathList, the
 * same pattern SongFragment uses, where favorite broadcasts update the matching entry and refresh
 * the adapter.
 */
package com.raldavik.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.raldavik.R;
import com.raldavik.activity.MusicListActivity1;
import com.raldavik.adapter.LocalMusicAdapter;

/**最近播放
 */
public class RecentlyPlayedFragment extends BaseFragment {

    private LocalMusicAdapter exadapter;
    private ExpandableListView listView;
    BroadcastReceiver infoBroadcastReceiver;
    IntentFilter infoFilter = new IntentFilter();
	
    @Override
    public View createSuccessView() {
        // Inflated with a null parent, so layout parameters declared on the root element of the
        // XML are not applied.
        View view = View.inflate(getActivity(), R.layout.fragment_recetlyplayed, null);
        
        // 设置展示新闻图片
        ImageView iv_recentlyplayed = (ImageView) view.findViewById(R.id.iv_recetlyplayed);
        ImageLoader.getInstance().displayImage("http://" + getString(R.string.img_url_news), iv_recentlyplayed);
        iv_recentlyplayed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same scheme rule as the image; ACTION_VIEW on an http Uri hands the page to
                // whichever installed app handles web links.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"+ getString(R.string.link_url_news)));
                // startActivity throws ActivityNotFoundException when no installed app can handle
                // the intent.
                RecentlyPlayedFragment.this.startActivity(intent);
            }
        });
        
        // 设置广告
        AdView mAdView = (AdView) view.findViewById(R.id.adView_bottom);
        // A default request with no targeting or test-device settings; loadAd returns at once, and
        // the ad fills the view when the network response arrives.
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        
        return view;
    }
    

    @Override
    public Object loadData() {
        // Returns a fixed value without doing any loading; everything shown is set up in
        // createSuccessView.
        return 1;
    }

    private void initData() {
        infoBroadcastReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();
                if(action.equals("com.raldavik.refresh.local_list"))
                {
                    exadapter.notifyDataSetChanged();
                }else if(action.equals("com.raldavik.remove_favorite"))
                {
                    // Finds the first entry whose local_id equals the local_id extra (-1 when
                    // absent) and sets its favorite flag to the action extra (2 when absent); with
                    // local_id 42 and action 1, entry 42 gets flag 1 and the loop stops.
                    for(int i = 0; i < MusicListActivity1.musicPathList.size(); i++)
                    {
                      if(MusicListActivity1.musicPathList.get(i).getLocal_id() == intent.getIntExtra("local_id", -1))
                      {
                          MusicListActivity1.musicPathList.get(i).setIsFavorite(intent.getIntExtra("action", 2));
                          exadapter.setData(MusicListActivity1.musicPathList);
                          exadapter.notifyDataSetChanged();
                          return;
                      }
                    }
                }
            }
        };
        infoFilter.addAction("com.raldavik.refresh.local_list");
        infoFilter.addAction("com.raldavik.remove_favorite");//收藏与取消收藏
        getActivity().registerReceiver(infoBroadcastReceiver, infoFilter);
    }

    //初始化列表
    private void initView() {
        listView.setGroupIndicator(null);//取消每组子条目前面的箭头
        listView.setDivider(null);//取消每组子条目之间的间隔线
        
        exadapter = new LocalMusicAdapter(MusicListActivity1.musicPathList,getActivity(),listView);//getActivity代表是上下文，musicPathList为音乐列表
        exadapter.notifyDataSetChanged();
        listView.setAdapter(exadapter);

        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id) {
                return true;//阻止是否展开的默认逻辑
            }
        });
    }
}

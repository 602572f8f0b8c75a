/*
 * Shows the shared MusicListActivity1.musicPathList as an expandable song list through
 * LocalMusicAdapter and keeps it current from two broadcasts. onCreateView runs initData, which
 * registers the receiver, and then initView, which creates exadapter. Receivers run on the main
 * thread, so one cannot fire before exadapter is set. onDestroyView unregisters the receiver for
 * each view that is made.
 */
package com.raldavik.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.raldavik.R;
import com.raldavik.activity.MusicListActivity1;
import com.raldavik.adapter.LocalMusicAdapter;

//歌曲
public class SongFragment extends Fragment {

	private ExpandableListView listView;
    private LocalMusicAdapter exadapter;
    
    BroadcastReceiver infoBroadcastReceiver;
    IntentFilter infoFilter = new IntentFilter();
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated with a null parent, so layout parameters declared on the root of the XML are
        // not applied.
        View view = inflater.inflate(R.layout.fragment_localmusic_song, null);
        listView = (ExpandableListView) view.findViewById(R.id.elv_localmusic_song);
        
        initData();
        initView();
        return view;
    }


    private void initData() {
    	infoBroadcastReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();
                // Refresh only redraws. A favorite change edits one entry of the static list and
                // hands the list back to the adapter.
                if(action.equals("com.raldavik.refresh.local_list"))
                {
                    exadapter.notifyDataSetChanged();
                }else if(action.equals("com.raldavik.remove_favorite"))
                {
                    // Matches the first entry whose local_id equals the local_id extra (-1 when
                    // absent) and sets its favorite flag to the action extra (2 when absent). With
                    // local_id 42 and action 1, entry 42 gets flag 1 and the loop returns; when
                    // nothing matches, nothing changes.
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
        
        // Passing the static list means the receiver and the adapter work on the same list object.
        exadapter = new LocalMusicAdapter(MusicListActivity1.musicPathList,getActivity(),listView);//getActivity代表是上下文，musicPathList为音乐列表
        exadapter.notifyDataSetChanged();
        listView.setAdapter(exadapter);


        // Returning true consumes each group tap, so the list view never toggles a group's
        // expansion on tap.
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                     
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                    int groupPosition, long id) {
                return true;//阻止是否展开的默认逻辑
            }
        });
    }
    
    @Override
    public void onDestroyView()
    {
        // onCreateView registers a new receiver for each view it makes, so the receiver goes with
        // the view; this runs while getActivity() still returns the activity it was registered with.
        getActivity().unregisterReceiver(infoBroadcastReceiver);
        super.onDestroyView();
    }
}

/*
 * Lists the shared MusicListActivity1.musicPathList through LocalMusicSingerAdapter in an
 * expandable list and keeps it current from broadcasts. onCreateView registers the receiver in
 * initData, then builds the adapter in initView, and onDestroyView unregisters it. Receivers run
 * on the main thread, so no broadcast can reach this one before initView has set exadapter in the
 * same onCreateView call.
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
import com.raldavik.adapter.LocalMusicSingerAdapter;

//歌手
public class SingerFragment extends Fragment {

	private ExpandableListView listView;
    private LocalMusicSingerAdapter exadapter;
    
    BroadcastReceiver infoBroadcastReceiver;
    IntentFilter infoFilter = new IntentFilter();
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated with a null parent, so layout parameters declared on the root of the XML are
        // not applied.
        View view = inflater.inflate(R.layout.fragment_localbase, null);
        listView = (ExpandableListView) view.findViewById(R.id.elv_localbasefragment);
        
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
                // A refresh broadcast only redraws from the list the adapter already holds.
                if(action.equals("com.raldavik.refresh.local_list"))
                {
                    exadapter.notifyDataSetChanged();
                }else if(action.equals("com.raldavik.remove_favorite"))
                {
                    // Updates the first entry whose local_id equals the local_id extra (-1 when
                    // absent) and sets its favorite flag to the action extra (2 when absent). With
                    // local_id 42 and action 1, entry 42 gets flag 1 and the loop returns, so
                    // later entries with the same id are untouched; when nothing matches, nothing
                    // changes.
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
        
        // The adapter is given the static list itself, the same one the receiver edits before
        // calling setData. No group click listener is set, so tapping a singer group keeps the
        // default expand and collapse.
        exadapter = new LocalMusicSingerAdapter(MusicListActivity1.musicPathList,getActivity(),listView);//getActivity代表是上下文，musicPathList为音乐列表
        exadapter.notifyDataSetChanged();
        listView.setAdapter(exadapter);
    }
    
    @Override
    public void onDestroyView()
    {
        // onCreateView registers a new receiver for each view it makes, so the receiver goes with
        // the view, through the same activity it was registered on.
        getActivity().unregisterReceiver(infoBroadcastReceiver);
        super.onDestroyView();
    }
}

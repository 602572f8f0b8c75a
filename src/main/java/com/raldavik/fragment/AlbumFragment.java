/*
 * Shows the shared song list, MusicListActivity1.musicPathList, grouped by album in an expandable
 * list. onCreateView registers a broadcast receiver on the activity and then builds the adapter.
 * The receiver redraws the list on a local-list refresh, and on a favorite broadcast it updates
 * the matching song's favorite value. onDestroyView unregisters the receiver.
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
import com.raldavik.adapter.LocalMusicAlbumAdapter;

//专辑
public class AlbumFragment extends Fragment {

	private ExpandableListView listView;
	private LocalMusicAlbumAdapter exadapter;
	BroadcastReceiver infoBroadcastReceiver;
	IntentFilter infoFilter = new IntentFilter();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_localbase, null);
		listView = (ExpandableListView) view.findViewById(R.id.elv_localbasefragment);
		initData();
		initView();
		return view;
	}

	private void initData() {
		// 刷新本地列表和收藏状态
		infoBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// The filter admits only these two actions, so one of the two branches handles
				// each broadcast received.
				if (action.equals("com.raldavik.refresh.local_list")) {
					exadapter.notifyDataSetChanged();
				} else if (action.equals("com.raldavik.remove_favorite")) {
					for (int i = 0; i < MusicListActivity1.musicPathList.size(); i++) {
						// Songs are matched by local_id, and a missing extra gives -1. Only the
						// first match is updated before the loop breaks.
						if (MusicListActivity1.musicPathList.get(i).getLocal_id() == intent.getIntExtra("local_id", -1)) {
							// The new value comes from the "action" extra, 2 when the extra is
							// absent.
							MusicListActivity1.musicPathList.get(i).setIsFavorite(intent.getIntExtra("action", 2));
							exadapter.setData(MusicListActivity1.musicPathList);
							exadapter.notifyDataSetChanged();
							break;
						}
					}
				}
			}
		};
		infoFilter.addAction("com.raldavik.refresh.local_list");
		infoFilter.addAction("com.raldavik.remove_favorite");
		getActivity().registerReceiver(infoBroadcastReceiver, infoFilter);
	}

	private void initView() {
		listView.setGroupIndicator(null);
		listView.setDivider(null);
		// groups the shared song list by album
		exadapter = new LocalMusicAlbumAdapter(MusicListActivity1.musicPathList, getActivity(), listView);
		exadapter.notifyDataSetChanged();
		listView.setAdapter(exadapter);
	}

	@Override
	public void onDestroyView() {
		// This unregister pairs with the register in onCreateView, so a recreated view does not
		// pile up receivers.
		getActivity().unregisterReceiver(infoBroadcastReceiver);
		super.onDestroyView();
	}
}

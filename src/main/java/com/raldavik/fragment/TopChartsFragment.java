/*
 * Shows a banner image linked to a web page and can fill an expandable list, whose group taps are
 * ignored, from the song list held statically in MusicListActivity1. A receiver keeps that list
 * current: a refresh broadcast redraws it, and a favorite broadcast updates one song's favorite
 * flag by local id. initView must run before either broadcast arrives, because the receiver calls
 * the adapter it creates.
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

import com.nostra13.universalimageloader.core.ImageLoader;
import com.raldavik.R;
import com.raldavik.activity.MusicListActivity1;
import com.raldavik.adapter.LocalMusicAdapter;

public class TopChartsFragment extends BaseFragment {
	/**
	 * Holds the two actions added in initData.
	 */
	IntentFilter infoFilter = new IntentFilter();
	private LocalMusicAdapter exadapter;
 
	private ExpandableListView listView;
  
	BroadcastReceiver infoBroadcastReceiver;

	@Override
	public View createSuccessView() {
		View view = View.inflate(getActivity(), R.layout.fragment_recetlyplayed,null);
		ImageView iv_recentlyplayed=(ImageView) view.findViewById(R.id.iv_recetlyplayed);
		ImageLoader.getInstance().displayImage("http://"+getString(R.string.img_topcharts),iv_recentlyplayed);
		iv_recentlyplayed.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(Intent.ACTION_VIEW, Uri.parse("http://"+getString(R.string.link_topcharts)));
				startActivity(intent);
			}
		});

		return view;
	}

	public TopChartsFragment() {
		super();
	}

	@Override
	public Object loadData() {
		return 1;
	}

	private void initData() {
		infoBroadcastReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();

				if (action.equals("com.raldavik.refresh.local_list")) {

					exadapter.notifyDataSetChanged();

				} else if (action
						.equals("com.raldavik.remove_favorite")) {

					// Linear search; the break stops at the first song with a matching local id.
					for (int i = 0; i < MusicListActivity1.musicPathList
							.size(); i++) {
						if (MusicListActivity1.musicPathList.get(i)
								.getLocal_id() == intent.getIntExtra(
								"local_id", -1)) {
							MusicListActivity1.musicPathList.get(i)
									.setIsFavorite(
											intent.getIntExtra("action", 2));
							// Re-sets the same static list before redrawing.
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

		// Registered on the hosting activity, so delivery depends on that registration rather than
		// on the fragment.
		getActivity().registerReceiver(infoBroadcastReceiver, infoFilter);

	}

	private void initView() {
 
		listView.setGroupIndicator(null);
		listView.setDivider(null);
		// The adapter wraps the static list owned by MusicListActivity1, so changes made there
		// show up after notifyDataSetChanged.
		exadapter = new LocalMusicAdapter(
				MusicListActivity1.musicPathList, getActivity(),
				listView);
		exadapter.notifyDataSetChanged();
		listView.setAdapter(exadapter);

		listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				// 屏蔽分组的展开和收起
				return true;
			}
		});
	}

}

/*
 * Lists the favourite songs read from the database in an expandable list, in reverse of the query
 * order, or shows a placeholder text when there are none. Each reload goes through FavoriteHandler
 * message 1, which also queues the list in the playback service as the favourites queue.
 * Broadcasts either just redraw the list or reload it after a removal, and the scroll position is
 * saved when the screen hides and restored when it shows.
 */
package com.raldavik.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raldavik.R;
import com.raldavik.adapter.FavoriteAdapter;
import com.raldavik.db.DatabaseUtil;
import com.raldavik.domain.MyMusic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import raldavik.RaldaVik;

public class FavoriteActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	/**
	 * Static so other code can ask for a reload. It is built in onCreate on the main thread, so
	 * its messages run there.
	 */
	public static FavoriteHandler fhandler;
	private FavoriteAdapter exadapter;
	private List<MyMusic> FavoriteList = new ArrayList<MyMusic>();
	LinearLayout ll;
	public static ExpandableListView listView;
	private TextView nofavorite;
	public static View v;
	private int index,top;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_favoritemusic_activity);

		listView = (ExpandableListView) findViewById(R.id.favoritemusic_list);
		listView.setGroupIndicator(null);
		ll=(LinearLayout)findViewById(R.id.favoriteLayout);
		nofavorite=(TextView)findViewById(R.id.nofavorite);


		// The first load goes through the handler too, so it runs after onCreate returns.
		fhandler = new FavoriteHandler();
		Message m = new Message();
		m.what = 1;
		fhandler.sendMessage(m);

		infoBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// A refresh only redraws the current data; a removal reloads it from the database.
				if (action.equals("com.raldavik.refresh.favorite_list")) {
					if (exadapter != null) {
						exadapter.notifyDataSetChanged();
					}
				}else if(action.equals("com.raldavik.remove_favorite")){
					fhandler.sendEmptyMessage(1);
				}
			}
		};
		infoFilter.addAction("com.raldavik.refresh.favorite_list");
		infoFilter.addAction("com.raldavik.remove_favorite");
		registerReceiver(infoBroadcastReceiver, infoFilter);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(infoBroadcastReceiver);
	}
	
	/**
	 * Only what == 1 does anything: it queries the database and swaps the data into the adapter,
	 * creating the adapter on the first non-empty load.
	 */
	public class FavoriteHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {
				DatabaseUtil db = new DatabaseUtil(FavoriteActivity.this);
				FavoriteList = db.queryFavorite();
				// An empty result hides the list but keeps the old adapter data and does not touch
				// the playback queue.
				if (FavoriteList.isEmpty()) {
					// 没有记录时显示的布局
					ll.setGravity(Gravity.CENTER);
					listView.setVisibility(View.GONE);
					nofavorite.setVisibility(View.VISIBLE);
				} else {
					ll.setGravity(Gravity.TOP);
					listView.setVisibility(View.VISIBLE);
					nofavorite.setVisibility(View.GONE);
					// Reversed in place before it reaches the adapter and the playback queue, so
					// both see the same order.
					Collections.reverse(FavoriteList);
					if (exadapter == null) {
						exadapter = new FavoriteAdapter(FavoriteList,
								FavoriteActivity.this,listView);
						listView.setAdapter(exadapter);
						listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
							@Override
							public boolean onGroupClick(
									ExpandableListView parent, View v,
									int groupPosition, long id) {
								// Returning true consumes group clicks, so a tap does not expand
								// or collapse a group.
								return true;
							}
						});
					} else {
						exadapter.setData(FavoriteList);
					}
					exadapter.notifyDataSetChanged();
					// Skipped while the service is not bound, so the queue is then only set by a
					// later reload.
					if (mediaPlaybackService != null) {
						mediaPlaybackService.enqueue(FavoriteList, false, RaldaVik.PLAYINGFAVORITE);
					}
				}
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

	}
	@Override
	protected void onInitEnd() {
		
	}

	@Override
	public void onVisible() {
		// Uses the index and offset stored by onInvisible; both are 0 before it first runs.
		listView.setSelectionFromTop(index, top);
	}

	@Override
	public void onInvisible() {
		index = listView.getFirstVisiblePosition();
		v = listView.getChildAt(0);
		// The pixel offset of the first visible row, or 0 when the list has no children.
		top = (v == null) ? 0 : v.getTop();
		
	}
}

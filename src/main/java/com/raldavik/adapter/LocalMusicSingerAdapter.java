/*
 * Groups a list of MyMusic by trimmed artist name into a two-level expandable list, with artist
 * groups sorted by a Chinese-locale Collator. Each outer child row is itself a nested
 * CustExpListview whose one-group, one-child adapter shows a song row (favorite toggle and play
 * button) above a collapsible action bar (share, details, collapse, delete). getSingerData fills
 * both the Data map and the sorted singers list, and every position lookup goes through
 * singers.get(group) and then Data. Playback and deletion work through shared static state in
 * BaseActivity.mediaPlaybackService, MusicService and RaldaVik. A deletion also sends a refresh
 * message to MusicListActivity1's handler.
 */
package com.raldavik.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.raldavik.R;
import com.raldavik.activity.BaseActivity;
import com.raldavik.activity.MusicListActivity1;
import com.raldavik.customview.CustomDialog;
import com.raldavik.customview.ListPlayBtn;
import com.raldavik.customview.Music_Info_Dialog;
import com.raldavik.db.DatabaseUtil;
import com.raldavik.domain.MyMusic;
import com.raldavik.service.MusicService;
import com.raldavik.util.ImageLoaderCfg;

import java.io.File;
import java.text.Collator;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import raldavik.RaldaVik;

/**
 * Outer adapter: group position indexes singers, and child position indexes that singer's song
 * list in Data, so both structures must stay in step.
 */
public class LocalMusicSingerAdapter extends BaseExpandableListAdapter {

	protected static final String TAG = "LocalMusicAdapter";
	/**
	 * Maps each trimmed artist name to that artist's songs in input order; its keys are exactly
	 * the entries of singers.
	 */
	HashMap<String, List<MyMusic>> Data;
	Context mContext;
	LayoutInflater inflater;
	/**
	 * Distinct artist names in sorted order; the index here is the outer group position. It is
	 * replaced on every getSingerData call.
	 */
	private ArrayList<String> singers;
	/**
	 * Outer list whose current width caps the width of each nested list in
	 * CustExpListview.onMeasure.
	 */
	ExpandableListView exlist;

	public LocalMusicSingerAdapter(List<MyMusic> myData, Context context,
			ExpandableListView exlist) {
		// getSingerData also assigns singers, so it has to run before any group method is called.
		Data = getSingerData(myData);
		mContext = context;
		inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.exlist = exlist;

	}

	/**
	 * Rebuilds both Data and singers from the new list. The adapter is not notified here, so the
	 * caller has to trigger a refresh for the new grouping to appear.
	 */
	public void setData(List<MyMusic> Data) {
		this.Data = getSingerData(Data);
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		// Rows are only inflated when there is no recycled view; the text fields are rebound on
		// every call.
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.item_singer, null);
		}
		ImageView view = (ImageView) convertView.findViewById(R.id.iv_singer);
		TextView tv_singername = (TextView) convertView
				.findViewById(R.id.tv_singername);
		TextView tv_songcount = (TextView) convertView
				.findViewById(R.id.tv_songcount);
		tv_singername.setText(singers.get(groupPosition));
		// The song count comes from the singer's list in Data, so an artist with 3 songs shows
		// "3首歌曲".
		List<MyMusic> list = Data.get(singers.get(groupPosition));
		tv_songcount.setText(new StringBuilder().append(list.size())
				.append("首歌曲").toString());
		return convertView;
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids equal positions, which is what hasStableIds reports to the list.
		return groupPosition;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return null;
	}

	@Override
	public int getGroupCount() {
		return singers.size();
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		// A new nested list and adapter are built on every call and convertView is ignored, so
		// each song row carries its own one-group adapter fixed to this group and child position.
		CustExpListview SecondLevelexplv = new CustExpListview(mContext);

		ChildExpandableListAdapter adapter = new ChildExpandableListAdapter(
				groupPosition, childPosition, SecondLevelexplv);
		SecondLevelexplv.setAdapter(adapter);
		SecondLevelexplv.setGroupIndicator(null);

		return SecondLevelexplv;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return null;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// One outer child per song of this singer, each rendered by getChildView as a nested list.
		return Data.get(singers.get(groupPosition)).size();
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// 子条目是否可以选中
		return true;
	}

	/**
	 * 第二层显示的歌曲条目
	 * 
	 * @param fatherGroupPosition
	 *            父条目位置
	 * @param isExpanded
	 *            是否展开
	 * @param convertView
	 *            缓存
	 * @param childGroupPosition
	 *            子条目位置
	 * @param secondLevelexplv
	 *            第二层ExpandableListView
	 * @return 要显示的view
	 */
	private View getSecondLevelView(final int fatherGroupPosition,
			final boolean isExpanded, View convertView,
			int childGroupPosition,
			final ExpandableListView secondLevelexplv) {
		// Binds the second-level song row for the song at fatherGroupPosition/childGroupPosition,
		// reusing the holder stored as the view's tag.
		final viewHolderParent viewHolder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_localmusic_parent,
					null);
			viewHolder = new viewHolderParent();
			viewHolder.musicname = (TextView) convertView
					.findViewById(R.id.musicname);
			viewHolder.musicsinger = (TextView) convertView
					.findViewById(R.id.musicsinger);
			viewHolder.albumlogo = (ImageView) convertView
					.findViewById(R.id.musicimage);
			viewHolder.favorite = (ImageView) convertView
					.findViewById(R.id.favorite);
			viewHolder.musicplay = (ListPlayBtn) convertView
					.findViewById(R.id.musicplay);
			viewHolder.unfold = (ImageView) convertView
					.findViewById(R.id.unfold);

			convertView.setTag(viewHolder);
			// Set only at inflation because it does not depend on the song: a tap anywhere on the
			// row is forwarded to that row's play button.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					v.findViewById(R.id.musicplay).performClick();
					v.findViewById(R.id.musicplay).invalidate();
				}
			});
		} else {
			viewHolder = (viewHolderParent) convertView.getTag();
		}
		// Looks the song up in the same way as the outer adapter: singer name by group position,
		// then index into that singer's list.
		final MyMusic myMusic = Data.get(singers.get(fatherGroupPosition)).get(
				childGroupPosition);
		// 设置歌手名字
		viewHolder.musicsinger.setText(myMusic.getArtist_name().toString());
		// 设置歌名
		viewHolder.musicname.setText(myMusic.getSong_name().toString());
		// 设置专辑封面
		final ImageView img = viewHolder.albumlogo;
		Handler imgHandle = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				img.setImageBitmap((Bitmap) msg.obj);
			}
		};
		File imgFile = new File(myMusic.getAlbum_logo());

		if (imgFile.exists()) {
			ImageLoader.getInstance().displayImage(
					"file://" + myMusic.getAlbum_logo(), viewHolder.albumlogo,
					ImageLoaderCfg.options, null);
		} else {
			viewHolder.albumlogo.setImageResource(R.drawable.music_local);
		}

		// 判断是否是我的收藏
		DatabaseUtil db0 = new DatabaseUtil(this.mContext);
		// isFavorite acts as a cache: 0 triggers one database lookup and stores 1 (favorite) or 2
		// (not favorite), and later binds use the stored value without querying.
		if (myMusic.getIsFavorite() == 0) {
			if (db0.queryIfIsFavorite(myMusic.getLocal_id()) == 1) {
				viewHolder.favorite.setSelected(true);
				myMusic.setIsFavorite(1);
			} else {
				viewHolder.favorite.setSelected(false);
				myMusic.setIsFavorite(2);
			}
		} else if (myMusic.getIsFavorite() == 1) {
			viewHolder.favorite.setSelected(true);
		} else {
			viewHolder.favorite.setSelected(false);
		}
		// 我的收藏添加点击事件
		viewHolder.favorite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DatabaseUtil db = new DatabaseUtil(mContext);
				if (Data.size() > fatherGroupPosition) {
					if (db.queryIfIsFavorite(myMusic.getLocal_id()) == 2) {
						db.insertFavorite(myMusic.getLocal_id(), myMusic
								.getSong_name().toString(), myMusic
								.getArtist_name().toString(), myMusic
								.getAlbum_name().toString(),
								myMusic.getAlbum_logo(), myMusic.getDuration(),
								myMusic.getSize(),
								myMusic.getSong_location(), myMusic.getType()
										.toString(), myMusic.getDisplay_name()
										.toString(), RaldaVik.LOCAL, myMusic.getBitrate());

						v.setSelected(true);
						myMusic.setIsFavorite(1);
					} else {
						db.removeFavorite(myMusic.getLocal_id());
						v.setSelected(false);
						myMusic.setIsFavorite(2);
					}
				}

				// The broadcast is sent after the toggle, and "action" carries the resulting flag:
				// 1 after adding, 2 after removing.
				Intent i = new Intent();
				i.setAction("com.raldavik.remove_favorite");
				i.putExtra("local_id", myMusic.getLocal_id());
				i.putExtra("action", myMusic.getIsFavorite());
				mContext.sendBroadcast(i);
			}
		});

		// 播放该音频文件
		viewHolder.musicplay.setLocalId(myMusic.getLocal_id());
		viewHolder.musicplay.setPlayPage(RaldaVik.PLAYINGLOCAL);
		viewHolder.musicplay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When the service is not already playing the local page, the local list cache is
				// enqueued first, so the queue searched below contains this song.
				if (RaldaVik.PLAYING_PAGE != RaldaVik.PLAYINGLOCAL) {
					BaseActivity.mediaPlaybackService.enqueue(MusicService.localListCache,
							true, RaldaVik.PLAYINGLOCAL);
				}

				RaldaVik.PLAYING_TYPE = RaldaVik.LOCAL;
				ArrayList<MyMusic> queue = BaseActivity.mediaPlaybackService.getQueue();
				// The position is found by equals over the service queue, giving -1 when the song
				// is absent, and is passed straight to play.
				int positon = getSongPosition(queue, myMusic);
				BaseActivity.mediaPlaybackService.play(positon);
				// After play, the button's selected state decides the globals. Selected clears
				// PLAYING_LOCAL_ID and PLAYING_PAGE to -1; otherwise they record the local page
				// and this song's id.
				if (v.isSelected()) {
					RaldaVik.PLAYING_LOCAL_ID = -1;
					RaldaVik.PLAYING_PAGE = -1;
				} else {
					RaldaVik.PLAYING_PAGE = RaldaVik.PLAYINGLOCAL;
					RaldaVik.PLAYING_LOCAL_ID = myMusic.getLocal_id();
				}
			}
		});

		// Captures the expanded state at bind time. The long-press and unfold handlers both toggle
		// the nested list's only group (index 0) from this value.
		final boolean misExpanded = isExpanded;

		convertView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				if (misExpanded) {
					secondLevelexplv.collapseGroup(0);
				} else {
					secondLevelexplv.expandGroup(0);
				}

				// Returning true consumes the long press.
				return true;
			}
		});

		viewHolder.unfold.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (misExpanded) {
					secondLevelexplv.collapseGroup(0);
				} else {
					secondLevelexplv.expandGroup(0);
				}
			}
		});

		return convertView;

	}

	/**
	 * 获得这首歌所在的队列中的位置
	 * 
	 * @param queue
	 * @param myMusic
	 * @return 队列中的位置 从0开始，找不到时为-1
	 */
	protected int getSongPosition(ArrayList<MyMusic> queue, MyMusic myMusic) {
		// Linear scan using MyMusic.equals; returns the first match, so duplicates resolve to the
		// earliest index.
		int i;
		for (i = 0; i < queue.size(); i++) {
			if (myMusic.equals(queue.get(i))) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * 第三层显示的操作条目
	 * 
	 * @param fatherGroupPosition
	 *            父条目位置
	 * @param childGroupPosition
	 *            子条目位置
	 * @param convertView
	 *            缓存
	 * @param secondLevelexplv
	 *            第二层ExpandableListView
	 * @return 要显示的view
	 */
	private View getThirdLevelView(final int fatherGroupPosition,
			final int childGroupPosition, View convertView,
			final ExpandableListView secondLevelexplv) {
		// Binds the third-level action bar for the same song, reusing the holder stored as the
		// view's tag.
		final viewHolderChild viewHolder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_localmusic_child, null);
			viewHolder = new viewHolderChild();
			viewHolder.albumlogo = (ImageView) convertView
					.findViewById(R.id.musicimage);
			viewHolder.bluetooth = (ImageView) convertView
					.findViewById(R.id.bluetooth);
			viewHolder.info = (ImageView) convertView.findViewById(R.id.info);
			viewHolder.cancel = (ImageView) convertView
					.findViewById(R.id.cancel);
			viewHolder.delete = (ImageView) convertView
					.findViewById(R.id.delete);

			convertView.setTag(viewHolder);

		} else {
			viewHolder = (viewHolderChild) convertView.getTag();
		}
		final MyMusic myMusic = Data.get(singers.get(fatherGroupPosition)).get(
				childGroupPosition);
		// 设置专辑封面
		File imgFile = new File(myMusic.getAlbum_logo());
		if (imgFile.exists()) {
			ImageLoader.getInstance().displayImage(
					"file://" + myMusic.getAlbum_logo(), viewHolder.albumlogo,
					ImageLoaderCfg.options, null);
		} else {
			viewHolder.albumlogo.setImageResource(R.drawable.music_local);
		}

		// 分享该音频文件
		viewHolder.bluetooth.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (myMusic.getSong_location() != null) {
					File f = new File(myMusic.getSong_location());
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_SEND);
					intent.setType("*/*");
					intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
					mContext.startActivity(intent);
				}
			}
		});
		// 显示文件详细信息
		viewHolder.info.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Builds the details dialog from the song's own fields; the sound type, rate, bit
				// and frequency lines use the fixed strings and the bitrate shown below.
				Music_Info_Dialog.Builder builder = new Music_Info_Dialog.Builder(
						mContext);
				builder.setDia_title_name(myMusic.getSong_name());
				builder.setDia_title_singer(myMusic.getArtist_name());
				builder.setDia_name(myMusic.getSong_name());
				// Duration is in milliseconds; seconds are zero-padded, so 125000 ms shows as
				// "2:05".
				builder.setDia_time(new StringBuilder()
						.append(myMusic.getDuration() / 1000 / 60)
						.append(":").append(String.format("%02d", myMusic.getDuration() / 1000 % 60))
						.toString());
				builder.setDia_singer(myMusic.getArtist_name());
				builder.setDia_album(myMusic.getAlbum_name());
				// Sizes of at least 1,000,000 bytes are shown in decimal megabytes with two
				// decimals. For example, 3,450,000 gives 3.45 and shows "3.45M", and exactly
				// 1,000,000 shows "1.00M". Smaller files show the too_small string.
				if (myMusic.getSize() >= 1000000) {
					DecimalFormat df = new DecimalFormat("#.00M");
					String sizeString = df.format((float) myMusic.getSize() / 1000000);
					builder.setDia_size(sizeString);
				} else {
					builder.setDia_size(mContext.getResources().getString(
							R.string.too_small));
				}
				builder.setDia_form(myMusic.getType());
				builder.setDia_soundtype(mContext.getResources().getString(
						R.string.stereo));// 声音类型未处理
				builder.setDia_file(myMusic.getDisplay_name());
				builder.setDia_resource(mContext.getResources().getString(
						R.string.local_music));
				builder.setDia_rate(new StringBuilder()
						.append(myMusic.getBitrate()).append("Kbps").toString());// 采样率还没处理
				builder.setDia_bit(new StringBuilder()
						.append(myMusic.getBitrate()).append("Bits").toString());
				builder.setDia_fre("44.1KHZ");// 取样频率还没处理
				builder.setDia_image(myMusic.getAlbum_logo());
				builder.setPositiveButton(
						mContext.getResources().getString(R.string.OK),
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				builder.create().show();
			}
		});

		// 收起操作栏
		viewHolder.cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				secondLevelexplv.collapseGroup(0);
			}
		});
		// 删除该音频文件
		viewHolder.delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				View layout = LayoutInflater.from(mContext).inflate(
						R.layout.dialog_music_file_delete, null);
				final CustomDialog dialog = new CustomDialog(mContext,
						R.style.customDialog, layout);
				dialog.setNegativeButton(
						mContext.getResources().getString(R.string.Cancel),
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				dialog.setPositiveButton(
						mContext.getResources().getString(R.string.Confirm),
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								File file = new File(
										myMusic.getSong_location());
								// Only an existing regular file is deleted. Otherwise the dialog
								// just closes with no message.
								if (file.isFile() && file.exists()) {
									if (file.delete()) {
										// After the file is removed, the MediaStore row with the
										// same _ID is looked up and deleted only if the query
										// returns a row. The cursor is closed in both cases.
										Cursor cursor = mContext
												.getContentResolver()
												.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
														new String[] { BaseColumns._ID },
														BaseColumns._ID + "=?",
														new String[] { String
																.valueOf(myMusic
																		.getLocal_id()) },
														"title_key");
										if (cursor.moveToNext()) {
											mContext.getContentResolver()
													.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
															BaseColumns._ID
																	+ "="
																	+ myMusic.getLocal_id(),
															null);
										}
										cursor.close();
										Toast.makeText(
												mContext,
												mContext.getResources()
														.getString(
																R.string.delete_ok),
												Toast.LENGTH_SHORT).show();
										// 通知数据库已经改变
										Message message = new Message();
										message.what = MusicListActivity1.REFRESHLIST;
										message.obj = 1;
										MusicListActivity1.mlisthandler
												.sendMessage(message);
										// 如果删除的这首歌的位置小于正在播放的歌曲位置
										// 做出相应处理
										if (RaldaVik.PLAYING_PAGE == RaldaVik.PLAYINGLOCAL) {
											ArrayList<MyMusic> queue = BaseActivity.mediaPlaybackService
													.getQueue();
											MyMusic deleteMusic = Data.get(
													singers.get(fatherGroupPosition))
													.get(childGroupPosition);
											int deletePosition = getSongPosition(
													queue, deleteMusic);
											if (deletePosition < MusicService.playIndex) {
												MusicService.playIndex--;
											}
										}
										// The song is removed from Data only after the queue
										// lookup above, because that lookup reads this same entry
										// by position.
										Data.get(
												singers.get(fatherGroupPosition))
												.remove(childGroupPosition);

									} else {
										Toast.makeText(
												mContext,
												mContext.getResources()
														.getString(
																R.string.delete_fail),
												Toast.LENGTH_SHORT).show();
									}
								}
								// The dialog is dismissed whether or not anything was deleted.
								dialog.dismiss();
							}
						});
				dialog.show();

			}
		});

		return convertView;

	}

	/**
	 * Groups songs by trimmed artist name, so "A " and "A" share a group. Songs stay in input
	 * order within a group, and names are added to singers on first sight. singers is then sorted
	 * with a Chinese-locale Collator. An empty input gives an empty map and list.
	 */
	private HashMap<String, List<MyMusic>> getSingerData(List<MyMusic> myData) {

		singers = new ArrayList<String>();
		HashMap<String, List<MyMusic>> map = new HashMap<String, List<MyMusic>>();
		for (MyMusic myMusic : myData) {
			String artist_name = myMusic.getArtist_name().trim();
			if (map.get(artist_name) == null) {
				singers.add(artist_name);
				List<MyMusic> list = new ArrayList<MyMusic>();
				list.add(myMusic);
				map.put(artist_name, list);
			} else {
				map.get(artist_name).add(myMusic);
			}
		}
		Collator collator = Collator.getInstance(Locale.CHINA);
		Collections.sort(singers, collator);
		return map;
	}

	/**
	 * Nested adapter with exactly one group and one child, fixed to one outer group/child
	 * position. Its group view is the song row and its child view is the action bar.
	 */
	class ChildExpandableListAdapter extends BaseExpandableListAdapter {

		private int mFatherGroupPosition;
		private int mChildGroupPosition;

		private ExpandableListView secondLevelexplv;

		public ChildExpandableListAdapter(int groupPosition,
				int childPosition, ExpandableListView secondLevelexplv) {
			this.mFatherGroupPosition = groupPosition;
			this.mChildGroupPosition = childPosition;

			this.secondLevelexplv = secondLevelexplv;
		}

		@Override
		public int getGroupCount() {
			return 1;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return 1;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return null;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return null;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return 0;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return 0;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			// Both views take their song position from the constructor, not from the nested list's
			// own positions, which are always 0.
			return getSecondLevelView(mFatherGroupPosition, isExpanded,
					convertView, mChildGroupPosition, secondLevelexplv);
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			return getThirdLevelView(mFatherGroupPosition,mChildGroupPosition, convertView,
					secondLevelexplv);
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// 子条目是否可以选中
			return true;
		}
	}

	/**
	 * Holds the song row's subviews, found once at inflation and stored as the row's tag.
	 */
	class viewHolderParent {
		TextView musicname;
		TextView musicsinger;
		ImageView albumlogo;
		ImageView favorite;
		ListPlayBtn musicplay;
		ImageView unfold;
	}

	/**
	 * Holds the action bar's subviews, found once at inflation and stored as the row's tag.
	 */
	class viewHolderChild {
		ImageView albumlogo;
		ImageView bluetooth;
		ImageView info;
		ImageView cancel;
		ImageView delete;
	}

	private class CustExpListview extends ExpandableListView {
		/***
		 * 嵌套使用的ExpandableListView，宽度最多为外层列表宽度，高度最多600
		 */
		public CustExpListview(Context context) {

			super(context);

		}

		/**
		 * The incoming specs are replaced by AT_MOST bounds, so the nested list sizes to its
		 * content within the outer list's width and 600 pixels of height.
		 */
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

			int widthSpec = MeasureSpec.makeMeasureSpec(exlist.getWidth(),
					MeasureSpec.AT_MOST);

			int heightSpec = MeasureSpec.makeMeasureSpec(600,
					MeasureSpec.AT_MOST);
			super
					.onMeasure(widthSpec, heightSpec);

		}

	}
}

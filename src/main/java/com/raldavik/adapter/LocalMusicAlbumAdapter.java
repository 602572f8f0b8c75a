/*
 * Displays local songs in a three-level expandable list: albums are groups, each song is a nested
 * one-group list, and that group's single child is an action row. getAlbumData builds the
 * album-to-songs map and the sorted album names, and group positions index into those names. For
 * each song, getChildView creates a CustExpListview backed by a ChildExpandableListAdapter, which
 * calls back into getSecondLevelView for the song row and getThirdLevelView for the action row.
 * The song row drives favourites and playback through the shared playback service and the RaldaVik
 * globals. The action row shares, shows info, collapses, or deletes the file.
 */
package com.raldavik.adapter;

import android.content.ContentResolver;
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
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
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
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import raldavik.RaldaVik;

/**
 * 按专辑分组显示本地歌曲的多级列表
 */
public class LocalMusicAlbumAdapter extends BaseExpandableListAdapter {
	/**
	 * Outer list; its current width caps the width of every nested song list.
	 */
	ExpandableListView exlist;
	/**
	 * Songs keyed by trimmed album name; the key for a group position comes from albums.
	 */
	HashMap<String, List<MyMusic>> Data;
	LayoutInflater inflater;
	/**
	 * Sorted album names; a group position is an index into this list, so it must stay in step
	 * with Data.
	 */
	private ArrayList<String> albums;
	Context mContext;

	protected static final String TAG = "LocalMusicAdapter";

	public LocalMusicAlbumAdapter(List<MyMusic> myData, Context context,
			ExpandableListView exlist) {
		// getAlbumData must run first, because it also fills albums, which every group lookup
		// needs.
		Data = getAlbumData(myData);
		mContext = context;
		inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.exlist = exlist;
	}

	/**
	 * Rebuilds both the map and the album order but does not call notifyDataSetChanged itself.
	 */
	public void setData(List<MyMusic> Data) {
		this.Data = getAlbumData(Data);
	}

	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.item_singer, null);
		}
		ImageView view = (ImageView) convertView.findViewById(R.id.iv_singer);
		TextView tv_singername = (TextView) convertView
				.findViewById(R.id.tv_singername);
		TextView tv_songcount = (TextView) convertView
				.findViewById(R.id.tv_songcount);
		tv_singername.setText(albums.get(groupPosition));
		List<MyMusic> list = Data.get(albums.get(groupPosition));
		// The group row shows the album name and the number of songs in that album.
		tv_songcount.setText(list.size() + "首歌曲");
		return convertView;
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	public Object getGroup(int groupPosition) {
		return null;
	}

	public int getGroupCount() {
		return albums.size();
	}

	/**
	 * A fresh nested list is built on every call and convertView is ignored, so each song row gets
	 * its own adapter that remembers the album and song position.
	 */
	public View getChildView(final int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		CustExpListview SecondLevelexplv = new CustExpListview(mContext);

		// 每首歌曲对应一个只有一组的二级列表
		ChildExpandableListAdapter adapter = new ChildExpandableListAdapter(
				groupPosition, childPosition, SecondLevelexplv);
		SecondLevelexplv.setAdapter(adapter);

		// for 2nd level expandablelistview
		SecondLevelexplv.setGroupIndicator(null);
		return SecondLevelexplv;
	}

	private class CustExpListview extends ExpandableListView {
		public CustExpListview(Context context) {
			super(context);
		}

		/**
		 * Measures the nested list with AT_MOST limits of the outer list's width and 600 pixels of
		 * height, so it is given a bounded size inside the outer list.
		 */
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(
					MeasureSpec.makeMeasureSpec(exlist.getWidth(),
							MeasureSpec.AT_MOST),
					MeasureSpec.makeMeasureSpec(600, MeasureSpec.AT_MOST));
		}
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	public boolean hasStableIds() {
		return true;
	}

	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	public Object getChild(int groupPosition, int childPosition) {
		return null;
	}

	public int getChildrenCount(int groupPosition) {
		// One child per song in the album.
		return Data.get(albums.get(groupPosition)).size();
	}

	/**
	 * Binds the song row for the album at fatherGroupPosition and the song at childGroupPosition;
	 * isExpanded is the nested group's state at bind time.
	 */
	private View getSecondLevelView(final int fatherGroupPosition,
			final boolean isExpanded, View convertView,
			final int childGroupPosition,
			final ExpandableListView secondLevelexplv) {
		viewHolderParent viewHolder;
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

			// 点击整行即触发播放按钮
			convertView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					v.findViewById(R.id.musicplay).performClick();
					v.findViewById(R.id.musicplay).invalidate();
				}
			});
		} else {
			viewHolder = (viewHolderParent) convertView.getTag();
		}

		final MyMusic myMusic = Data.get(albums.get(fatherGroupPosition)).get(
				childGroupPosition);
		viewHolder.musicsinger.setText(myMusic.getArtist_name().toString());
		viewHolder.musicname.setText(myMusic.getSong_name().toString());
		ImageView img = viewHolder.albumlogo;
		@SuppressWarnings({ "unused", "deprecation" })
		Handler han = new Handler() {
			public void handleMessage(android.os.Message msg) {
				img.setImageBitmap((Bitmap) msg.obj);
			};
		};
		// 加载图片
		if (new File(myMusic.getAlbum_logo()).exists()) {
			ImageLoader.getInstance().displayImage(
					"file://" + myMusic.getAlbum_logo(), viewHolder.albumlogo,
					ImageLoaderCfg.options, null);
		} else {
			viewHolder.albumlogo.setImageResource(R.drawable.music_local);
		}

		// 判断收藏
		final DatabaseUtil db0 = new DatabaseUtil(mContext);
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
		// 监听每个收藏按钮
		viewHolder.favorite.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				DatabaseUtil db = new DatabaseUtil(mContext);
				// Guards against a group position that is no longer within the map after the data
				// changed.
				if (Data.size() > fatherGroupPosition) {
					if (db.queryIfIsFavorite(myMusic.getLocal_id()) == 2) {
						db.insertFavorite(myMusic.getLocal_id(), myMusic
								.getSong_name().toString(), myMusic
								.getArtist_name().toString(), myMusic
								.getAlbum_name().toString(), myMusic
								.getAlbum_logo(), myMusic.getDuration(),
								myMusic.getSize(), myMusic.getSong_location(),
								myMusic.getType().toString(), myMusic
										.getDisplay_name().toString(), RaldaVik.LOCAL,
								myMusic.getBitrate());
						// 已经收藏
						v.setSelected(true);
						myMusic.setIsFavorite(1);
					} else {
						// 移除收藏
						db.removeFavorite(myMusic.getLocal_id());
						v.setSelected(false);
						myMusic.setIsFavorite(2);
					}
				}
				// 通知其他activity改变状态
				Intent i = new Intent();
				i.setAction("com.raldavik.remove_favorite");
				i.putExtra("local_id", myMusic.getLocal_id());
				i.putExtra("action", myMusic.getIsFavorite());
				mContext.sendBroadcast(i);
			}
		});
		// 播放按钮
		viewHolder.musicplay.setLocalId(myMusic.getLocal_id());
		viewHolder.musicplay.setPlayPage(RaldaVik.PLAYINGLOCAL);
		viewHolder.musicplay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// When something other than the local list is playing, the local list cache is
				// first queued for the local page, so the queue lookup below finds positions
				// within the local songs.
				if (RaldaVik.PLAYING_PAGE != RaldaVik.PLAYINGLOCAL) {
					BaseActivity.mediaPlaybackService.enqueue(
							MusicService.localListCache, true,
							RaldaVik.PLAYINGLOCAL);
				}
				RaldaVik.PLAYING_TYPE = RaldaVik.LOCAL;
				// 获得当前播放列表
				ArrayList<MyMusic> list = BaseActivity.mediaPlaybackService
						.getQueue();
				// The song is located by equals in the service queue; -1 is returned when it is
				// not there.
				int positon = getSongPosition(list, myMusic);
				BaseActivity.mediaPlaybackService.play(positon);
				// The button's selection state at click time decides the globals: if it is already
				// selected they are reset to -1, otherwise they record the local page and this
				// song's id.
				if (v.isSelected()) {
					RaldaVik.PLAYING_LOCAL_ID = -1;
					RaldaVik.PLAYING_PAGE = -1;
				} else {
					RaldaVik.PLAYING_PAGE = RaldaVik.PLAYINGLOCAL;
					RaldaVik.PLAYING_LOCAL_ID = myMusic.getLocal_id();
				}
			}
		});

		// add for long click for child item
		final boolean misExpanded = isExpanded;
		convertView.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				if (misExpanded)
					secondLevelexplv.collapseGroup(0);
				else
					secondLevelexplv.expandGroup(0);
				// Returning true consumes the long click, as the row has acted on it.
				return true;
			}
		});

		viewHolder.unfold.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (misExpanded)
					secondLevelexplv.collapseGroup(0);
				else
					secondLevelexplv.expandGroup(0);
			}
		});

		return convertView;
	}

	/**
	 * Linear search that returns the first index whose element equals the song. For example, with
	 * the song third in the queue it returns 2; with no match, or an empty list, it returns -1.
	 */
	protected int getSongPosition(ArrayList<MyMusic> list, MyMusic myMusic) {
		for (int i = 0; i < list.size(); i++) {
			if (myMusic.equals(list.get(i))) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Binds the action row shown under a song. Its listeners capture this song and its positions,
	 * so every action works on the song that was bound here.
	 */
	private View getThirdLevelView(final int fatherGroupPosition,
			final int childGroupPosition, View convertView,
			final ExpandableListView secondLevelexplv) {
		viewHolderChild viewHolder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_localmusic_child, null);
			viewHolder = new viewHolderChild();
			viewHolder.albumlogo = (ImageView) convertView
					.findViewById(R.id.musicimage);
			viewHolder.bluetooth = (ImageView) convertView
					.findViewById(R.id.bluetooth);
			viewHolder.info = (ImageView) convertView.findViewById(R.id.info);
			viewHolder.cancel = (ImageView) convertView.findViewById(
					R.id.cancel);
			viewHolder.delete = (ImageView) convertView.findViewById(
					R.id.delete);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (viewHolderChild) convertView.getTag();
		}
		final MyMusic myMusic = Data.get(albums.get(fatherGroupPosition)).get(
				childGroupPosition);

		if (new File(myMusic.getAlbum_logo()).exists()) {
			ImageLoader.getInstance().displayImage(
					"file://" + myMusic.getAlbum_logo(), viewHolder.albumlogo,
					ImageLoaderCfg.options, null);
		} else {
			viewHolder.albumlogo.setImageResource(R.drawable.music_local);
		}
		// 蓝牙分享
		viewHolder.bluetooth.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Shares the audio file through any app that handles ACTION_SEND with a file URI.
				// Nothing happens when the song has no location.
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
		// 歌曲信息
		viewHolder.info.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Music_Info_Dialog.Builder builder = new Music_Info_Dialog.Builder(
						mContext);
				// 标题
				builder.setDia_title_name(myMusic.getSong_name());
				// 歌手
				builder.setDia_title_singer(myMusic.getArtist_name());

				builder.setDia_name(myMusic.getSong_name());
				// Duration is in milliseconds; for example 215000 gives 3:35. Seconds are
				// zero-padded, so 185000 shows as 3:05.
				builder.setDia_time(myMusic.getDuration() / 1000 / 60 + ":"
						+ String.format("%02d", myMusic.getDuration() / 1000 % 60) + "");
				builder.setDia_singer(myMusic.getArtist_name());
				builder.setDia_album(myMusic.getAlbum_name());
				// Sizes of at least 1,000,000 bytes are shown in decimal megabytes with two
				// decimals; for example 4,520,000 bytes gives 4.52M. Smaller files show the
				// too_small string instead.
				if (myMusic.getSize() >= 1000000L) {
					DecimalFormat df = new DecimalFormat("#.00M");
					String sizeString = df.format(myMusic.getSize() / 1e6f);
					builder.setDia_size(sizeString);
				} else
					builder.setDia_size(mContext.getResources().getString(
							R.string.too_small));
				builder.setDia_form(myMusic.getType());
				// Sound type, sample rate and source are fixed labels, not read from the file.
				// Bitrate is shown with both a Kbps and a Bits suffix.
				builder.setDia_soundtype(mContext.getResources().getString(
						R.string.stereo));
				builder.setDia_file(myMusic.getDisplay_name());
				builder.setDia_resource(mContext.getResources().getString(
						R.string.local_music));
				builder.setDia_rate(myMusic.getBitrate() + "Kbps");
				builder.setDia_bit(myMusic.getBitrate() + "Bits");
				builder.setDia_fre("44.1KHZ");
				builder.setDia_image(myMusic.getAlbum_logo());
				builder.setPositiveButton(mContext.getResources().getString(
						R.string.OK),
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
		// 取消
		viewHolder.cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancel collapses the nested group, which hides this action row.
				secondLevelexplv.collapseGroup(0);
			}
		});
		// 删除
		viewHolder.delete.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Deletion goes through a confirmation dialog. Only the positive button touches
				// the file, and the dialog is dismissed in every case.
				View layout = LayoutInflater.from(mContext).inflate(
						R.layout.dialog_music_file_delete, null);
				CustomDialog dialog = new CustomDialog(mContext,
						R.style.customDialog, layout);
				dialog.setNegativeButton(mContext.getResources().getString(
						R.string.Cancel), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				dialog.setPositiveButton(mContext.getResources().getString(
						R.string.Confirm), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						File file = new File(myMusic.getSong_location());
						// Only an existing regular file is deleted. If the file is missing or is
						// not a regular file, the dialog closes without any message.
						if (file.isFile() && file.exists()) {
							boolean isSucc = file.delete();
							if (isSucc) {
								ContentResolver cr = mContext
										.getContentResolver();
								String selection = BaseColumns._ID + "=?";
								String[] selectionArgs = { String
										.valueOf(myMusic.getLocal_id()) };
								// The MediaStore row is deleted only when the query finds one with
								// this song's id. The cursor is closed whether or not it was
								// found.
								Cursor cursor = cr.query(
										MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
										new String[] { MediaStore.Audio.Media._ID },
										selection,
										selectionArgs,
										MediaStore.Audio.Media.DEFAULT_SORT_ORDER);

								if (cursor.moveToNext()) {
									cr.delete(
											MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
											MediaStore.Audio.Media._ID + "="
													+ myMusic.getLocal_id(),
											null);
								}
								cursor.close();
								Toast.makeText(
										mContext,
										mContext.getResources().getString(
												R.string.delete_ok),
										Toast.LENGTH_SHORT).show();
								// 改变展示列表
								Message message = new Message();
								// Asks the list activity to refresh, with 2 as the message
								// payload.
								message.what = MusicListActivity1.REFRESHLIST;
								message.obj = 2;
								MusicListActivity1.mlisthandler
										.sendMessage(message);
								// 获得当前播放列表
								if (RaldaVik.PLAYING_PAGE == RaldaVik.PLAYINGLOCAL) {

									ArrayList<MyMusic> list = BaseActivity.mediaPlaybackService
											.getQueue();
									// The queue position must be found before the song is removed
									// from Data, because the lookup reads the song through Data at
									// the same positions.
									int positon = getSongPosition(
											list,
											Data.get(
													albums.get(fatherGroupPosition))
													.get(childGroupPosition));
									// 把正在播放的音乐的播放索引-1
									if (positon < MusicService.playIndex) {// 删除的歌曲在正在播放的歌曲之前
										// Keeps the index pointing at the song that is playing.
										// For example, with playIndex 5 and the deleted song at 2,
										// it becomes 4.
										MusicService.playIndex--;
									}
								}
								// 改变适配器的数据
								Data.get(albums.get(fatherGroupPosition))
										.remove(childGroupPosition);
							} else {
								Toast.makeText(
										mContext,
										mContext.getResources().getString(
												R.string.delete_fail),
										Toast.LENGTH_SHORT).show();
							}
						}
						dialog.dismiss();
					}
				});
				dialog.show();
			}
		});
		return convertView;
	}

	class viewHolderParent {
		TextView musicname;
		TextView musicsinger;
		ImageView albumlogo;
		ImageView favorite;
		ListPlayBtn musicplay;
		ImageView unfold;
	}

	class viewHolderChild {
		ImageView albumlogo;
		ImageView bluetooth;
		ImageView info;
		ImageView cancel;
		ImageView delete;
	}

	/**
	 * 按专辑名把歌曲分组，同时记录排好序的专辑名列表
	 */
	private HashMap<String, List<MyMusic>> getAlbumData(List<MyMusic> myData) {
		// 用于表示组item
		albums = new ArrayList<String>();
		HashMap<String, List<MyMusic>> map = new HashMap<String, List<MyMusic>>();
		for (MyMusic myMusic : myData) {
			String album_name = myMusic.getAlbum_name().trim();
			// 按专辑名进行分类
			if (map.get(album_name) == null) {
				albums.add(album_name);// 第一次出现该专辑
				ArrayList<MyMusic> list = new ArrayList<MyMusic>();
				list.add(myMusic);
				map.put(album_name, list);
				continue;
			}
			// 后面的元素添加进去
			map.get(album_name).add(myMusic);
		}
		// 根据拼音第一个字母进行排序
		Comparator<Object> com = Collator.getInstance(Locale.CHINA);
		// Only the album names are sorted; the map itself has no order.
		Collections.sort(albums, com);
		return map;
	}

	/**
	 * Nested adapter with one group (the song row) and one child (the action row). It stores the
	 * outer album and song positions and hands them to the outer adapter's bind methods, together
	 * with the nested list it lives in.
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
			// Position arguments from the nested list are always 0, so the stored positions are
			// used instead.
			return getSecondLevelView(mFatherGroupPosition, isExpanded,
					convertView, mChildGroupPosition, secondLevelexplv);
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			return getThirdLevelView(mFatherGroupPosition, mChildGroupPosition,
					convertView, secondLevelexplv);
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

	}
}

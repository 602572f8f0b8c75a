/*
 * Groups a flat list of local songs by the directory that holds each file and shows them in a
 * three-level expandable list. getFolderData builds a folder-to-songs map and an ordered folder
 * list, and every view method reads both, so a group position picks a folder and a child position
 * picks a song inside it. Each song is drawn as its own nested ExpandableListView: its single
 * group is the song row (cover, favorite toggle, play button) and its single child is an action
 * row (share, info dialog, collapse, delete). Rows read and write playback state held in RaldaVik
 * static fields and BaseActivity.mediaPlaybackService, and a delete updates storage, MediaStore,
 * the list activity and this adapter's own data.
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
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import raldavik.RaldaVik;

public class LocalMusicFolderAdapter extends BaseExpandableListAdapter {
	
	/**
	 * 显示数据源
	 * key为分类名 value为当前分类下数据
	 */
	HashMap<String, List<MyMusic>> Data;
	Context mContext;
	LayoutInflater inflater;
	protected static final String TAG = "LocalMusicFolderAdapter";
	/**
	 * Outer list, read only for its current width when nested lists are measured.
	 */
	ExpandableListView exlist;
	/**
	 * Folder keys in first-seen order, so a group position maps to a key. getFolderData replaces
	 * this list, so it always matches Data.
	 */
	private ArrayList<String> folders;
	
	public LocalMusicFolderAdapter(List<MyMusic> myData, Context context,ExpandableListView exlist) {
		// getFolderData also fills folders, which getGroupCount needs, so this call must happen
		// before the list asks for groups.
		this.Data = getFolderData(myData);
		this.mContext = context;
		inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.exlist = exlist;
	}
	
	/**
	 * Rebuilds both the map and the folder order from the new list, but does not notify the list
	 * view itself.
	 */
	public void setData(List<MyMusic> Data){
		this.Data = getFolderData(Data);
	}
	
	/**
	 * Folder header row: shows the folder path and the number of songs in it, reusing the singer
	 * item layout.
	 */
	public View getGroupView(final int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		
		if (convertView == null) {
			convertView = View.inflate(mContext,
					R.layout.item_singer, null);
		}
		ImageView view = (ImageView) convertView.findViewById(R.id.iv_singer);
		TextView tv_singername = (TextView) convertView.findViewById(R.id.tv_singername);
		TextView tv_songcount = (TextView) convertView.findViewById(R.id.tv_songcount);
		tv_singername.setText(folders.get(groupPosition));
		List<MyMusic> list = Data.get(folders.get(groupPosition));
		tv_songcount.setText(list.size() + "首歌曲");
		return convertView;
	}


	@Override
	public long getGroupId(int groupPosition) {
	
		return groupPosition;
	}

	@Override
	public Object getGroup(int groupPosition) {
		
		return null;
	}

	@Override
	public int getGroupCount() {

		return folders.size();
	}

	/**
	 * Builds a new nested list for every song on each call and ignores convertView, so the
	 * second-level rows are never recycled between songs.
	 */
	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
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

		// One outer child per song in the folder, and each child becomes one nested list.
		return Data.get(folders.get(groupPosition)).size();
	}

	@Override
	public boolean hasStableIds() {

		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {

		return true;
	}

	/**
	 * 重写ExpandableListView以重置listview高度
	 */
	private class CustExpListview extends ExpandableListView {
		public CustExpListview(Context context) {
			super(context);
		}

		/**
		 * 宽度不超过外层列表宽度，高度最多600像素
		 */
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Before the outer list has been laid out, getWidth returns 0, so the width bound
			// comes from the outer list's last layout.
			super.onMeasure(MeasureSpec.makeMeasureSpec(
					exlist.getWidth(), MeasureSpec.AT_MOST),
					MeasureSpec.makeMeasureSpec(600, MeasureSpec.AT_MOST));
		}
	}

	/**
	 * Serves exactly one song, picked by the folder and song positions given at construction, and
	 * ignores the positions the nested list passes in.
	 */
	class ChildExpandableListAdapter extends BaseExpandableListAdapter {

		private int mFatherGroupPosition;
		private int mChildGroupPosition;

		private ExpandableListView secondLevelexplv;

		public ChildExpandableListAdapter(int groupPosition, int childPosition,
				ExpandableListView secondLevelexplv2) {
			mFatherGroupPosition = groupPosition;
			mChildGroupPosition = childPosition;
			secondLevelexplv = secondLevelexplv2;
		}

		// One group per song
		public int getGroupCount() {
			return 1;
		}

		// Return the amount of children items per group
		public int getChildrenCount(int groupPosition) {
			return 1;
		}

		public Object getGroup(int groupPosition) {
			return null;
		}

		public Object getChild(int groupPosition, int childPosition) {
			return null;
		}

		public long getGroupId(int groupPosition) {
			return 0;
		}

		public long getChildId(int groupPosition, int childPosition) {
			return 0;
		}

		public boolean hasStableIds() {
			return false;
		}

		// Get's the group view
		public View getGroupView(final int groupPosition, final boolean isExpanded,
				View convertView, ViewGroup parent) {
			
			// The song row comes from the outer adapter, with the stored positions and this nested
			// list passed along so its buttons can expand or collapse group 0.
			return getSecondLevelView(mFatherGroupPosition, isExpanded, convertView,
					mChildGroupPosition,secondLevelexplv);
		}

		// Get the View for the child
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {

			return getThirdLevelView(mFatherGroupPosition, mChildGroupPosition,
					convertView,secondLevelexplv);
		}

		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

	}

	/**
	 * Linear search using equals that returns the first match. It returns -1 for an empty queue or
	 * when the song is absent.
	 */
	protected int getSongPosition(ArrayList<MyMusic> queue,
			MyMusic myMusic) {
		int position = -1;
		for (int i = 0; i < queue.size(); i++) {

			if (myMusic.equals(queue.get(i))) {
				position = i;
				break;
			}
		}
		return position;
	}
	
	private View getSecondLevelView(final int fatherGroupPosition, final boolean isExpanded, View convertView,
			final int childGroupPosition, final ExpandableListView secondLevelexplv) {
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
			// A click anywhere on the row is forwarded to the play button, and invalidate makes
			// the button redraw its new state.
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

		// Positions are looked up again on each bind, so recycled views always show the song now
		// at this position.
		final MyMusic myMusic = Data.get(folders.get(fatherGroupPosition)).get(childGroupPosition);
		viewHolder.musicsinger.setText(myMusic.getArtist_name().toString());
		viewHolder.musicname.setText(myMusic.getSong_name().toString());
		final ImageView img = viewHolder.albumlogo;
		Handler mHandler2 = new Handler() {
			public void handleMessage(Message msg) {
				img.setImageBitmap((Bitmap) msg.obj);
			}
		};

		// Loads the cover from disk through ImageLoader only if the file exists, otherwise it
		// falls back to the bundled local-music image.
		if (new File(myMusic.getAlbum_logo()).exists()) {

			ImageLoader.getInstance().displayImage(
					"file://" + myMusic.getAlbum_logo(),
					viewHolder.albumlogo, ImageLoaderCfg.options, null);
		} else {
			viewHolder.albumlogo.setImageResource(R.drawable.music_local);
		}

		DatabaseUtil db0 = new DatabaseUtil(mContext);
		// isFavorite is cached on the song: 0 means not yet checked, so the database is asked once
		// and the answer is stored as 1 (favorite) or 2 (not). Later binds use the cached value
		// without a query.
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

		viewHolder.favorite.setOnClickListener(new View.OnClickListener() {
			/**
			 * 加入或取消收藏
			 * 
			 */
			public void onClick(View v) {
				DatabaseUtil db = new DatabaseUtil(mContext);

				// The database is changed only if the folder index is still within the map. The
				// broadcast below is sent in every case and carries the song's current state, 1 or
				// 2.
				if (Data.size() > fatherGroupPosition) {
					// A query result of 2 means the song is not a favorite, so it is inserted with
					// all its metadata and tagged as local. Any other result removes it.
					if (db.queryIfIsFavorite(myMusic.getLocal_id()) == 2) {
						db.insertFavorite(myMusic.getLocal_id(),
								myMusic.getSong_name().toString(), myMusic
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
				Intent i = new Intent();
				i.setAction("com.raldavik.remove_favorite");
				i.putExtra("local_id", myMusic.getLocal_id());
				i.putExtra("action", myMusic.getIsFavorite());
				mContext.sendBroadcast(i);
			}
		});
		viewHolder.musicplay.setLocalId(myMusic.getLocal_id());
		viewHolder.musicplay
				.setPlayPage(RaldaVik.PLAYINGLOCAL);
		viewHolder.musicplay.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// If something other than the local list is playing, the local cache is queued
				// first, so that the position lookup below searches the local songs.
				if (RaldaVik.PLAYING_PAGE != RaldaVik.PLAYINGLOCAL) {
					BaseActivity.mediaPlaybackService.enqueue(MusicService.localListCache,true,RaldaVik.PLAYINGLOCAL);
				}
				RaldaVik.PLAYING_TYPE = RaldaVik.LOCAL;
				ArrayList<MyMusic> queue = BaseActivity.mediaPlaybackService.getQueue();
				// If the song is not in the queue, the position is -1 and that value is passed to
				// play as it is.
				int positon = getSongPosition(queue, myMusic);
				BaseActivity.mediaPlaybackService.play(positon);
				// The button's selected state is read after play, and it decides whether this song
				// is recorded as now playing or whether the playing page and id are cleared to -1.
				if (v.isSelected()) {
					RaldaVik.PLAYING_LOCAL_ID = -1;
					RaldaVik.PLAYING_PAGE = -1;
				} else {
					RaldaVik.PLAYING_PAGE = RaldaVik.PLAYINGLOCAL;
					RaldaVik.PLAYING_LOCAL_ID = myMusic.getLocal_id();
				}
			}
		});

		View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// isExpanded is captured when the row is bound, so each press toggles according to
				// the state at the last bind.
				if (isExpanded) {
					secondLevelexplv.collapseGroup(0);
				} else {
					secondLevelexplv.expandGroup(0);
				}

				// Returning true consumes the long press.
				return true;
			}
		};
		convertView.setOnLongClickListener(longClickListener);

		// Same toggle as the long press, so both gestures expand or collapse the action row.
		viewHolder.unfold.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				if (isExpanded) {
					secondLevelexplv.collapseGroup(0);
				} else {
					secondLevelexplv.expandGroup(0);
				}

			}
		});
		return convertView;
	}

	/**
	 * Builds the action row for the song at the given folder and song positions. Every button
	 * captures this song and the nested list it belongs to.
	 */
	private View getThirdLevelView(final int fatherGroupPosition, final int childGroupPosition, View convertView,
			final ExpandableListView secondLevelexplv) {
		viewHolderChild viewHolder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_localmusic_child,
					null);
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

		final MyMusic myMusic = Data.get(folders.get(fatherGroupPosition)).get(childGroupPosition);
		if (new File(myMusic.getAlbum_logo()).exists()) {

			ImageLoader.getInstance().displayImage(
					"file://" + myMusic.getAlbum_logo(),
					viewHolder.albumlogo, ImageLoaderCfg.options, null);
		} else {
			viewHolder.albumlogo.setImageResource(R.drawable.music_local);
		}

		viewHolder.bluetooth.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Hands the song file to any app that accepts ACTION_SEND, passing it as a file
				// Uri stream. Nothing is sent when the location is null.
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
		viewHolder.info.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Music_Info_Dialog.Builder builder = new Music_Info_Dialog.Builder(
						mContext);
				builder.setDia_title_name(myMusic.getSong_name());
				builder.setDia_title_singer(myMusic.getArtist_name());
				builder.setDia_name(myMusic.getSong_name());
				// Duration is in milliseconds and is shown as minutes:seconds with the seconds
				// zero-padded. For example, 185000 ms shows as "3:05".
				builder.setDia_time((myMusic.getDuration() / 1000) / 60 + ":"
						+ String.format("%02d", (myMusic.getDuration() / 1000) % 60));
				builder.setDia_singer(myMusic.getArtist_name());
				builder.setDia_album(myMusic.getAlbum_name());
				// Sizes use decimal megabytes with two decimals. For example, 3456789 bytes gives
				// 3.456789, which is shown as "3.46M". Files under 1,000,000 bytes show the
				// too-small string instead.
				if (myMusic.getSize() >= 1000 * 1000) {
				
						DecimalFormat df = new DecimalFormat("#.00M");
        
        				String sizeStr = df.format((float)myMusic.getSize() / (1000 * 1000));   
						builder.setDia_size(sizeStr);
				} else {
					builder.setDia_size(mContext.getResources().getString(R.string.too_small));
				}
				builder.setDia_form(myMusic.getType());
				builder.setDia_soundtype(mContext.getResources().getString(R.string.stereo));
				builder.setDia_file(myMusic.getDisplay_name());
				builder.setDia_resource(mContext.getResources().getString(R.string.local_music));
				builder.setDia_rate(myMusic.getBitrate() + "Kbps");

				// The bitrate number is used for both the rate field and the bits field, while
				// sampling rate and sound type are fixed text.
				builder.setDia_bit(myMusic.getBitrate() + "Bits");
				builder.setDia_fre("44.1KHZ");
				
				builder.setDia_image(myMusic.getAlbum_logo());
				
				builder.setPositiveButton(mContext.getResources().getString(R.string.OK),
						new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {

								dialog.dismiss();

							}
						});
				builder.create().show();
			}
		});

		viewHolder.cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Collapsing group 0 hides this action row and leaves the song row visible.
				secondLevelexplv.collapseGroup(0);
			}
		});
		
		viewHolder.delete.setOnClickListener(new View.OnClickListener(){
			

			@Override
			public void onClick(View v) {
				
				View layout = LayoutInflater.from(mContext).inflate(
						R.layout.dialog_music_file_delete, null);
				CustomDialog dialog = new CustomDialog(mContext,	R.style.customDialog, layout);
				dialog.setNegativeButton(mContext.getResources()
						.getString(R.string.Cancel),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						dialog.dismiss();
					}
				});

				dialog.setPositiveButton(mContext.getResources()
						.getString(R.string.Confirm),
						new android.content.DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int which) {
								// Nothing happens unless the path is an existing regular file and
								// the delete succeeds. A failed delete only shows a toast, and the
								// dialog is closed in every case.
								File file = new File(myMusic.getSong_location());
								if (file.isFile()) {
									if (file.exists()) {
										if (file.delete()) {
											String[] ids = { "_id" };
											// Looks up the MediaStore row by its id and deletes it
											// only if it exists, so the media library no longer
											// lists the removed file.
											Cursor cursor = mContext
													.getContentResolver()
													.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
															ids,
															MediaStore.Audio.Media._ID + "=?",
															new String[]{String.valueOf(myMusic.getLocal_id())},
															MediaStore.Audio.Media.TITLE_KEY);
											if (cursor.moveToNext()) {
												mContext.getContentResolver().delete(
														MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
														MediaStore.Audio.Media._ID+"="+myMusic.getLocal_id(), null);

											}
											cursor.close();
											Toast.makeText(
													mContext,
													mContext.getResources().getString(R.string.delete_ok),
													Toast.LENGTH_SHORT)
													.show();
											// Tells the list activity to refresh, passing 3 as the
											// message object.
											Message message = new Message();
											message.what = MusicListActivity1.REFRESHLIST;
											message.obj = 3;
											MusicListActivity1.mlisthandler.sendMessage(message);

											// While local music is playing, deleting a song queued
											// before the current one moves the current index down
											// by one so it still points at the same song. For
											// example, deleting position 2 with playIndex 5 gives
											// 4.
											if (RaldaVik.PLAYING_PAGE == RaldaVik.PLAYINGLOCAL) {
												// This lookup reads Data by position, so it must run
												// before the removal below, which shifts the song
												// positions after it.
												int posit = getSongPosition(BaseActivity.mediaPlaybackService.getQueue(),Data.get(folders.get(fatherGroupPosition)).get(childGroupPosition));
												if (posit<MusicService.playIndex) {
													MusicService.playIndex--;
												}
												
											}
											// Removes the song from this adapter's folder list
											// only. The folder key stays in the map and in folders
											// even when its list becomes empty.
											Data.get(folders.get(fatherGroupPosition)).remove(childGroupPosition);
										} else {
											Toast.makeText(
													mContext,
													mContext.getResources()
															.getString(R.string.delete_fail),
													Toast.LENGTH_SHORT).show();
										}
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
	
	
	/**
	 * Cached views for a song row, stored as the row's tag so recycled rows skip findViewById.
	 */
	class viewHolderParent {
		TextView musicname;
		ImageView albumlogo;
		TextView musicsinger;
		ImageView favorite;
		com.raldavik.customview.ListPlayBtn musicplay;
		ImageView unfold;

	}

	/**
	 * Cached views for the action row, stored as the row's tag so recycled rows skip findViewById.
	 */
	class viewHolderChild {
		ImageView albumlogo;
		ImageView bluetooth;
		ImageView info;
		ImageView cancel;
		ImageView delete;
	}
	
	/**
	 * Has the side effect of replacing folders, which keeps the group order in step with the map
	 * it returns.
	 */
	private HashMap<String, List<MyMusic>> getFolderData(List<MyMusic> myData) {
		
		folders = new ArrayList<String>();
		HashMap<String, List<MyMusic>> map = new HashMap<String, List<MyMusic>>();
		for (MyMusic myMusic : myData) {
			String folder = myMusic.getSong_location();
			
			// The second-to-last path segment is the name of the containing directory. For
			// example, "/sdcard/Music/a.mp3" splits into "", "sdcard", "Music", "a.mp3", so the
			// length is 4 and index 2 gives "Music". A location with no "/" makes the index
			// negative and split throws.
			int length = folder.split("/").length;
			String penultStr = folder.split("/")[length-2];
			// Everything up to the last "/name/", plus the name itself, gives the directory path.
			// For example, "/sdcard/" + "Music" gives "/sdcard/Music".
			String key = folder.substring(0, folder.lastIndexOf("/" + penultStr + "/") + 1) + penultStr;
			// A folder seen for the first time gets a new list and is added to folders. Songs from
			// the same folder are added to the existing list in input order.
			if (map.get(key) == null) {
				folders.add(key);
				ArrayList<MyMusic> list = new ArrayList<MyMusic>();
				list.add(myMusic);
				map.put(key, list);
			} else {
				map.get(key).add(myMusic);
			}
		}
		return map;
	}
}

/*
 * Backs an expandable list of local songs: each MyMusic in Data is one group row showing name,
 * artist, album art, a favorite toggle and a play button, and each group has exactly one child row
 * of actions (share, info, cancel, upload, delete). Group rows read favorite state from
 * DatabaseUtil and cache it on the MyMusic, while play clicks update the static playback fields in
 * RaldaVik and drive BaseActivity.mediaPlaybackService. Deleting a song removes its file, its
 * MediaStore row and its list entry, then refreshes the adapter, messages MusicListActivity1's
 * handler and re-enqueues the list if local playback is active.
 */
package com.raldavik.adapter;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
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
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import raldavik.RaldaVik;

public class LocalMusicAdapter extends BaseExpandableListAdapter {

	// 初始化数据
	List<MyMusic> Data = new ArrayList<MyMusic>();
	protected static final String TAG = "LocalMusicAdapter";

	Context mContext;
	LayoutInflater inflater;
	/**
	 * Every click handler expands or collapses groups on this view by adapter position, so it has
	 * to be the list this adapter is attached to.
	 */
	ExpandableListView exlist;
	

	/**
	 * Data holds the caller's list itself, not a copy, so removals made here by the delete action
	 * also change the caller's list.
	 */
	public LocalMusicAdapter(List<MyMusic> myData, Context mContext,
			ExpandableListView exlist) {
		super();
		Data = myData;
		this.mContext = mContext;
		inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.exlist = exlist;
	}

	/**
	 * Only the reference is swapped; as with any Android adapter, notifyDataSetChanged must follow
	 * before the view shows the new list.
	 */
	public void setData(List<MyMusic> myData) {
		Data = myData;
	}

	@Override
	public int getGroupCount() {
		return Data.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Every song has exactly one child, the action row built in getChildView.
		return 1;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return Data.get(groupPosition).getSong_name().toString();
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// The child position is ignored; group and child both resolve to the song name.
		return Data.get(groupPosition).getSong_name().toString();
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are plain indexes into Data.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// With one child per group this is always 0.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	// ---------------------------------------------第一层的 UI-----------------------------------------------------------------------------------
	// 第一层
	class viewHolderParent {
		TextView musicname;
		TextView musicsinger;
		ImageView favorite;
		ListPlayBtn musicplay;
		ImageView albumlogo;
		ImageView unfold;
	}

	/**
	 * Rows are recycled through the view holder; the row click listener is attached only on
	 * inflation because it finds the play button inside the clicked view and needs no position,
	 * while every other listener is set again on each bind because it captures groupPosition and
	 * isExpanded.
	 */
	@SuppressLint("InflateParams")
	@Override
	public View getGroupView(final int groupPosition, final boolean isExpanded,
			View convertView, ViewGroup parent) {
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
			
			convertView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// A tap anywhere on the row is forwarded to the play button, so the row and
					// the button act alike.
					v.findViewById(R.id.musicplay).performClick();
					v.findViewById(R.id.musicplay).invalidate();
				}
			});
			
		} else {
			viewHolder = (viewHolderParent) convertView.getTag();
		}

		viewHolder.musicsinger.setText(Data.get(groupPosition).getArtist_name()
				.toString());
		viewHolder.musicname.setText(Data.get(groupPosition).getSong_name()
				.toString());
		File f = new File(Data.get(groupPosition).getAlbum_logo());
		if (f.exists()) {
			ImageLoader.getInstance().displayImage(
					"file://" + Data.get(groupPosition).getAlbum_logo(),
					viewHolder.albumlogo, ImageLoaderCfg.options, null);
		} else {
			viewHolder.albumlogo.setImageResource(R.drawable.music_local);
		}
		// isFavorite is a cached tri-state: 0 means unknown, 1 favorite, 2 not favorite. Only 0
		// hits the database, and the answer is written back; for example a song at 0 whose query
		// returns 1 is shown selected and stored as 1, so later binds skip the query.
		DatabaseUtil dbCheck = new DatabaseUtil(mContext);
		// favorite
		if (Data.get(groupPosition).getIsFavorite() == 0) {
			if (dbCheck.queryIfIsFavorite(Data.get(groupPosition).getLocal_id()) == 1) {
				viewHolder.favorite.setSelected(true);
				Data.get(groupPosition).setIsFavorite(1);
			} else {
				viewHolder.favorite.setSelected(false);
				Data.get(groupPosition).setIsFavorite(2);
			}
		} else if (Data.get(groupPosition).getIsFavorite() == 1) {
			viewHolder.favorite.setSelected(true);
		} else {
			viewHolder.favorite.setSelected(false);
		}

		viewHolder.favorite.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				DatabaseUtil db = new DatabaseUtil(mContext);
				// groupPosition is captured at bind time, and the list can shrink before the click
				// (a delete, for example), so the index is checked first.
				if(Data.size() > groupPosition){
					// The database is queried afresh instead of trusting the cached flag; a result
					// of 2 inserts the full song record with the LOCAL source, anything else
					// removes it, and the cached flag and selection follow.
					if (db.queryIfIsFavorite(Data.get(groupPosition).getLocal_id()) == 2) {
						db.insertFavorite(Data.get(groupPosition)
								.getLocal_id(), Data.get(groupPosition)
								.getSong_name().toString(), Data.get(groupPosition)
								.getArtist_name().toString(), Data.get(groupPosition)
								.getAlbum_name().toString(), Data.get(groupPosition)
								.getAlbum_logo(), Data.get(groupPosition)
								.getDuration(), Data.get(groupPosition).getSize(),
								Data.get(groupPosition).getSong_location(), Data
										.get(groupPosition).getType().toString(), Data
										.get(groupPosition).getDisplay_name()
										.toString(), RaldaVik.LOCAL, Data.get(groupPosition)
										.getBitrate());
						v.setSelected(true);
						Data.get(groupPosition).setIsFavorite(1);
					} else {
						db.removeFavorite(Data.get(groupPosition).getLocal_id());
						v.setSelected(false);
						Data.get(groupPosition).setIsFavorite(2);
					}
					// The broadcast is sent only while groupPosition is in range, as it reads
					// Data.get(groupPosition) for its extras.
					Intent i = new Intent();
					// The same action name is sent for both directions; the action extra carries
					// the new state, 1 after adding and 2 after removing.
					i.setAction("com.raldavik.remove_favorite");
					i.putExtra("local_id", Data.get(groupPosition).getLocal_id());
					i.putExtra("action", Data.get(groupPosition).getIsFavorite());
					mContext.sendBroadcast(i);
				}
			}
		});
		viewHolder.musicplay.setLocalId(Data.get(groupPosition).getLocal_id());
		viewHolder.musicplay
				.setPlayPage(RaldaVik.PLAYINGLOCAL);

		viewHolder.musicplay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// When another page owns the queue, the cached local list is enqueued first;
				// play(groupPosition) then uses the adapter position as the queue index, so
				// localListCache and Data must be in the same order.
				if (RaldaVik.PLAYING_PAGE != RaldaVik.PLAYINGLOCAL)
					BaseActivity.mediaPlaybackService.enqueue(
							MusicService.localListCache, true,
							RaldaVik.PLAYINGLOCAL);
				RaldaVik.PLAYING_TYPE = RaldaVik.LOCAL;

				BaseActivity.mediaPlaybackService.play(groupPosition);

				// The selection is read after play: a selected button resets the playing id and
				// page to -1, otherwise this song and the local page are recorded as now playing.
				if (v.isSelected()) {
					RaldaVik.PLAYING_LOCAL_ID = -1;
					RaldaVik.PLAYING_PAGE = -1;
				} else {
					RaldaVik.PLAYING_PAGE = RaldaVik.PLAYINGLOCAL;
					RaldaVik.PLAYING_LOCAL_ID = Data
							.get(groupPosition).getLocal_id();
				}

			}
		});

		// Returning true consumes the long click after the expand or collapse.
		convertView.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				if (isExpanded) {
					exlist.collapseGroup(groupPosition);
				} else {
					exlist.expandGroup(groupPosition);
				}
				return true;
			}
		});

		// Same toggle as the long click, reached by a tap on the arrow.
		viewHolder.unfold.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isExpanded) {
					exlist.collapseGroup(groupPosition);
				} else {
					exlist.expandGroup(groupPosition);
				}
			}
		});
		return convertView;
	}

	// ---------------------------------------------第二层的 UI-----------------------------------------------------------------------------------
	// 第二层
	public void invalidateBtn() {
	}

	class viewHolderChild {
		ImageView albumlogo;
		ImageView bluetooth;
		ImageView info;
		ImageView cancel;
		ImageView delete;
		ImageView upload;
	}

	/**
	 * Each group's single action row; all of its listeners capture groupPosition.
	 */
	@Override
	public View getChildView(final int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		viewHolderChild vHolderChild;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_localmusic_child,
					null);
			vHolderChild = new viewHolderChild();
			vHolderChild.albumlogo = (ImageView) convertView
					.findViewById(R.id.musicimage);
			vHolderChild.bluetooth = (ImageView) convertView
					.findViewById(R.id.bluetooth);
			vHolderChild.info = (ImageView) convertView.findViewById(R.id.info);
			vHolderChild.cancel = (ImageView) convertView
					.findViewById(R.id.cancel);
			vHolderChild.delete = (ImageView) convertView
					.findViewById(R.id.delete);
			vHolderChild.upload = (ImageView) convertView
					.findViewById(R.id.upload);
			convertView.setTag(vHolderChild);
		} else {
			vHolderChild = (viewHolderChild) convertView.getTag();
		}

		// Same art rule as the group row.
		File f = new File(Data.get(groupPosition).getAlbum_logo());
		if (f.exists()) {
			ImageLoader.getInstance().displayImage(
					"file://" + Data.get(groupPosition).getAlbum_logo(),
					vHolderChild.albumlogo, ImageLoaderCfg.options, null);
		} else {
			vHolderChild.albumlogo.setImageResource(R.drawable.music_local);
		}
		// bluetooth
		vHolderChild.bluetooth.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (Data.get(groupPosition).getSong_location() != null) {
					File f = new File(Data.get(groupPosition).getSong_location());
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_SEND);
					intent.setType("*/*");
					intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
					mContext.startActivity(intent);
				}
			}
		});
		// info
		vHolderChild.info.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Music_Info_Dialog.Builder builder = new Music_Info_Dialog.Builder(
						mContext);
				builder.setDia_title_name(Data.get(groupPosition).getSong_name());
				builder.setDia_title_singer(Data.get(groupPosition)
						.getArtist_name());
				builder.setDia_name(Data.get(groupPosition).getSong_name());

				// Duration is in milliseconds; seconds are zero-padded, so 125000 ms shows as
				// "2:05".
				builder.setDia_time(Data.get(groupPosition).getDuration() / 1000
						/ 60 + ":" + String.format("%02d", Data.get(groupPosition).getDuration()
						/ 1000 % 60));
				builder.setDia_singer(Data.get(groupPosition).getArtist_name());
				builder.setDia_album(Data.get(groupPosition).getAlbum_name());
				// Size is in bytes divided by 1,000,000 with two decimals and a literal M suffix,
				// so 3,456,789 shows as "3.46M"; anything under 1,000,000 shows the too_small
				// string instead.
				if (Data.get(groupPosition).getSize() >= 1000000) {
					DecimalFormat df = new DecimalFormat("#.00M");
					String sizeString = df.format(Data.get(groupPosition).getSize()
							/ (1000000f));
					builder.setDia_size(sizeString);
				} else {
					builder.setDia_size(mContext.getResources().getString(
							R.string.too_small));
				}
				builder.setDia_form(Data.get(groupPosition).getType());
				builder.setDia_soundtype(mContext.getResources().getString(
						R.string.stereo));
				builder.setDia_file(Data.get(groupPosition).getDisplay_name());
				builder.setDia_resource(mContext.getResources().getString(
						R.string.local_music));
				// The same bitrate value is shown twice, once with a Kbps suffix and once with
				// Bits.
				builder.setDia_rate(Data.get(groupPosition).getBitrate() + "Kbps");// 比特率
				builder.setDia_bit(Data.get(groupPosition).getBitrate() + "Bits");
				builder.setDia_fre("44.1KHZ");
				builder.setDia_image(Data.get(groupPosition).getAlbum_logo());
				// 设置确定按钮
				builder.setPositiveButton(
						mContext.getResources().getString(R.string.OK),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				builder.create().show();
			}
		});
		// cancel
		vHolderChild.cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Collapsing hides this action row again.
				exlist.collapseGroup(groupPosition);
			}
		});

		// upLoad
		vHolderChild.upload.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Upload only shows a tip toast.
				Toast.makeText(mContext, R.string.upload_tip, Toast.LENGTH_SHORT)
						.show();
			}
		});

		// delete
		vHolderChild.delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Nothing is deleted until the positive button of this confirmation dialog is
				// pressed.
				final View deleteView = LayoutInflater.from(mContext).inflate(
						R.layout.dialog_music_file_delete, null);
				final CustomDialog deleteDialog = new CustomDialog(mContext,
						R.style.customDialog, deleteView);

				deleteDialog.setNegativeButton(mContext.getResources()
						.getString(R.string.Cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				deleteDialog.setPositiveButton(mContext.getResources()
						.getString(R.string.Confirm),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Only an existing regular file is touched; if the path is not
								// one, the dialog just closes, and if the delete fails a failure
								// toast is shown and the list is left alone.
								File file = new File(Data.get(groupPosition).getSong_location());
								if (file.isFile() && file.exists()) {
									if (file.delete()) {
										String[] proj = new String[] { MediaStore.Audio.Media._ID };
										Cursor cursor = mContext.getContentResolver().query(
														MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
														proj,
														MediaStore.Audio.Media._ID + "=?",
														new String[] { String.valueOf(Data.get(groupPosition).getLocal_id()) },
														MediaStore.Audio.Media.DEFAULT_SORT_ORDER);
										// The MediaStore row with this _ID is looked up first and
										// deleted only if found; the cursor is closed in both
										// cases.
										if (cursor.moveToNext()) {
											ContentResolver cr = mContext.getContentResolver();
											cr.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
															MediaStore.Audio.Media._ID+ "="+ Data.get(groupPosition).getLocal_id(),null);
										}
										cursor.close();
										Toast.makeText(mContext,
												mContext.getResources()
														.getString(R.string.delete_ok),
												Toast.LENGTH_SHORT).show();
										
										// Removing the entry also removes it from the caller's
										// list, since Data is that same object, and it must
										// precede notifyDataSetChanged.
										Data.remove(groupPosition);
										
										notifyDataSetChanged();
										MusicListActivity1.mlisthandler.sendEmptyMessage(MusicListActivity1.REFRESHLIST);
										
										// While the local list is playing, deleting a song ahead
										// of the current one shifts it down one place, e.g.
										// playing index 5 and deleting index 2 gives playIndex 4;
										// the shortened Data is then enqueued so the queue matches
										// the list.
										if(RaldaVik.PLAYING_PAGE == RaldaVik.PLAYINGLOCAL){                                                 //本地，
		                                     if(groupPosition < MusicService.playIndex){
		                                         MusicService.playIndex--;
		                                     }
		                                      BaseActivity.mediaPlaybackService.enqueue(Data, true, RaldaVik.PLAYINGLOCAL);
		                                 }
										// Data has already shrunk, so this position now belongs to
										// the song that followed the deleted one.
										exlist.collapseGroup(groupPosition);
									} else {
										Toast.makeText(
												mContext,
												mContext.getResources()
														.getString(
																R.string.delete_fail),
												Toast.LENGTH_SHORT).show();
									}
								}
								// The dialog closes on every path, whether or not a file was
								// deleted.
								dialog.dismiss();
							}
						});
				deleteDialog.show();
			}
		});

		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Children report selectable so clicks reach the action row.
		return true;
	}
}

/*
 * Shows a list of favorite songs in an expandable list, where each song is a group row and has
 * exactly one child row of actions. Group rows show name, artist and album art. They play the song
 * through the shared playback service, remove it from favorites (database, broadcast and in-memory
 * list) and toggle expansion. The child row opens an info dialog, shares the song file and
 * collapses the group. Every row reads the one Data list by group position, and the handlers read
 * and update playback state held in static fields of RaldaVik and MusicService.
 */
package com.raldavik.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.raldavik.R;
import com.raldavik.activity.BaseActivity;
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

/**
 * 收藏数据适配器 
 * 
 */
public class FavoriteAdapter extends BaseExpandableListAdapter {
	Context mContext;
	/**
	 * The constructor replaces this list with the caller's own list, not a copy, so removals made
	 * here also change the caller's list.
	 */
	List<MyMusic> Data = new ArrayList<MyMusic>();
	LayoutInflater inflater;
	/**
	 * The view this adapter feeds, used by the row buttons to expand and collapse groups by
	 * position.
	 */
	ExpandableListView exlist;
	protected static final String TAG = "FavoriteAdapter";

	public FavoriteAdapter(List<MyMusic> myData, Context context,
			ExpandableListView exlist) {
		mContext = context;
		inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.Data = myData;
		this.exlist = exlist;
	}

	// 替换适配器使用的数据
	public void setData(List<MyMusic> Data) {
		// Only the reference is swapped; the caller must call notifyDataSetChanged for rows to
		// show the new data.
		this.Data = Data;
	}

	/**
	 * Caches a group row's child views in its tag so a recycled row skips the findViewById
	 * lookups.
	 */
	class favoriteViewHolder {
		TextView musicname;
		TextView musicsinger;
		ImageView favorite;
		ListPlayBtn musicplay;
		ImageView unfold;
		ImageView albumlogo;
	}

	@Override
	public View getGroupView(final int groupPosition, final boolean isExpanded,
			View convertView, ViewGroup parent) {
		favoriteViewHolder fholder;
		if (convertView == null) {
			fholder = new favoriteViewHolder();
			convertView = inflater.inflate(R.layout.item_favoritemusic_parent,
					null);
			fholder.musicname = (TextView) convertView
					.findViewById(R.id.musicname);
			fholder.musicsinger = (TextView) convertView
					.findViewById(R.id.musicsinger);
			fholder.favorite = (ImageView) convertView
					.findViewById(R.id.favorite);
			fholder.musicplay = (ListPlayBtn) convertView
					.findViewById(R.id.musicplay);
			fholder.unfold = (ImageView) convertView.findViewById(R.id.unfold);
			fholder.albumlogo = (ImageView) convertView
					.findViewById(R.id.musicimage);
			convertView.setTag(fholder);

			// Set only when the row is first inflated because it does not depend on position: a
			// tap anywhere on the row is forwarded to the play button, whose listener is rebound
			// for each song below.
			convertView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					v.findViewById(R.id.musicplay).performClick();
					v.findViewById(R.id.musicplay).invalidate();
				}
			});
		} else {
			fholder = (favoriteViewHolder) convertView.getTag();
		}
		// Everything from here is rebound on every call, because a recycled view may now show a
		// different song.
		fholder.musicname.setText(Data.get(groupPosition).getSong_name());
		fholder.musicsinger.setText(Data.get(groupPosition).getArtist_name());
		// 设置专辑图片
		if (Data.get(groupPosition).getAlbum_logo() != null
				&& new File(Data.get(groupPosition).getAlbum_logo()).exists()) { // 本地音乐用本地图片
			ImageLoader.getInstance().displayImage(
					"file://" + Data.get(groupPosition).getAlbum_logo(),
					fholder.albumlogo, ImageLoaderCfg.options, null);
		} else if (Data.get(groupPosition).getAlbum_logo() != null) { // 网络音乐下载的图片
			ImageLoader.getInstance().displayImage(
					Data.get(groupPosition).getAlbum_logo(), fholder.albumlogo,
					ImageLoaderCfg.options, null);
		} else { // 没下载到图片
			fholder.albumlogo.setImageResource(R.drawable.music_online);
		}

		fholder.favorite.setSelected(true);// 这里默认为显示的都是已经收藏了的音乐
		fholder.favorite.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The database row goes first, then a broadcast carrying the song's local_id and
				// action 2 tells other receivers, and only then is the song taken from Data, since
				// the broadcast still reads it by groupPosition.
				DatabaseUtil db = new DatabaseUtil(mContext);
				db.removeFavorite(Data.get(groupPosition).getLocal_id());
				Intent i = new Intent();
				i.setAction("com.raldavik.remove_favorite");
				i.putExtra("local_id", Data.get(groupPosition)
						.getLocal_id());
				i.putExtra("action", 2);
				mContext.sendBroadcast(i);
				// Removing shifts every later group down by one, so the list is notified right away
				// to rebind the rows and the positions their listeners hold.
				Data.remove(groupPosition);
				notifyDataSetChanged();

				// 如果正在播放收藏列表，则调整播放位置并重新载入数据
				if (RaldaVik.PLAYING_PAGE == RaldaVik.PLAYINGFAVORITE) {
					// Keeps the play index on the same song after the shift: with song 5 playing
					// and group 2 removed, the index becomes 4. Removing the playing song itself
					// leaves the index unchanged; the queue is then reloaded from the shortened
					// list.
					if (groupPosition < MusicService.playIndex) {
						MusicService.playIndex--;
					}
					BaseActivity.mediaPlaybackService.enqueue(Data, true,
							RaldaVik.PLAYINGFAVORITE);
				}
			}
		});
		fholder.musicplay.setLocalId(Data.get(groupPosition).getLocal_id());
		fholder.musicplay.setPlayPage(RaldaVik.PLAYINGFAVORITE);
		fholder.musicplay.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The queue is loaded with the favorites only when another page is playing, so
				// that play(groupPosition) indexes into this same list.
				if (RaldaVik.PLAYING_PAGE != RaldaVik.PLAYINGFAVORITE) {
					BaseActivity.mediaPlaybackService.enqueue(Data, true,
							RaldaVik.PLAYINGFAVORITE);
				}
				RaldaVik.PLAYING_TYPE = Data.get(groupPosition)
						.getIslocal();
				BaseActivity.mediaPlaybackService.play(groupPosition);

				// Resetting PLAYING_PAGE to -1 also means the next play click here loads the
				// favorites into the queue again, through the check above.
				if (v.isSelected()) { // 按钮已选中时清除当前播放标记
					RaldaVik.PLAYING_LOCAL_ID = -1;
					RaldaVik.PLAYING_PAGE = -1;
				} else {
					RaldaVik.PLAYING_LOCAL_ID = Data.get(groupPosition)
							.getLocal_id();
					RaldaVik.PLAYING_PAGE = RaldaVik.PLAYINGFAVORITE;
				}
			}
		});
		// The expanded state is captured when the row is bound; both the unfold button and a long
		// click toggle the group from it.
		final boolean misExpanded = isExpanded;
		fholder.unfold.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (misExpanded) {
					exlist.collapseGroup(groupPosition);
				} else {
					exlist.expandGroup(groupPosition);
				}
			}
		});
		convertView.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				if (misExpanded) {
					exlist.collapseGroup(groupPosition);
				} else {
					exlist.expandGroup(groupPosition);
				}
				// Returning true consumes the long click, as the row has acted on it.
				return true;
			}
		});
		return convertView;
	}

	/**
	 * Caches the action buttons and album image of a song's single child row.
	 */
	class favoriteViewHolderChild {
		ImageView info;
		ImageView cancel;
		ImageView delete;
		ImageView bluetooth;
		ImageView albumlogo;
	}

	@Override
	public View getChildView(final int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		favoriteViewHolderChild fholder;
		if (convertView == null) {
			fholder = new favoriteViewHolderChild();
			convertView = inflater.inflate(R.layout.item_favoritemusic_child,
					null);
			fholder.info = (ImageView) convertView.findViewById(R.id.info);
			fholder.cancel = (ImageView) convertView.findViewById(R.id.cancel);
			fholder.delete = (ImageView) convertView.findViewById(R.id.delete);
			fholder.bluetooth = (ImageView) convertView
					.findViewById(R.id.bluetooth);
			fholder.albumlogo = (ImageView) convertView
					.findViewById(R.id.musicimage);
			convertView.setTag(fholder);
		} else {
			fholder = (favoriteViewHolderChild) convertView.getTag();
		}

		// 设置专辑图片
		// 优先用本地图片
		if (Data.get(groupPosition).getAlbum_logo() != null
				&& new File(Data.get(groupPosition).getAlbum_logo()).exists()) { // 本地音乐用本地图片
			ImageLoader.getInstance().displayImage(
					"file://" + Data.get(groupPosition).getAlbum_logo(),
					fholder.albumlogo, ImageLoaderCfg.options, null);
		} else if (Data.get(groupPosition).getAlbum_logo() != null) { // 网络音乐下载的图片
			ImageLoader.getInstance().displayImage(
					Data.get(groupPosition).getAlbum_logo(), fholder.albumlogo,
					ImageLoaderCfg.options, null);
		} else { // 没下载到图片
			fholder.albumlogo.setImageResource(R.drawable.music_online);
		}
		// The share action is bound only for local songs (islocal not 0); other songs clear the
		// listener a recycled view may hold from an earlier row.
		if (Data.get(groupPosition).getIslocal() != RaldaVik.ONLINE) { // 设置分享选项
			fholder.bluetooth.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (Data.get(groupPosition).getSong_location() != null) {
						File f = new File(Data.get(groupPosition)
								.getSong_location());
						Intent intent = new Intent();
						intent.setAction(android.content.Intent.ACTION_SEND);
						intent.setType("*/*"); // 分享发送的数据类型
						intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f)); // 分享的内容
						mContext.startActivity(intent);
					}
				}
			});
		} else {
			// Without this, a recycled child view from a local song would keep sharing that song's
			// file.
			fholder.bluetooth.setOnClickListener(null);
		}

		fholder.info.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Music_Info_Dialog.Builder builder = new Music_Info_Dialog.Builder(mContext);
				builder.setDia_title_name(Data.get(groupPosition)
						.getSong_name());
				builder.setDia_title_singer(Data.get(groupPosition)
						.getArtist_name());
				builder.setDia_name(Data.get(groupPosition).getSong_name());
				// Duration is in milliseconds and the seconds are zero-padded: 185000 shows as
				// "3:05".
				builder.setDia_time((Data.get(groupPosition).getDuration()
						/ 1000 / 60)
						+ ":"
						+ String.format("%02d", (Data.get(groupPosition).getDuration() / 1000) % 60));
				builder.setDia_singer(Data.get(groupPosition).getArtist_name());
				builder.setDia_album(Data.get(groupPosition).getAlbum_name());
				// Sizes of at least 1000000 are shown in decimal megabytes with two decimals:
				// 2500000 becomes "2.50M". Smaller sizes show the too_small text instead of a
				// number.
				if (Data.get(groupPosition).getSize() >= 1000000l) {
					DecimalFormat df = new DecimalFormat("#.00M");
					String sizeString = df.format(Data.get(groupPosition)
							.getSize() / 1000000f);
					builder.setDia_size(sizeString);
				} else {
					builder.setDia_size(mContext.getResources().getString(
							R.string.too_small));
				}
				builder.setDia_form(Data.get(groupPosition).getType());
				builder.setDia_soundtype(mContext.getResources().getString(
						R.string.stereo));// 声道设置
				builder.setDia_file(Data.get(groupPosition).getDisplay_name());
				builder.setDia_resource(mContext.getResources().getString(
						R.string.favorite_music));
				// The same bitrate value fills both the rate field and the bit field, with
				// different suffixes.
				builder.setDia_rate(Data.get(groupPosition).getBitrate()
						+ "Kbps");
				builder.setDia_bit(Data.get(groupPosition).getBitrate()
						+ "Bits");
				builder.setDia_fre("44.1KHZ");
				builder.setDia_image(Data.get(groupPosition).getAlbum_logo());
				builder.setPositiveButton(mContext.getResources().getString(
						R.string.OK), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
			}
		});
		// Collapses the group this child belongs to, which hides the action row again.
		fholder.cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				exlist.collapseGroup(groupPosition);
			}
		});
		return convertView;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Always 0 here, since each group has exactly one child.
		return childPosition;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Both getChild and getGroup return the song name of the group, so a song's child and
		// group items are the same string.
		return Data.get(groupPosition).getSong_name().toString();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Each song has exactly one child, the action row built in getChildView.
		return 1;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return Data.get(groupPosition).getSong_name().toString();
	}

	@Override
	public int getGroupCount() {
		// Follows the current Data list; an empty list shows no rows at all.
		return Data.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		// The id is the position itself, so after a removal a later song takes over the id of the
		// one before it.
		return groupPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

}

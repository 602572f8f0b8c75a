/*
 * Shows the songs that are being downloaded, one row each, with per-row progress, play, favorite
 * and info controls. Other code gets the listener from getDownloiadListener and calls addNewMusic,
 * which appends to downloadList, writes the downloading state to the database and refreshes the
 * adapter. removeDownloadFinish takes a song back out by song id. The adapter keeps one row view
 * per MyMusic instance, so the DownloadListiner bound on a song's first display keeps updating
 * that same progress bar and text. onCreateView must run before addNewMusic, since addNewMusic
 * uses databaseUtil, which is created there.
 */
package com.raldavik.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.raldavik.R;
import com.raldavik.activity.BaseActivity;
import com.raldavik.cache.ImageLoader;
import com.raldavik.customview.ListPlayBtn;
import com.raldavik.customview.Music_Info_Dialog;
import com.raldavik.db.DatabaseUtil;
import com.raldavik.domain.MyMusic;
import com.raldavik.listener.DownloadListiner;
import com.raldavik.service.MusicService;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import raldavik.RaldaVik;

/**
 * 正在下载fragment
 */

public class DownloadingFragment extends Fragment {

	int flag = 1;
	private ListView lv_music_downloading;
	private MyMusicDownloadingAdapter myMusicDownloadingAdapter;// 下载文件的适配器
	 private ImageLoader mImageloader;
	/**
	 * State value written to the database by addNewMusic and stored on each song as it joins the
	 * list.
	 */
	private int DOWNLOAING = 1;
	private int DOWNLOAFINISHED = 2;
	/**
	 * Tag put on a row's download button when its DownloadListiner is attached.
	 */
	private String DOWNLOADSTOP = "downloadstop";
	private String DOWNLOADCONTINUE = "downloadcontinue";

	DatabaseUtil databaseUtil;
	boolean check;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View downloadeingView = inflater.inflate(
				R.layout.layout_downloading_activity, null);
		lv_music_downloading = (ListView) downloadeingView
				.findViewById(R.id.lv_music_downloading);

		// Must come after lv_music_downloading is found, because initData sets the adapter on it.
		initData();// 初始化数据
		return downloadeingView;
	}

	/** 下载列表 */
	private List<MyMusic> downloadList = new ArrayList<MyMusic>();

	/** 重置下载状态并设置列表适配器 */
	private void initData() {

		// This runs every time the view is created, so any state written by earlier addNewMusic
		// calls is cleared before the list is shown again.
		new DatabaseUtil(getActivity()).updateAllState(0);// 把所有Isdownloading重置为0，以便下次更新进度UI

		// Kept in a field because addNewMusic writes each new song's state through it.
		databaseUtil = new DatabaseUtil(getActivity());

		mImageloader = new ImageLoader(getActivity()) ;

		myMusicDownloadingAdapter = new MyMusicDownloadingAdapter();
		// The adapter is given the fragment's own list object, so songs added by addNewMusic
		// appear after notifyDataSetChanged without a second setList.
		myMusicDownloadingAdapter.setList(downloadList);

		lv_music_downloading.setAdapter(myMusicDownloadingAdapter);

	}

	/**
	 * Returns the same listener instance on every call.
	 */
	public MusicDownloadingListener getDownloiadListener() {
		return this.musicDownloadingListener;
	}

	public MusicDownloadingListener musicDownloadingListener = new MusicDownloadingListener() {

		/** 给下载列表集合中添加一个下载信息 */
		@Override
		public void addNewMusic(MyMusic musicinfo, Handler handler) {
			// There is no duplicate check. The same MyMusic added twice shows at two positions,
			// and both positions map to the one row held in songRows.
			downloadList.add(musicinfo);
			// The database row is keyed by song_location, while the list entry is the MyMusic
			// object itself.
			databaseUtil.updateState(musicinfo.getSong_location(), DOWNLOAING);
			musicinfo.setIsdownloading(DOWNLOAING);
			if (myMusicDownloadingAdapter != null) {
				myMusicDownloadingAdapter.notifyDataSetChanged();

			}

		}
	};

	// 接口
	public interface MusicDownloadingListener {
		public void addNewMusic(MyMusic musicinfo, Handler handler);

	}

	// 从下载列表中移除已下载完成的歌曲
	public void removeDownloadFinish(MyMusic musicInfo) {
		// Matches on song_id rather than on the object, so a different MyMusic instance with the
		// same id still removes the entry. For example, ids [4, 7, 9] with 7 passed in leave [4,
		// 9].
		if (downloadList != null && downloadList.size() > 0) {
			int song_id = musicInfo.getSong_id();
			for (int x = 0; x < downloadList.size(); x++) {
				MyMusic myMusic = downloadList.get(x);
				if (song_id == myMusic.getSong_id()) {
					// remove(int) removes by position, not by object.
					downloadList.remove(x);
					if (myMusicDownloadingAdapter != null) {

						myMusicDownloadingAdapter.notifyDataSetChanged();

					}

					// Stops at the first match, so only one entry with a repeated song_id is
					// removed per call.
					return;
				}

			}

		}

	}

	/**
	 * Holds the lookups for one row so findViewById runs once per row view rather than on every
	 * bind.
	 */
	static class ViewHolder {

		RelativeLayout rl_musicdownload;
		RelativeLayout progresslayout;
		ProgressBar progressBar2;
		TextView Progresstext;
		ImageView musicimage;
		LinearLayout linearLayout1;
		TextView musicname;
		TextView musicsinger;

		ImageView favorite;


		LinearLayout linearLayout2_download;
		ListPlayBtn musicplay;
		ImageView musicdownload;
		ImageView musicimage2;

		LinearLayout linearLayout3;

		ImageView share;
		ImageView favorite2;
		ImageView delete;
		ImageView bluetooth;
		ImageView info;
		ImageView cancel;
        RelativeLayout rl_musicload_fb ;
		

		public ViewHolder(View convertView) {

			rl_musicdownload = (RelativeLayout) convertView
					.findViewById(R.id.rl_musicdownload);

			progresslayout = (RelativeLayout) convertView
					.findViewById(R.id.progresslayout);

			progressBar2 = (ProgressBar) convertView
					.findViewById(R.id.progressBar2);

			Progresstext = (TextView) convertView
					.findViewById(R.id.Progresstext);
			musicimage = (ImageView) convertView.findViewById(R.id.musicimage);

			linearLayout1 = (LinearLayout) convertView
					.findViewById(R.id.linearLayout1);
			
			musicname = (TextView) convertView.findViewById(R.id.musicname);
			musicsinger = (TextView) convertView.findViewById(R.id.musicsinger);

			favorite = (ImageView) convertView.findViewById(R.id.favorite);
			
			
			linearLayout2_download = (LinearLayout) convertView
					.findViewById(R.id.linearLayout2_download);
			musicplay = (ListPlayBtn) convertView.findViewById(R.id.musicplay);
			musicdownload = (ImageView) convertView
					.findViewById(R.id.musicdownload);
			musicimage2 = (ImageView) convertView
					.findViewById(R.id.musicimage2);
			
			linearLayout3 = (LinearLayout) convertView
					.findViewById(R.id.linearLayout3);
			
			share = (ImageView) convertView.findViewById(R.id.share);
			favorite2 = (ImageView) convertView.findViewById(R.id.favorite2);
			delete = (ImageView) convertView.findViewById(R.id.delete);
			bluetooth = (ImageView) convertView.findViewById(R.id.bluetooth);
			info = (ImageView) convertView.findViewById(R.id.info);
			cancel = (ImageView) convertView.findViewById(R.id.cancel);
			rl_musicload_fb = (RelativeLayout) convertView.findViewById(R.id.rl_musicload_fb) ;
			
			
		}

		/** 得到ViewHolder */
		public static ViewHolder getViewHolder(View convertView) {
			// The first call on a row builds the holder and stores it as the row's tag. Later
			// calls on the same row return that stored holder.
			ViewHolder viewHolder = (ViewHolder) convertView.getTag();
			if (viewHolder == null) {
				viewHolder = new ViewHolder(convertView);
				convertView.setTag(viewHolder);
			}
			return viewHolder;
		}

	}

	class MyMusicDownloadingAdapter extends BaseAdapter {

		private List<MyMusic> listMusic;
		// 每首歌一直用它自己的那一行：下载监听绑在那一行的进度条和按钮上
		private Map<MyMusic, View> songRows = new HashMap<MyMusic, View>();

		public void setList(List<MyMusic> listMusic) {
			this.listMusic = listMusic;
		}

		@Override
		public int getCount() {
			// A null list counts as empty, so the ListView shows no rows before setList is called.
			return listMusic != null && listMusic.size() > 0 ? listMusic.size()
					: 0;
		}

		@Override
		public Object getItem(int position) {
			// getView reads songs straight from listMusic, so nothing here relies on getItem or
			// getItemId.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public int getItemViewType(int position) {
			// The list keeps no rows to hand to other songs; each song has its own in songRows.
			return IGNORE_ITEM_VIEW_TYPE;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// The convertView passed in by the ListView is discarded. The row is looked up by the
			// song at this position, and a row is inflated only the first time that song is shown.
			convertView = songRows.get(listMusic.get(position));
			if (convertView == null) {
				convertView = View.inflate(getActivity(),
						R.layout.item_downloadmusic, null);
				songRows.put(listMusic.get(position), convertView);
			}
			System.out.println("---0-0-0-0-0-0-0-0-0-0-0-0-0-");
			final ViewHolder viewHolder = ViewHolder.getViewHolder(convertView);

			final MyMusic musicinfo = listMusic.get(position);
			String album_logo = musicinfo.getAlbum_logo();
			if (!TextUtils.isEmpty(album_logo)) {
				mImageloader.DisplayImage(album_logo,
						viewHolder.musicimage,false);
			} 
			
			 final ListPlayBtn listPlayBtn = viewHolder.musicplay ;
			 // A tap anywhere on the row body is forwarded to the play button, so it runs the same
			 // play/pause handler.
			 viewHolder.rl_musicdownload.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						listPlayBtn.performClick() ;
						listPlayBtn.invalidate() ;
						
					}
				});
			
			// The tag is set back to false on every bind, and the action bar hidden with it, so a
			// row always starts with its action bar closed.
			viewHolder.rl_musicdownload.setTag(false) ;
			viewHolder.rl_musicload_fb.setVisibility(View.GONE);
			final RelativeLayout rlMusicLoadLayout = viewHolder.rl_musicdownload ;
			final RelativeLayout rl_musicload_fb = viewHolder.rl_musicload_fb ;
			// 长按切换操作栏的显示
			viewHolder.rl_musicdownload.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					// The tag holds whether the action bar is open; flag mirrors it, with 0
					// meaning open and 1 meaning closed. Returning true consumes the long press,
					// so the row's click (play) does not fire on release.
					if(!(Boolean)rlMusicLoadLayout.getTag()){
						rl_musicload_fb.setVisibility(View.VISIBLE);
						rlMusicLoadLayout.setTag(true) ;
						flag = 0 ;
					} else if((Boolean)rlMusicLoadLayout.getTag()){
						rl_musicload_fb.setVisibility(View.GONE);
						rlMusicLoadLayout.setTag(false) ;
						flag = 1 ;
					}
					return true;
				}
			});
			
			
			 viewHolder.musicplay.setLocalId(musicinfo.getLocal_id());
             viewHolder.musicplay.setPlayPage(RaldaVik.PLAYINGDOWNLOAD);
 			viewHolder.musicplay.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
            MyMusic mediaFile = new MyMusic(musicinfo.getLocal_id(), musicinfo.getSong_location(), musicinfo.getSong_name(), musicinfo.getArtist_name(), musicinfo.getAlbum_name(), musicinfo.getDuration(), musicinfo.getSize(), musicinfo.getSong_name(), getActivity().getResources().getString(R.string.online_music), musicinfo.getAlbum_logo(),musicinfo.getBitrate()) ;
            RaldaVik.PLAYING_TYPE = RaldaVik.ONLINE;
			// The current queue entry is compared with this song by local_id. If it matches, the
			// tap pauses only when playing from the downloading page and resumes only when
			// stopped. When it is playing from another page, neither branch runs.
			if(BaseActivity.mediaPlaybackService.getQueuePosition() >= 0 && BaseActivity.mediaPlaybackService.getPlayList() != null && BaseActivity.mediaPlaybackService.getPlayList().get(BaseActivity.mediaPlaybackService.getQueuePosition()).getLocal_id() == musicinfo.getLocal_id()){
				if(BaseActivity.mediaPlaybackService.isPlaying() && RaldaVik.PLAYING_PAGE == RaldaVik.PLAYINGDOWNLOAD){
					BaseActivity.mediaPlaybackService.pause();
				
				} else if(!BaseActivity.mediaPlaybackService.isPlaying()) 
					BaseActivity.mediaPlaybackService.play();
			} else {

				// The new entry is appended to the shared online cache, the whole cache is
				// enqueued, and the last index is played. For example, a cache of 3 grows to 4 and
				// play(3) starts this song.
				MusicService.onlineListCache.add(mediaFile);
				BaseActivity.mediaPlaybackService.enqueue(MusicService.onlineListCache,
						true, RaldaVik.PLAYINGDOWNLOAD);
				BaseActivity.mediaPlaybackService.play(MusicService.onlineListCache.size() - 1);
			}

			// A selected button is treated as the stop case and clears both globals to -1.
			// Otherwise they record this page and this song's local_id.
			if (v.isSelected()) {
				RaldaVik.PLAYING_LOCAL_ID = -1;
				RaldaVik.PLAYING_PAGE = -1 ;
			} else {
				RaldaVik.PLAYING_PAGE = RaldaVik.PLAYINGDOWNLOAD ;
				RaldaVik.PLAYING_LOCAL_ID = musicinfo.getLocal_id();
			}
			
			}
			
          });

 			viewHolder.cancel.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Closes the action bar the same way a second long press does, keeping the tag
					// and flag in step.
					rl_musicload_fb.setVisibility(View.GONE);
					rlMusicLoadLayout.setTag(false) ;
					flag = 1 ;
				}
			});
		    viewHolder.delete.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Only shows a toast; the song stays in the list.
					Toast.makeText(getActivity(), getString(R.string.downloading_delete_toast), Toast.LENGTH_LONG).show();
				}
			});
			// 显示进度条布局
			viewHolder.progresslayout.setVisibility(View.VISIBLE);
			
			viewHolder.musicname.setText(musicinfo.getSong_name());
			viewHolder.musicsinger.setText(musicinfo.getArtist_name());

			// String.valueOf keeps the log call from failing when the logo is null.
			Log.e("DownloadActiivty", String.valueOf(musicinfo.getAlbum_logo()));
			
			// A non-null logo was already handed to the image loader above. Only a null logo falls
			// back to the built-in image.
			if (musicinfo.getAlbum_logo() != null) {
				System.out.println("地址+++++---------"+musicinfo.getAlbum_logo());
			} else {
				viewHolder.musicimage.setImageResource(R.drawable.music_online);
			}
			/** 收藏查询 */
			
			DatabaseUtil db0 = new DatabaseUtil(getActivity());
			// isFavorite is used as a cache: 0 means not yet checked, 1 means favorite, 2 means
			// not favorite. The database is queried only while the value is 0. For example, a song
			// found in favorites becomes 1, and later binds just select the icon.
			if (musicinfo.getIsFavorite() == 0 ){
				if (db0.queryIfIsFavorite(musicinfo.getLocal_id()) == 1){
					viewHolder.favorite.setSelected(true);
					musicinfo.setIsFavorite(1) ;
				}
				else{
					viewHolder.favorite.setSelected(false);
					musicinfo.setIsFavorite(2) ;
				}
			} else if (musicinfo.getIsFavorite() == 1)
				viewHolder.favorite.setSelected(true) ;
			else 
				viewHolder.favorite.setSelected(false) ;
			
			final ImageView favoritesImageView = viewHolder.favorite ;
			viewHolder.favorite.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					DatabaseUtil db = new DatabaseUtil(getActivity());
					// The toggle reads the database rather than the cached isFavorite, so it acts
					// on the stored state even if the cache is stale.
					if (musicinfo != null && db.queryIfIsFavorite(musicinfo.getLocal_id()) != 1) {
						db.insertFavorite(musicinfo.getLocal_id(),
								musicinfo.getSong_name(),
								musicinfo.getArtist_name(),
								musicinfo.getAlbum_name(),
								musicinfo.getAlbum_logo(), musicinfo.getDuration(),
								musicinfo.getSize(),
								musicinfo.getSong_location(),
								musicinfo.getType(),
								musicinfo.getDisplay_name(), RaldaVik.ONLINE, musicinfo.getBitrate());
						favoritesImageView.setSelected(true);
						musicinfo.setIsFavorite(1) ;
					} else if (musicinfo != null) {
						db.removeFavorite(musicinfo.getLocal_id());
						favoritesImageView.setSelected(false);
						musicinfo.setIsFavorite(2);
					}
					 // Sends the song's local_id and its new favorite value (1 or 2).
					 // FolderFragment's receiver uses these to update its copy of the song.
					 Intent i = new Intent();
					 i.setAction("com.raldavik.remove_favorite");
					 i.putExtra("local_id", musicinfo.getLocal_id());
					 i.putExtra("action", musicinfo.getIsFavorite());
					 getActivity().sendBroadcast(i);
				}
			});
			
			viewHolder.info.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Music_Info_Dialog.Builder builder = new Music_Info_Dialog.Builder(getActivity());
					
					builder.setDia_title_name(musicinfo.getSong_name());
					builder.setDia_title_singer(musicinfo.getArtist_name());
					builder.setDia_name(musicinfo.getSong_name());
					// Duration is in milliseconds. For example, 185000 gives "3:05", since seconds
					// are zero-padded.
					String time = musicinfo.getDuration()/1000/60 + ":" + String.format("%02d", musicinfo.getDuration()/1000%60);
					builder.setDia_time(time);
					builder.setDia_singer(musicinfo.getArtist_name());
					builder.setDia_album(musicinfo.getAlbum_name());
					String sizeText ;
					// The size is in bytes and the threshold is decimal megabytes. For example,
					// 3,450,000 gives 3.45 and is shown as "3.45M". Anything under 1,000,000 shows
					// the too_small string instead.
					if(musicinfo.getSize() >= 1000000){
						DecimalFormat df = new DecimalFormat("#.00M");
						sizeText = df.format((float) musicinfo.getSize()/ 1000000 )  ;
					
					builder.setDia_size(sizeText);
					}else {
						sizeText = getResources().getString(R.string.too_small);
						builder.setDia_size(sizeText);

					}

					builder.setDia_form(musicinfo.getType());
					builder.setDia_soundtype(getResources().getString(R.string.stereo));
					builder.setDia_file(musicinfo.getDisplay_name());
					builder.setDia_resource(getResources().getString(R.string.online_music));
					// Rate and bit fields both show the bitrate value with different suffixes. The
					// sample rate is a fixed text.
					builder.setDia_rate(musicinfo.getBitrate() +"Kbps");
					builder.setDia_bit(musicinfo.getBitrate()+"Bits");
					builder.setDia_fre("44100HZ");
					builder.setDia_image(musicinfo.getAlbum_logo());
					
					builder.setPositiveButton(getResources().getString(R.string.OK),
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
			
			if (DOWNLOAING == DOWNLOAFINISHED) {
				viewHolder.musicdownload.setSelected(false);
				viewHolder.Progresstext.setText(getResources().getString(R.string.downloaded));
				

			}
			
			// 尚未开始下载时绑定下载监听
			if (DOWNLOAING == DOWNLOAING) {

				// The download listener is bound only once for each song. setDownloading(true)
				// keeps later binds of the same song, which get the same row, from making a second
				// listener.
				if (musicinfo != null && !musicinfo.isDownloading()) {

					viewHolder.musicdownload.setTag(DOWNLOADSTOP);
					viewHolder.musicdownload.setSelected(true);
					// musicinfo must carry a handler here, since toString is called on it.
					Log.e("musicinfo.getHandler()", downloadList.size() + ":"
							+ musicinfo.getHandler().toString());
					
					// The row's root view is cast to LinearLayout, so item_downloadmusic must have
					// a LinearLayout as its root.
					DownloadListiner downloadlistner = new DownloadListiner(musicinfo,
							viewHolder.progressBar2, viewHolder.Progresstext,
							getActivity(), (LinearLayout) convertView,
							musicinfo.getHandler(), true);
					viewHolder.musicdownload.setOnClickListener(downloadlistner);
					musicinfo.setDownloading(true);
				}

			} 
			
		  viewHolder.musicplay.setLocalId(musicinfo.getLocal_id());
          viewHolder.musicplay.setPlayPage(RaldaVik.PLAYINGDOWNLOAD);
			viewHolder.musicplay.setOnClickListener(new View.OnClickListener() {
			
		@Override
		public void onClick(View v) {
			
            MyMusic mediaFile = new MyMusic(musicinfo.getLocal_id(), musicinfo.getSong_location(), musicinfo.getSong_name(), musicinfo.getArtist_name(), musicinfo.getAlbum_name(), musicinfo.getDuration(), musicinfo.getSize(), musicinfo.getSong_name(), getActivity().getResources().getString(R.string.online_music), musicinfo.getAlbum_logo(),musicinfo.getBitrate()) ;
            RaldaVik.PLAYING_TYPE = RaldaVik.ONLINE;
			if(BaseActivity.mediaPlaybackService.getQueuePosition() >= 0 && BaseActivity.mediaPlaybackService.getPlayList() != null && BaseActivity.mediaPlaybackService.getPlayList().get(BaseActivity.mediaPlaybackService.getQueuePosition()).getLocal_id() == musicinfo.getLocal_id()){
				if(BaseActivity.mediaPlaybackService.isPlaying() && RaldaVik.PLAYING_PAGE == RaldaVik.PLAYINGDOWNLOAD){
					BaseActivity.mediaPlaybackService.pause();
				
				} else if(!BaseActivity.mediaPlaybackService.isPlaying()) 
					BaseActivity.mediaPlaybackService.play();
			} else {

				MusicService.onlineListCache.add(mediaFile);
				BaseActivity.mediaPlaybackService.enqueue(MusicService.onlineListCache,
						true, RaldaVik.PLAYINGDOWNLOAD);
				BaseActivity.mediaPlaybackService.play(MusicService.onlineListCache.size() - 1);
			}
			
			

			if (v.isSelected()) {
				RaldaVik.PLAYING_LOCAL_ID = -1;
				RaldaVik.PLAYING_PAGE = -1 ;
			} else {
				RaldaVik.PLAYING_PAGE = RaldaVik.PLAYINGDOWNLOAD ;
				RaldaVik.PLAYING_LOCAL_ID = musicinfo.getLocal_id();
			}
			
			}
			
          });
			
			// Returns the song's own stored row, which the ListView never reuses for another song.
			return convertView;

		}

	}
}

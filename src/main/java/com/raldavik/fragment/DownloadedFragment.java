/*
 * Shows the songs recorded in the local database as downloaded in a ListView, one row per song,
 * and handles the per-row actions. A tap plays or pauses the song through the shared playback
 * service in BaseActivity. A long press opens a panel for favorite, info, delete and cancel.
 * onCreateView finds the list and calls initData, which builds the adapter over the fragment's
 * lists field. updateData later refills that same list and notifies the adapter, so it needs
 * initData to have run first. The row handlers write global playing state in RaldaVik and the
 * fragment fields check and flag.
 */
package com.raldavik.fragment;

import MusicUtils.MusicUtils_2;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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
import com.raldavik.customview.CustomDialog;
import com.raldavik.customview.ListPlayBtn;
import com.raldavik.customview.Music_Info_Dialog;
import com.raldavik.db.DatabaseUtil;
import com.raldavik.domain.MyMusic;
import com.raldavik.listener.DownloadListiner;
import com.raldavik.service.MusicService;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import raldavik.RaldaVik;

public class DownloadedFragment extends Fragment {
	/**
	 * Set by the delete dialog's checkbox and read by that dialog's confirm button to decide
	 * whether the audio file is removed as well as the database rows.
	 */
	boolean check;
	/**
	 * Replaced on every initData or updateData call; the delete handlers use whichever instance is
	 * current when confirm is pressed.
	 */
	DatabaseUtil databaseUtil;
	private ListView lv_music_downloaded;
	private ImageLoader mImageloader;
	private MyMusicDownloadAdapter myMusicDownloadAdapter;
	/**
	 * The adapter gets this exact list through setList, so clearing and refilling it in place lets
	 * notifyDataSetChanged show new contents without a new adapter.
	 */
	private List<MyMusic> lists = new ArrayList<MyMusic>();
	/**
	 * Set to 0 when a row's action panel opens and back to 1 when it closes, by a long press or by
	 * cancel.
	 */
	int flag = 1;
	/**
	 * State codes and tag strings used while binding a row's download button in getView.
	 */
	private int DOWNLOAING = 0x0001;
	private int DOWNLOAFINISHED = 0x0002;
	private String DOWNLOADSTOP = "downloadstop";
	private String DOWNLOADCONTINUE = "downloadcontinue";
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
			// Inflated with a null parent, so the root's layout params are not resolved against
			// the container.
			View downloadedView = inflater.inflate(R.layout.layout_downloaded_activity, null);
	        lv_music_downloaded = (ListView) downloadedView.findViewById(R.id.lv_music_downloaded);
	        // initData needs lv_music_downloaded, so it must run after the lookup above.
	        initData();
			return downloadedView;
	}

	/**
	 * Calls updateAllState(0), loads every row from queryMusicinfo into lists, and attaches a new
	 * adapter over that list.
	 */
	public void initData() {
		new DatabaseUtil(getActivity()).updateAllState(0);
		databaseUtil = new DatabaseUtil(getActivity());
		mImageloader = new ImageLoader(getActivity());
		List<MyMusic> list = databaseUtil.queryMusicinfo();
		lists.clear();
		lists.addAll(list);
		Log.e("------", list.size()+":"+list.toString());
		myMusicDownloadAdapter = new MyMusicDownloadAdapter();
		myMusicDownloadAdapter.setList(lists);
		lv_music_downloaded.setAdapter(myMusicDownloadAdapter);
	}
	
	/**
	 * Same reload as initData but reuses the existing adapter, so initData must already have
	 * created it.
	 */
	public void updateData(){
		new DatabaseUtil(getActivity()).updateAllState(0);
		databaseUtil = new DatabaseUtil(getActivity());
		mImageloader = new ImageLoader(getActivity());
		List<MyMusic> list = databaseUtil.queryMusicinfo();
		lists.clear();
		lists.addAll(list);
		myMusicDownloadAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Binds each MyMusic in listMusic to a row and wires the play, long-press panel, delete,
	 * favorite and info handlers for that row.
	 */
	class MyMusicDownloadAdapter extends BaseAdapter {
		private List<MyMusic> listMusic;
		
		/**
		 * Keeps the reference rather than a copy, so later changes to the caller's list show up
		 * after notifyDataSetChanged.
		 */
		public void setList(List<MyMusic> list) {
			listMusic = list;
		}

		@Override
		public int getCount() {
			// A null or empty list gives a count of 0, so getView is never asked for a row.
			return listMusic != null && listMusic.size() > 0 ? listMusic.size(): 0;
		}

		/**
		 * getView reads rows straight from listMusic by position and does not use getItem or
		 * getItemId.
		 */
		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// Recycled rows are reused as they are; a row layout is inflated only when the list
			// offers none.
			if (convertView == null) {
				convertView = View.inflate(getActivity(), R.layout.item_downloadmusic, null);
			}
			// Lookups are cached in the row's tag, so findViewById runs once per inflated row, not
			// once per bind.
			final ViewHolder viewHolder = ViewHolder.getViewHolder(convertView);
			final MyMusic musicinfo = listMusic.get(position);

			String album_logo = musicinfo.getAlbum_logo();
			// With no logo nothing is loaded here; the default image is set further down.
			if (!TextUtils.isEmpty(album_logo)) {
				mImageloader.DisplayImage(album_logo, viewHolder.musicimage,false);
			}
			final ListPlayBtn listPlayBtn = viewHolder.musicplay;
			// A tap anywhere on the row goes to the play button. invalidate makes it redraw after
			// its click handler has run.
			viewHolder.rl_musicdownload.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listPlayBtn.performClick();
					listPlayBtn.invalidate();
				}
			});
			// The row tag records whether the action panel is open. It is reset to false, and the
			// panel hidden, on every bind because rows are recycled, and the long-click listener
			// toggles it together with the panel visibility and the fragment-wide flag.
			viewHolder.rl_musicdownload.setTag(false);
			viewHolder.rl_musicload_fb.setVisibility(View.GONE);
			final RelativeLayout rlMusicLoadLayout = viewHolder.rl_musicdownload;
			final RelativeLayout rl_musicload_fb = viewHolder.rl_musicload_fb;
			//长按函数
			viewHolder.rl_musicdownload.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if (!(Boolean) rlMusicLoadLayout.getTag()) {
						rl_musicload_fb.setVisibility(View.VISIBLE);
						rlMusicLoadLayout.setTag(true);
						flag = 0;
					} else if ((Boolean) rlMusicLoadLayout.getTag()) {
						rl_musicload_fb.setVisibility(View.GONE);
						rlMusicLoadLayout.setTag(false);
						flag = 1;
					}
					// Returning true consumes the long press, so the row's click, which goes to the
					// play button, does not also fire on release.
					return true;
				}
			});
			// The play button gets this row's id and the download page before its click listener
			// is attached.
			viewHolder.musicplay.setLocalId(musicinfo.getLocal_id());
			viewHolder.musicplay.setPlayPage(RaldaVik.PLAYINGDOWNLOAD);
			viewHolder.musicplay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A new MyMusic built from this row's fields, with the online-music string as
					// its source, is what goes into the shared online queue.
					MyMusic mediaFile = new MyMusic(
							musicinfo.getLocal_id(), musicinfo.getSong_location(),
							musicinfo.getSong_name(), musicinfo.getArtist_name(), 
							musicinfo.getAlbum_name(), musicinfo.getDuration() , 
							musicinfo.getSize(), musicinfo.getSong_name(), 
							getActivity().getResources().getString(R.string.online_music), 
							musicinfo.getAlbum_logo(),musicinfo.getBitrate());
					RaldaVik.PLAYING_TYPE = RaldaVik.ONLINE;
					// The song counts as current only when the queue position is non-negative, the
					// play list exists, and the entry at that position has this row's local id.
					if (BaseActivity.mediaPlaybackService.getQueuePosition() >= 0 && BaseActivity.mediaPlaybackService.getPlayList()!=null &&
							BaseActivity.mediaPlaybackService.getPlayList().get(BaseActivity.mediaPlaybackService.getQueuePosition()).getLocal_id()
							== musicinfo.getLocal_id()) {
						// Pausing also needs the download page to be the one playing; a paused
						// song resumes whatever the page.
						if (BaseActivity.mediaPlaybackService.isPlaying() && RaldaVik.PLAYING_PAGE == RaldaVik.PLAYINGDOWNLOAD) {
							BaseActivity.mediaPlaybackService.pause();
						} else if (!BaseActivity.mediaPlaybackService.isPlaying()) {
							BaseActivity.mediaPlaybackService.play();
						}
					} else {//从这里播放
						// Otherwise the song is appended and the whole cache is queued again.
						// Playback starts at the last index: if the cache held 2 songs, it now
						// holds 3 and play(2) starts the new one.
						MusicService.onlineListCache.add(mediaFile);
						BaseActivity.mediaPlaybackService.enqueue(
								MusicService.onlineListCache, true,RaldaVik.PLAYINGDOWNLOAD);
						BaseActivity.mediaPlaybackService.play(MusicService.onlineListCache.size() - 1);
					}
					// The button's selected state at click time decides the globals: selected
					// clears the playing id and page to -1, unselected marks this row as playing.
					if (v.isSelected()) {
						RaldaVik.PLAYING_LOCAL_ID = -1;
						RaldaVik.PLAYING_PAGE = -1;
					} else {
						RaldaVik.PLAYING_PAGE = RaldaVik.PLAYINGDOWNLOAD;
						RaldaVik.PLAYING_LOCAL_ID = musicinfo.getLocal_id();
					}
				}
			});
			// Closes the panel and resets the tag and flag, the same as a second long press.
			viewHolder.cancel.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					rl_musicload_fb.setVisibility(View.GONE);
					rlMusicLoadLayout.setTag(false);
					flag = 1;
				}
			
			});
			// Captured so the confirm handler can click this row's download button before the
			// records are removed.
			final ImageView musicDownloads = viewHolder.musicdownload;

			// Opens a confirm dialog whose checkbox decides whether the audio file on storage is
			// deleted along with the database rows.
			viewHolder.delete.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					LayoutInflater inflater = getActivity().getLayoutInflater();
					View layout = inflater.inflate(R.layout.dialog_music_delete, null);
					final CustomDialog dialog = new CustomDialog(getActivity(), R.style.customDialog,layout);
					CheckBox deletefile = (CheckBox) layout.findViewById(R.id.deletefile);
					check = false;
					deletefile.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							check = isChecked;
						}
					});
					dialog.setNegativeButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
					dialog.setPositiveButton(getResources().getString(R.string.Confirm), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									musicDownloads.performClick();
									// When no local path is stored, it is looked up through
									// querySongLocalLocation before the file can be deleted.
									if(musicinfo.getSong_local_location() == null){
										musicinfo.setSong_local_location(databaseUtil.querySongLocalLocation(musicinfo));
									}
										// The song is removed through both delete and
										// deleteRecord, keyed by local id, whatever the checkbox
										// says.
										databaseUtil.delete(musicinfo.getLocal_id()); 
										databaseUtil.deleteRecord(musicinfo.getLocal_id());
										// check holds this dialog's checkbox; it is reset when
										// the dialog opens.
										if(check){
											File file = new File(musicinfo.getSong_local_location());
											if (file.isFile() && file.exists()) {
												// The MediaStore entry whose DATA column equals the
												// path is removed only when the file delete
												// succeeds. Errors from that resolver call are
												// ignored, so the success toast still shows.
												boolean delete = file.delete();
												if (delete) {
													try {
														getActivity().getContentResolver().delete(
																MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.DATA + "=?",
																new String[] { musicinfo.getSong_local_location() });
													} catch (Exception ex) {
													}
													Toast.makeText(
															getActivity(),
															getResources().getString(R.string.delete_ok),
															Toast.LENGTH_SHORT).show();
												} else {
													Toast.makeText(
															getActivity(),
															getResources().getString(R.string.delete_fail),
															Toast.LENGTH_SHORT).show();
												}
											} else {
												// A path that is not an existing file is only
												// logged; no toast appears, but the row is still
												// removed below.
												MusicUtils_2.println("不用说了你来到这里了");
											}
										}else{
											// Unchecked keeps the file on storage while the
											// database rows go.
											Toast.makeText(
													getActivity(),
													getResources().getString(R.string.delete_ok),
													Toast.LENGTH_SHORT).show();
										}
										// position was captured when this row was bound. The
										// removal relies on the list not having shifted between
										// binding and confirming.
										lists.remove(position);
										myMusicDownloadAdapter.notifyDataSetChanged();
										dialog.dismiss();
								}
							});
					dialog.show();
				}});
				// The progress area is shown on every bind, since recycled rows may carry any
				// earlier state.
				viewHolder.progresslayout.setVisibility(View.VISIBLE);
				viewHolder.musicname.setText(musicinfo.getSong_name());
				viewHolder.musicsinger.setText(musicinfo.getArtist_name());
				Log.e("DownloadActiivty", String.valueOf(musicinfo.getAlbum_logo()));
				if (!TextUtils.isEmpty(musicinfo.getAlbum_logo())) {
					System.out.println("地址---------"+musicinfo.getAlbum_logo());
				} else {
					// The default image is applied when there is no logo to load.
					viewHolder.musicimage.setImageResource(R.drawable.music_online);
				}
				// isFavorite caches the database answer on the MyMusic: 0 means not yet checked, 1
				// favorite, 2 not. With 0 the database is queried once, for example returning 1,
				// and the value is stored so later binds skip the query.
				DatabaseUtil db0 = new DatabaseUtil(getActivity());
				if(musicinfo.getIsFavorite() == 0){
					if(db0.queryIfIsFavorite(musicinfo.getLocal_id()) == 1){
						viewHolder.favorite.setSelected(true);
						musicinfo.setIsFavorite(1);
					}else{
						viewHolder.favorite.setSelected(false);
						musicinfo.setIsFavorite(2);
					}
				}else if(musicinfo.getIsFavorite() == 1){
					viewHolder.favorite.setSelected(true);
				}else{
					viewHolder.favorite.setSelected(false);
				}
				final ImageView favoritesImageView = viewHolder.favorite;
					// Toggles by the database state, not the cached field: a song not stored as
					// favorite is inserted with the ONLINE type, otherwise removed. A broadcast
					// then sends the local id and the new value, 1 added or 2 removed.
					viewHolder.favorite.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							DatabaseUtil db = new DatabaseUtil(getActivity());
							if(musicinfo != null &&db.queryIfIsFavorite(musicinfo.getLocal_id())!= 1) {
								db.insertFavorite(musicinfo.getLocal_id(), musicinfo.getSong_name(), musicinfo.getArtist_name(), 
								musicinfo.getAlbum_name(), musicinfo.getAlbum_logo(), musicinfo.getDuration(), musicinfo.getSize(), musicinfo.getSong_location(),musicinfo.getType(),musicinfo.getDisplay_name(),RaldaVik.ONLINE,musicinfo.getBitrate());
								favoritesImageView.setSelected(true);
								musicinfo.setIsFavorite(1);
							} else if(musicinfo != null) {
								db.removeFavorite(musicinfo.getLocal_id());
								favoritesImageView.setSelected(false);
								musicinfo.setIsFavorite(2);
							}
							Intent i = new Intent();
					        i.setAction("com.raldavik.remove_favorite");
					        i.putExtra("local_id", musicinfo.getLocal_id());
					        i.putExtra("action",musicinfo.getIsFavorite());
					        getActivity().sendBroadcast(i);
						}
					});
					// Fills an info dialog from this row's fields; the sound type and sample rate
					// are fixed strings, not read from the file.
					viewHolder.info.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							Music_Info_Dialog.Builder builder = new Music_Info_Dialog.Builder(getActivity());
							builder.setDia_title_name(musicinfo.getSong_name());
							builder.setDia_title_singer(musicinfo.getArtist_name());
							builder.setDia_name(musicinfo.getSong_name());
							// The duration is in milliseconds and is shown as minutes:seconds
							// with the seconds zero-padded. For example, 185000 gives "3:05".
							builder.setDia_time((musicinfo.getDuration()/1000/60) + ":" + String.format("%02d", musicinfo.getDuration()/1000%60));
							builder.setDia_singer(musicinfo.getArtist_name());
							builder.setDia_album(musicinfo.getAlbum_name());
							// Sizes from 1,000,000 bytes up are shown in decimal megabytes with
							// two decimals and a literal M, e.g. 3,456,789 gives "3.46M". Smaller
							// sizes show the too_small string.
							if(musicinfo.getSize() >= 1000000){
							DecimalFormat df=new DecimalFormat("#.00M");
							String sizeText = df.format(((float)musicinfo.getSize()/1000000));
								builder.setDia_size(sizeText);
							}else{
								builder.setDia_size(getResources().getString(R.string.too_small));
							}
							builder.setDia_form(musicinfo.getType());
							builder.setDia_soundtype(getResources().getString(R.string.stereo));
							builder.setDia_file(musicinfo.getDisplay_name());
							builder.setDia_resource(getResources().getString(R.string.online_music));
							// The same bitrate value feeds both the Kbps and the Bits fields.
							builder.setDia_rate( musicinfo.getBitrate()+"Kbps");
							builder.setDia_bit( musicinfo.getBitrate() + "Bits");
							builder.setDia_fre( "44100HZ");
							builder.setDia_image(musicinfo.getAlbum_logo());
							builder.setPositiveButton(getResources().getString(R.string.OK),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									});
							builder.create().show();
						}
					});
	              // The constant is compared with itself, so on every bind the download button is
	              // deselected and the text shows the downloaded string.
	              if (DOWNLOAFINISHED == DOWNLOAFINISHED) {
					viewHolder.musicdownload.setSelected(false);
					viewHolder.Progresstext.setText(getResources().getString(R.string.downloaded));
	              }
				
				if (DOWNLOAFINISHED == DOWNLOAING) {
								viewHolder.musicdownload.setTag(DOWNLOADSTOP);
								viewHolder.musicdownload.setSelected(true);
								DownloadListiner downloadlistner = new DownloadListiner(musicinfo,viewHolder.progressBar2,viewHolder.Progresstext, getActivity(),(LinearLayout)convertView,null,false);
							    viewHolder.musicdownload.setOnClickListener(downloadlistner);
				}
				viewHolder.musicplay.setLocalId(musicinfo.getLocal_id());
				viewHolder.musicplay.setPlayPage(RaldaVik.PLAYINGDOWNLOAD);
			return convertView;
		}
	}

	/**
	 * Holds one row's child views so getView can reach them without searching the layout each
	 * time.
	 */
	static class ViewHolder {
		RelativeLayout rl_musicdownload;
		RelativeLayout progresslayout;
		ProgressBar progressBar2;
		TextView Progresstext;
		ImageView musicimage;
		LinearLayout linearLayout1 ;
		TextView musicname;
	    TextView musicsinger;
	    ImageView favorite;
	    LinearLayout linearLayout2_download;
	    ListPlayBtn musicplay;
	    ImageView musicdownload ;
		
		ImageView musicimage2;
		LinearLayout linearLayout3;
		ImageView favorite2;
		ImageView delete;
		ImageView info;
		ImageView cancel;
		RelativeLayout rl_musicload_fb;


		/**
		 * Looks up every child by id once, when the holder is first made for an inflated row.
		 */
		public ViewHolder(View convertView) {
			rl_musicdownload = (RelativeLayout) convertView.findViewById(R.id.rl_musicdownload);
			progresslayout = (RelativeLayout) convertView.findViewById(R.id.progresslayout);
			progressBar2 = (ProgressBar) convertView.findViewById(R.id.progressBar2);
			Progresstext = (TextView) convertView.findViewById(R.id.Progresstext);
			musicimage = (ImageView) convertView.findViewById(R.id.musicimage);
			 linearLayout1 = (LinearLayout) convertView.findViewById(R.id.linearLayout1);
			musicname = (TextView) convertView.findViewById(R.id.musicname);
			    musicsinger = (TextView) convertView.findViewById(R.id.musicsinger);
			    favorite = (ImageView) convertView.findViewById(R.id.favorite);
			    linearLayout2_download = (LinearLayout) convertView.findViewById(R.id.linearLayout2_download);
			    musicplay =  (ListPlayBtn) convertView.findViewById(R.id.musicplay);
				musicdownload = (ImageView) convertView.findViewById(R.id.musicdownload);
				musicimage2 = (ImageView) convertView.findViewById(R.id.musicimage2);	
				linearLayout3 = (LinearLayout)convertView.findViewById(R.id.linearLayout3);
				favorite2=(ImageView)convertView.findViewById(R.id.favorite2);
				delete=(ImageView)convertView.findViewById(R.id.delete);
				info=(ImageView)convertView.findViewById(R.id.info);
				cancel=(ImageView)convertView.findViewById(R.id.cancel);
				rl_musicload_fb=(RelativeLayout) convertView.findViewById(R.id.rl_musicload_fb);
			
		}

		/**
		 * Returns the holder stored in the row's tag, or makes one and stores it. The cast assumes
		 * the tag holds only a ViewHolder or nothing.
		 */
		public static ViewHolder getViewHolder(View convertView) {
			ViewHolder viewHolder = (ViewHolder) convertView.getTag();
			if (viewHolder == null) {
				viewHolder = new ViewHolder(convertView);
				convertView.setTag(viewHolder);
			}
			return viewHolder;
		}
	}
}

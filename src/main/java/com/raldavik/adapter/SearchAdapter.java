/*
 * Binds a list of MyMusic search results to an ExpandableListView in which each song is one group
 * row with exactly one child row of extra actions. The group row shows name, artist, album art, a
 * favorite toggle, a play button and either a download button or a download percentage, while the
 * child row offers share, close and an info dialog. Favorite and download states are looked up in
 * the database once per song and cached on the MyMusic objects, so later binds of recycled rows
 * read the cache instead. Download progress returns through a main-looper Handler that records
 * percentages by group position and updates the percentage TextView tagged with that position.
 * Playback goes through BaseActivity.mediaPlaybackService and the static RaldaVik fields.
 */
package com.raldavik.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sharesdk.onekeyshare.ShowShareUtil;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.raldavik.R;
import com.raldavik.activity.BaseActivity;
import com.raldavik.activity.DownloadActivity;
import com.raldavik.activity.SearchMusicActivity;
import com.raldavik.customview.ListPlayBtn;
import com.raldavik.customview.Music_Info_Dialog;
import com.raldavik.db.DatabaseUtil;
import com.raldavik.domain.MyMusic;
import com.raldavik.loadmusicimage.LoadImageState;
import com.raldavik.loadmusicimage.MyImageLoader;
import com.raldavik.util.ImageLoaderCfg;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import raldavik.RaldaVik;

public class SearchAdapter extends BaseExpandableListAdapter {
	protected static final String TAG = "SearchAdapter";

	/**
	 * Group positions index straight into this list everywhere in the adapter.
	 */
	List<MyMusic> Data = new ArrayList<MyMusic>();

	Context mContext;
	LayoutInflater inflater;

	/**
	 * Project loader used for album art of songs that are not ONLINE; online art goes through the
	 * ImageLoader singleton instead.
	 */
	private MyImageLoader imageLoader = null;

	/**
	 * exlist is kept so click listeners can expand or collapse groups and the progress handler can
	 * find percentage views by their tag.
	 */
	public SearchAdapter(List<MyMusic> myData, Context context,
			ExpandableListView exlist) {
		Data = myData;
		this.exlist = exlist;
		mContext = context;
		inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = new MyImageLoader(context);
	}

	/**
	 * Only swaps the reference; it does not call notifyDataSetChanged.
	 */
	public void setData(List<MyMusic> Data) {
		this.Data = Data;
	}

	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded,
			View convertView, ViewGroup viewgroup) {
		final searchviewholder sholder;
		// Captured by the toggle listeners, so a click collapses a group that was bound expanded
		// and expands one that was bound collapsed.
		final boolean misExpanded = isExpanded;

		if (null == convertView) {
			convertView = inflater.inflate(R.layout.item_searchmusic_parent,
					null);

			sholder = new searchviewholder();
			sholder.musicname = (TextView) convertView
					.findViewById(R.id.musicname);
			sholder.musicsinger = (TextView) convertView
					.findViewById(R.id.musicsinger);
			sholder.albumlogo = (ImageView) convertView
					.findViewById(R.id.musicimage);
			sholder.favorite = (ImageView) convertView
					.findViewById(R.id.favorite);
			sholder.musicplay = (ListPlayBtn) convertView
					.findViewById(R.id.musicplay);
			sholder.musicdownload = (ImageView) convertView
					.findViewById(R.id.musicdownload);
			sholder.percentage_layout = (LinearLayout) convertView
					.findViewById(R.id.percentage_layout);
			sholder.musicdownload_layout = (LinearLayout) convertView
					.findViewById(R.id.musicdownload_layout);
			sholder.percentage = (TextView) convertView
					.findViewById(R.id.percentage);

			convertView.setTag(sholder);

			// Set once per inflated row, so it survives recycling; tapping anywhere on the row
			// clicks that row's own play button, and invalidate redraws the button afterwards.
			convertView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					v.findViewById(R.id.musicplay).performClick();
					v.findViewById(R.id.musicplay).invalidate();
				}
			});
		} else {
			sholder = (searchviewholder) convertView.getTag();
		}
		sholder.musicname.setText(Data.get(groupPosition).getSong_name());
		sholder.musicsinger.setText(Data.get(groupPosition).getArtist_name());

		// Online songs load art by URL through the shared ImageLoader with ImageLoaderCfg.options;
		// other songs use the project loader with music_online as its drawable id, or get
		// music_online directly when they have no logo.
		if (Data.get(groupPosition).getIslocal() == RaldaVik.ONLINE) {
			if (Data.get(groupPosition).getAlbum_logo() != null) {

				String imgurl = Data.get(groupPosition).getAlbum_logo()
						.toString();
				ImageLoader.getInstance().displayImage(imgurl,
						sholder.albumlogo, ImageLoaderCfg.options);
			}


		} else {

			final ImageView img = sholder.albumlogo;
			new Handler() {
				@Override
				public void handleMessage(Message msg) {
					img.setImageBitmap((Bitmap) msg.obj);
				}
			};
			if (Data.get(groupPosition).getAlbum_logo() != null) {
				imageLoader.setImageDrawableId(R.drawable.music_online);
				imageLoader.DisplayImage(Data.get(groupPosition)
						.getAlbum_logo(), sholder.albumlogo,
						new LoadImageState() {
							@Override
							public void loadImageStart() {
								Log.i(TAG, "getGroupView==loadImageStart====");
							}

							@Override
							public void loadImageError() {

							}

							@Override
							public void loadImageEnd() {
								Log.i(TAG, "getGroupView==loadImageEnd====");
							}
						});
			} else {
				sholder.albumlogo.setImageResource(R.drawable.music_online);
			}
		}

		// favorite state: 0 = not yet looked up, 1 = favorite, 2 = not favorite
		DatabaseUtil db0 = new DatabaseUtil(mContext);
		// The database is only queried while the cached state is 0; the answer is stored as 1 or
		// 2, so each song costs one query however often its row is rebound.
		if (Data.get(groupPosition).getIsFavorite() == 0) {
			if ((db0.queryIfIsFavorite(Data.get(groupPosition).getLocal_id())) == 1) {
				sholder.favorite.setSelected(true);
				Data.get(groupPosition).setIsFavorite(1);
			} else {
				sholder.favorite.setSelected(false);
				Data.get(groupPosition).setIsFavorite(2);
			}
		} else if (Data.get(groupPosition).getIsFavorite() == 1) {
			sholder.favorite.setSelected(true);
		} else {
			sholder.favorite.setSelected(false);
		}

		// The click queries the database again rather than trusting the cache; a result of 2
		// inserts the full song record, selects the star and caches 1, and any other result
		// removes it, deselects and caches 2. The size check guards against groupPosition,
		// captured at bind time, no longer fitting the list.
		sholder.favorite.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				DatabaseUtil db = new DatabaseUtil(mContext);
				if (Data.size() > groupPosition) {

					if ((db.queryIfIsFavorite(Data.get(groupPosition)
							.getLocal_id())) == 2) {
						db.insertFavorite(
								Data.get(groupPosition).getLocal_id(),
								Data.get(groupPosition).getSong_name(),
								Data.get(groupPosition).getArtist_name(),
								Data.get(groupPosition).getAlbum_name(),
								Data.get(groupPosition).getAlbum_logo(),
								Data.get(groupPosition).getDuration(),
								Data.get(groupPosition).getSize(),
								Data.get(groupPosition).getSong_location(),
								Data.get(groupPosition).getType(),
								Data.get(groupPosition).getDisplay_name(),
								Data.get(groupPosition).getIslocal(),
								Data.get(groupPosition).getBitrate());
						v.setSelected(true);
						Data.get(groupPosition).setIsFavorite(1);
					} else {
						db.removeFavorite(Data.get(groupPosition).getLocal_id());
						v.setSelected(false);
						Data.get(groupPosition).setIsFavorite(2);
					}

					// The broadcast is sent only within the size check, as it reads
					// Data.get with the same position.
					Intent i = new Intent();
					i.setAction("com.raldavik.remove_favorite");
					i.putExtra("local_id", Data.get(groupPosition).getLocal_id());
					// The extra carries the newly cached state, so the same broadcast reports an
					// add as 1 and a removal as 2.
					i.putExtra("action", Data.get(groupPosition).getIsFavorite());
					mContext.sendBroadcast(i);
				}

			}
		});

		sholder.musicplay.setLocalId(Data.get(groupPosition).getLocal_id());
		sholder.musicplay.setPlayPage(RaldaVik.PLAYINGSEARCH);
		sholder.musicplay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The service queue is replaced with the whole search list only when the search
				// page is not already the playing page, so play(groupPosition) indexes the same
				// order as Data.
				if (RaldaVik.PLAYING_PAGE != RaldaVik.PLAYINGSEARCH) {
					BaseActivity.mediaPlaybackService.enqueue(Data, true,
							RaldaVik.PLAYINGSEARCH);
				}
				RaldaVik.PLAYING_TYPE = Data.get(groupPosition)
						.getIslocal();
				BaseActivity.mediaPlaybackService.play(groupPosition);
				// The button's selection is read after play has been called; a selected button
				// clears the playing id and page to -1, otherwise this song and the search page
				// are recorded as playing.
				if (v.isSelected()) {
					RaldaVik.PLAYING_LOCAL_ID = -1;
					RaldaVik.PLAYING_PAGE = -1;
				} else {
					RaldaVik.PLAYING_LOCAL_ID = Data
							.get(groupPosition).getLocal_id();
					RaldaVik.PLAYING_PAGE = RaldaVik.PLAYINGSEARCH;
				}
			}
		});

		DatabaseUtil databaseUtil = new DatabaseUtil(mContext);
		// Decides whether the download button or the percentage block is visible before the
		// percentage text is filled in.
		setDownloadViewState(groupPosition, sholder, databaseUtil);
		final TextView percentageView = sholder.percentage;
		// The boxed position tag is what exlist.findViewWithTag(msg.arg2) matches in the progress
		// handler, since the tag is compared with equals.
		sholder.percentage.setTag(groupPosition);
		// downloadingPercentages is keyed by group position and filled by the percentage handler, so
		// a recycled row shows the last reported percent for the song now at this position, or 0%
		// if nothing was reported yet.
		Integer downloadingPercentage = downloadingPercentages.get(groupPosition);
		if (downloadingPercentage != null) {
			sholder.percentage.setText(downloadingPercentage + "%");
		} else {
			sholder.percentage.setText("0%");
		}

		// Local songs turn the download slot into an expand or collapse toggle; online songs use
		// it to start or view a download.
		if (Data.get(groupPosition).getIslocal() == RaldaVik.LOCAL) {
			sholder.musicdownload.setImageDrawable(mContext.getResources()
					.getDrawable(R.drawable.unfold_selector));
			sholder.musicdownload.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (misExpanded) {
						exlist.collapseGroup(groupPosition);
					} else {
						exlist.expandGroup(groupPosition);
					}
				}

			});
		} else {
			sholder.musicdownload.setImageDrawable(mContext.getResources()
					.getDrawable(R.drawable.download_selector));
			sholder.musicdownload.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// A fresh handler is made for each click and passed along with the song, so
					// progress for this download reaches the adapter.
					Handler percentageHandler = createPercentageNotifyHandler();
					DatabaseUtil databaseUtil = new DatabaseUtil(mContext);
					int state = databaseUtil.queryDownloadState(Data
							.get(groupPosition).getSong_location());
					// State 0 from the database swaps the download button's parent layout for the
					// percentage layout and posts the song to DownloadActivity.myhandler; any
					// other state instead asks the activity's main handler to show the download
					// screen, which needs mContext to be a SearchMusicActivity.
					if (state == 0) {
						((LinearLayout) v.getParent())
								.setVisibility(View.GONE);
						((LinearLayout) percentageView.getParent())
								.setVisibility(View.VISIBLE);

						// hand the song and its progress handler to the download screen
						Message message = new Message();
						message.what = 10086;
						Map<String, Object> mMap = new HashMap<String, Object>();

						// The handler reads msg.arg2 as a group position, so the position travels
						// on the bean it is sent with.
						Data.get(groupPosition).position = groupPosition;
						mMap.put("bean", Data.get(groupPosition));

						mMap.put("handler", percentageHandler);
						message.obj = mMap;

						DownloadActivity.myhandler.sendMessage(message);
					} else {
						((SearchMusicActivity) mContext).getMainHandler()
								.sendEmptyMessage(
										RaldaVik.DOWNLOADACTIVITY);
					}
				}

			});
		}

		// Tapping the percentage asks the activity for the download screen; like the download
		// button, this casts mContext to SearchMusicActivity.
		sholder.percentage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((SearchMusicActivity) mContext).getMainHandler()
						.sendEmptyMessage(RaldaVik.DOWNLOADACTIVITY);
			}
		});
		// Set on every bind so the captured misExpanded and groupPosition match the current row.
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
	 * Runs on the main looper so view updates happen on the UI thread whichever thread posts
	 * progress. msg.arg1 is the percent and msg.arg2 the group position; arg1 is stored for every
	 * message before the switch. For example what 1 with arg1 42 and arg2 3 stores 42 under 3 and
	 * shows "42%" on the row tagged 3; what 2, 3 and 4 show "err", "100%" and "Done", and other
	 * codes only store.
	 */
	private Handler createPercentageNotifyHandler() {
		return new Handler(mContext.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				downloadingPercentages.put(msg.arg2, msg.arg1);

				// Null when the row is off screen; the stored value is then shown by getGroupView
				// when the row is bound again.
				TextView percentage = (TextView) exlist
						.findViewWithTag(msg.arg2);
				switch (msg.what) {
				case 1:
					if (percentage != null)
						percentage
								.setText(new StringBuilder(
										String.valueOf(msg.arg1)).append("%")
										.toString());
					break;
				case 2:
					if (percentage != null)
						percentage.setText("err");
					break;
				case 3:
					if (percentage != null)
						percentage.setText("100%");
					break;
				case 4:
					if (percentage != null)
						percentage.setText("Done");
					break;
				default:
					break;
				}
			}
		};
	}

	/**
	 * Last reported percent per group position, written by the progress handler and read in
	 * getGroupView.
	 */
	HashMap<Integer, Integer> downloadingPercentages = new HashMap<Integer, Integer>();

	/**
	 * A cached download state of 0 means not yet looked up: database state 0 shows the download
	 * button and caches 2, any other state shows the percentage block and caches 1. The checks for
	 * 1 and 2 then apply the layout from the cache, so a freshly looked-up row gets the same
	 * layout twice, and a cached value outside 0 to 2 leaves whatever visibility the recycled row
	 * had.
	 */
	private void setDownloadViewState(int groupPosition,
			searchviewholder sholder, DatabaseUtil databaseUtil) {
		if (Data.get(groupPosition).getIsdownloading() == 0) {
			int state = databaseUtil.queryDownloadState(Data.get(groupPosition)
					.getSong_location());
			if (state == 0) {
				sholder.musicdownload_layout.setVisibility(View.VISIBLE);
				sholder.percentage_layout.setVisibility(View.GONE);
				Data.get(groupPosition).setIsdownloading(2);
			} else {
				sholder.musicdownload_layout.setVisibility(View.GONE);
				sholder.percentage_layout.setVisibility(View.VISIBLE);
				Data.get(groupPosition).setIsdownloading(1);
			}
		}

		if (Data.get(groupPosition).getIsdownloading() == 1) {
			sholder.musicdownload_layout.setVisibility(View.GONE);
			sholder.percentage_layout.setVisibility(View.VISIBLE);
		}

		if (Data.get(groupPosition).getIsdownloading() == 2) {
			sholder.musicdownload_layout.setVisibility(View.VISIBLE);
			sholder.percentage_layout.setVisibility(View.GONE);
		}
	}

	/**
	 * Holds the group row's child views, found once at inflation and reused through the view's
	 * tag.
	 */
	class searchviewholder {
		TextView musicname;
		TextView musicsinger;

		ImageView albumlogo;
		ImageView favorite;
		ListPlayBtn musicplay;
		ImageView musicdownload;

		LinearLayout percentage_layout;
		LinearLayout musicdownload_layout;
		TextView percentage;
	}

	/**
	 * Ids are the positions themselves, which hasStableIds reports as stable.
	 */
	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	/**
	 * Returns the song name rather than the MyMusic object; getChild does the same.
	 */
	@Override
	public Object getGroup(int groupPosition) {
		return Data.get(groupPosition).getSong_name().toString();
	}

	@Override
	public int getGroupCount() {
		return Data.size();
	}

	ExpandableListView exlist;

	/**
	 * Builds the single action row under a song; its listeners capture groupPosition to act on
	 * that song.
	 */
	@Override
	public View getChildView(final int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup viewgroup) {
		searchviewholderChild sholder;

		if (null == convertView) {
			sholder = new searchviewholderChild();
			convertView = inflater.inflate(R.layout.item_searchmusic_child,
					null);
			sholder.albumlogo = (ImageView) convertView
					.findViewById(R.id.musicimage);
			sholder.share = (ImageView) convertView.findViewById(R.id.share);
			sholder.cancel = (ImageView) convertView.findViewById(R.id.cancel);
			sholder.info = (ImageView) convertView.findViewById(R.id.info);

			convertView.setTag(sholder);
		} else {
			sholder = (searchviewholderChild) convertView.getTag();
		}

		if (Data.get(groupPosition).getIslocal() == RaldaVik.ONLINE) {
			if (Data.get(groupPosition).getAlbum_logo() != null) {

				String imgurl = Data.get(groupPosition).getAlbum_logo()
						.toString();
				ImageLoader.getInstance().displayImage(imgurl,
						sholder.albumlogo, ImageLoaderCfg.options);
			}

		} else {
			final ImageView img = sholder.albumlogo;
			new Handler() {
				@Override
				public void handleMessage(Message msg) {
					img.setImageBitmap((Bitmap) msg.obj);
				}
			};

			// For local songs with a logo, both the ImageLoader singleton and the project loader
			// are asked to fill the same ImageView.
			if (Data.get(groupPosition).getAlbum_logo() != null) {
				ImageLoader.getInstance().displayImage(
						Data.get(groupPosition).getAlbum_logo(),
						sholder.albumlogo, ImageLoaderCfg.options);

				imageLoader.setImageDrawableId(R.drawable.music_online);
				imageLoader.DisplayImage(Data.get(groupPosition)
						.getAlbum_logo(), sholder.albumlogo,
						new LoadImageState() {
							@Override
							public void loadImageStart() {
								Log.i("SearchAdapter", "loadImageStart====");
							}

							@Override
							public void loadImageError() {

							}

							@Override
							public void loadImageEnd() {
								Log.i("SearchAdapter", "loadImageEnd====");
							}
						});
			} else {
				sholder.albumlogo.setImageResource(R.drawable.music_online);
			}
		}

		// Sharing is offered only for songs that are not LOCAL; the listener passes the whole
		// MyMusic to the share dialog.
		if (Data.get(groupPosition).getIslocal() == RaldaVik.LOCAL) {
			sholder.share.setVisibility(View.GONE);
		} else {
			sholder.share.setVisibility(View.VISIBLE);
			sholder.share.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					ShowShareUtil ssu = new ShowShareUtil(mContext);
					ssu.showSearchShare(false, null, Data.get(groupPosition));
				}
			});
		}

		sholder.cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				exlist.collapseGroup(groupPosition);
			}
		});

		// Builds the info dialog from the song's fields when tapped, so it shows the data current
		// at that moment.
		sholder.info.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Music_Info_Dialog.Builder builder = new Music_Info_Dialog.Builder(
						mContext);
				builder.setDia_title_name(Data.get(groupPosition).getSong_name());
				builder.setDia_title_singer(Data.get(groupPosition)
						.getArtist_name());
				builder.setDia_name(Data.get(groupPosition).getSong_name());
				// Duration is in milliseconds and seconds are zero padded: 185000 gives "3:05".
				builder.setDia_time((Data.get(groupPosition).getDuration() / 1000 / 60)
						+ ":"
						+ String.format("%02d", Data.get(groupPosition).getDuration() / 1000 % 60));
				builder.setDia_singer(Data.get(groupPosition).getArtist_name());
				builder.setDia_album(Data.get(groupPosition).getAlbum_name());
				// Sizes are divided by 1000000 and formatted with a literal M suffix, so 3500000
				// gives "3.50M"; anything under 1000000 shows the too_small string.
				if (Data.get(groupPosition).getSize() >= 1000000) {
					DecimalFormat df = new DecimalFormat("#.00M");

					String sizeString = df.format(Data.get(groupPosition).getSize() / 1000000f);

					builder.setDia_size(sizeString);

				} else {
					builder.setDia_size(mContext.getResources().getString(
							R.string.too_small));
				}
				builder.setDia_form(Data.get(groupPosition).getType());

				// Sound type, source, frequency and the Kbps and Bits suffixes are fixed; a
				// bitrate of 128 gives "128Kbps" and "128Bits".
				builder.setDia_soundtype(mContext.getResources().getString(
						R.string.stereo));
				builder.setDia_file(Data.get(groupPosition).getDisplay_name());
				builder.setDia_resource(mContext.getResources().getString(
						R.string.online_music));
				builder.setDia_rate(Data.get(groupPosition).getBitrate()
						+ "Kbps");
				builder.setDia_bit(Data.get(groupPosition).getBitrate()
						+ "Bits");

				builder.setDia_fre("44.1KHZ");
				builder.setDia_image(Data.get(groupPosition).getAlbum_logo());

				builder.setPositiveButton(
						mContext.getResources().getString(R.string.OK),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				builder.create().show();

			}
		});

		return convertView;
	}

	/**
	 * Always 0, since getChildrenCount returns 1 for each group.
	 */
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return Data.get(groupPosition).getSong_name().toString();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Each song has exactly one child row, the action row.
		return 1;
	}

	/**
	 * Holds the child row's views, found once at inflation and reused through the view's tag.
	 */
	class searchviewholderChild {
		ImageView albumlogo;
		ImageView share;
		ImageView cancel;
		ImageView info;
		TextView percentage;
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

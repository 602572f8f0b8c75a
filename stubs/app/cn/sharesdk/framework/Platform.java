package cn.sharesdk.framework;

import android.content.Context;
import android.widget.Toast;

/** Stands in for ShareSDK's Platform: a share tells the user what was shared where. */
public abstract class Platform {
	public static final int SHARE_APPS = 7;
	public static final int SHARE_MUSIC = 5;

	private final Context context;
	/** Whether share has run since the platform was made. */
	public boolean shared;

	protected Platform(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	public String getName() {
		return getClass().getSimpleName();
	}

	/**
	 * Only shows a toast here, unlike ShareSDK, which sends the content to the platform.
	 */
	public void share(ShareParams sp) {
		shared = true;
		Toast.makeText(context, "Shared " + (sp.title != null ? sp.title : sp.text) + " to " + getName(),
				Toast.LENGTH_SHORT).show();
	}

	/** What is shared. */
	public static class ShareParams {
		public String title;
		public String text;
		public int shareType;
		public String musicUrl;
		public String url;
		public String imagePath;
		public String imageUrl;
		public String filePath;

		public void setShareType(int shareType) {
			this.shareType = shareType;
		}

		public void setMusicUrl(String musicUrl) {
			this.musicUrl = musicUrl;
		}

		public void setText(String text) {
			this.text = text;
		}
	}
}

package com.raldavik.cache;

import android.content.Context;
import android.widget.ImageView;

import com.raldavik.loadmusicimage.LoadImageState;
import com.raldavik.loadmusicimage.MyImageLoader;

/**
 * The download pages' cover loader: MyImageLoader with no load-state callbacks.
 */
public class ImageLoader extends MyImageLoader {
	/**
	 * One shared instance whose callbacks do nothing, so no load state is reported to anyone.
	 */
	private static final LoadImageState NO_STATE = new LoadImageState() {
		public void loadImageStart() {
		}

		public void loadImageEnd() {
		}

		public void loadImageError() {
		}
	};

	public ImageLoader(Context context) {
		super(context);
	}

	/** The callers always pass false for the flag; every image is loaded the same way. */
	public void DisplayImage(String url, ImageView imageView, boolean flag) {
		// The flag is dropped here. The parent's state-callback form does the loading.
		DisplayImage(url, imageView, NO_STATE);
	}
}

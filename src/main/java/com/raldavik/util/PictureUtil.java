package com.raldavik.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class PictureUtil {

	/** Decodes a drawable, sampled down by powers of two while it stays at least width by height. */
	public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// With inJustDecodeBounds set, only outWidth and outHeight are read and no pixels are
		// kept.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resId, options);
		int sample = 1;
		// A 1000 by 800 picture asked for at 200 by 200 gets sample 4 (250 by 200); sample 8 would
		// give only 125 by 100.
		while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
			sample *= 2;
		}
		options.inSampleSize = sample;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(res, resId, options);
	}
}

package com.raldavik.util;

import android.graphics.Bitmap;

/**
 * Box blur: each pixel becomes the mean of the (2 * radius + 1) pixels around it, along the
 * rows and then along the columns.
 */
public class FastBlur {

	public static Bitmap doBlur(Bitmap sentBitmap, int radius, boolean canReuseInBitmap) {
		// setPixels needs a mutable bitmap, so an immutable input, or one the caller will not give
		// up, is blurred in a mutable ARGB_8888 copy.
		Bitmap bitmap = canReuseInBitmap && sentBitmap.isMutable() ? sentBitmap
				: sentBitmap.copy(Bitmap.Config.ARGB_8888, true);
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		if (radius < 1 || w == 0 || h == 0) {
			return bitmap;
		}
		int[] pix = new int[w * h];
		int[] tmp = new int[w * h];
		bitmap.getPixels(pix, 0, w, 0, 0, w, h);
		blurRows(pix, tmp, w, h, radius);
		// The first pass wrote its rows transposed, so blurring tmp's rows with w and h swapped
		// blurs the columns and transposes back into pix's layout.
		blurRows(tmp, pix, h, w, radius);
		bitmap.setPixels(pix, 0, w, 0, 0, w, h);
		return bitmap;
	}

	/** Blurs each row of src (w by h) and writes the result transposed into dst (h by w). */
	private static void blurRows(int[] src, int[] dst, int w, int h, int r) {
		int n = 2 * r + 1;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int a = 0, red = 0, g = 0, b = 0;
				for (int k = -r; k <= r; k++) {
					// Neighbours past an edge repeat the edge pixel: with r = 2, x = 0 reads
					// columns 0, 0, 0, 1, 2.
					int p = src[y * w + Math.min(w - 1, Math.max(0, x + k))];
					// The unsigned shift keeps alpha in 0 to 255 instead of sign-extending it.
					a += p >>> 24;
					red += (p >> 16) & 0xff;
					g += (p >> 8) & 0xff;
					b += p & 0xff;
				}
				// Integer division rounds each channel's mean down.
				dst[x * h + y] = (a / n) << 24 | (red / n) << 16 | (g / n) << 8 | b / n;
			}
		}
	}
}

/*
 * Loads images into ImageViews, keeping decoded bitmaps in a memory cache and fetched bytes in a
 * file cache. A request missing from memory is pushed onto a shared stack that one background
 * thread drains newest first. The thread loads each image from the file cache, a local path or
 * HTTP, then posts the result to the UI thread. Each view remembers only its latest URL, so a
 * finished load is shown only if the view still wants it. Decoded images are scaled to w by h,
 * redrawn, and rotated by r degrees.
 */
package com.raldavik.loadmusicimage;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.widget.ImageView;

import com.raldavik.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.Stack;
import java.util.WeakHashMap;

public class MyImageLoader {
	public MyMemoryCache memoryCache = new MyMemoryCache();
	private int w = 90;
	private int h = 90;
	/**
	 * Weak keys let views be collected. The value is the last URL requested for that view and
	 * decides whether a finished load is still shown.
	 */
	private Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private int stub_id = R.drawable.music_online;
	/**
	 * Rotation in degrees applied to every decode; 0 leaves the image unrotated.
	 */
	private float r = 0;
	MyFileCache fileCache;
	PhotosQueue photosQueue = new PhotosQueue();
	PhotosLoader photoLoaderThread = new PhotosLoader();
	Context context;

	public MyImageLoader(Context context) {
		photoLoaderThread.setPriority(Thread.NORM_PRIORITY - 1);
		this.context = context;
		fileCache = new MyFileCache(context);
	}

	/**
	 * Sets the image directly, so it runs on the UI thread. loadState is called at once on a
	 * memory hit, or later from BitmapDisplayer.
	 */
	public void DisplayImage(String url, ImageView imageView, LoadImageState loadState) {
		imageViews.put(imageView, url);
		// 试图在内存中查找文件
		Bitmap bitmap = memoryCache.get(url);

		// Target size follows the view's measured width, so later decodes are square. A view not
		// yet measured gives 0 and keeps the size set before.
		if (imageView.getMeasuredWidth() > 0)
			setDefaultSize(imageView.getMeasuredWidth());

		// 当文件存在于缓存时显示缓存图片，否则先显示默认图片
		if (bitmap != null) {
			// 通知加载状态回调
			loadState.loadImageStart();
			imageView.setImageBitmap(bitmap);
			loadState.loadImageEnd();
		} else {
			// 当内存中没有时则进行队列形式的缓存文件
			queuePhoto(url, imageView, loadState);
			imageView.setImageResource(stub_id);
		}
	}

	private void queuePhoto(String url, ImageView imageView, LoadImageState loadState) {
		// Dropping older queued requests for this view leaves one pending load, for its newest
		// URL.
		photosQueue.Clean(imageView);
		PhotoToLoad p = new PhotoToLoad(url, imageView, loadState);

		// Pushing and notifying under the stack's lock wakes the loader if it is waiting on an
		// empty stack.
		synchronized (photosQueue.photosToLoad) {
			photosQueue.photosToLoad.push(p);
			photosQueue.photosToLoad.notifyAll();
		}

		// The loader starts with the first queued request. Once stopThread has ended it, its state
		// is no longer NEW, so it is not started again.
		if (photoLoaderThread.getState() == Thread.State.NEW)
			photoLoaderThread.start();
	}

	/**
	 * Scales, redraws and rotates like decodeFile, but reads an already open stream. It returns
	 * null on null input or on any decoding failure.
	 */
	private Bitmap decodeInStream(InputStream in) {
		if (in == null) {
			return null;
		} else {
			try {
				// 压缩
				Bitmap bmp = zoomBitmap(BitmapFactory.decodeStream(in), w, h);
				if (bmp == null) {
					return null;
				} else {
					int w = bmp.getWidth();
					int h = bmp.getHeight();
					Matrix matrix = new Matrix();

					matrix.preRotate(r, w / 2.0F, h / 2.0F);
					return Bitmap.createBitmap(bmp, 0, 0, w, h, matrix, true);
				}
			} catch (Exception ex) {
				return null;
			}
		}
	}

	/**
	 * Runs on the loader thread and tries the URL's cache file first. A URL starting with "/" is
	 * then read as a local file, opened once to confirm it can be read. Anything else is fetched
	 * over HTTP with 30-second connect and read timeouts. Any exception returns null, which
	 * BitmapDisplayer shows as the stub image with loadImageError.
	 */
	private Bitmap getBitmap(String url) {
		if (fileCache == null) {
			return null;
		} else {

			File f = fileCache.getFile(url);

			Bitmap b = decodeFile(f);

			if (b != null)
				return b;

			if (url == null) {
				return null;
			} else {
				try {
					if (url.substring(0, 1).equals("/")) {
						File file = new File(url);
						new FileInputStream(url).close();
						return decodeFile(file);
					} else {
						URL imageUrl = new URL(url);

						HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
						conn.setConnectTimeout(30000);
						conn.setReadTimeout(30000);
						conn.getContentLength();
						InputStream is = conn.getInputStream();

						OutputStream os = new FileOutputStream(f);

						try {
							MyUtils.CopyStream(is, os);
						} finally {
							os.close();
							is.close();
						}
						// The whole image is copied to the cache file first and decoded from there.
						return decodeFile(f);
					}
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}

		}
	}

	public void setRotate(float m_r) {
		r = m_r;
	}

	/**
	 * Decodes at full size with inSampleSize 1, and zoomBitmap scales the result. That is then
	 * rotated by r about its center with filtering, and the unrotated copy is recycled. An
	 * OutOfMemoryError or IOException, including a missing file, gives null.
	 */
	private Bitmap decodeFile(File f) {
		try {
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inSampleSize = 1;
			o.inJustDecodeBounds = false;
			if (f == null) {
				Log.v("lyr", "cccc");
				return null;
			} else {
				FileInputStream stream2 = new FileInputStream(f);
				if (f == null || stream2 == null) {
					Log.v("lyr", "cccc");
					return null;
				}
				Bitmap bmp = null;
				try {
					bmp = zoomBitmap(BitmapFactory.decodeStream(stream2, null, o), w, h);
					if (bmp == null) {
						return null;
					} else {
						int w = bmp.getWidth();
						int h = bmp.getHeight();
						Matrix matrix = new Matrix();
						// With r at 0 the bitmap keeps its size; with 90 a 90 by 60 bitmap comes
						// back 60 by 90.
						matrix.preRotate(r, w / 2.0F, h / 2.0F);
						Bitmap bitmap = Bitmap.createBitmap(bmp, 0, 0, w, h, matrix, true);
						bmp.recycle();
						return bitmap;
					}
				} catch (java.lang.OutOfMemoryError e) {
					bmp = null;
				} finally {
					stream2.close();
				}
				return bmp;
			}
		} catch (IOException e) {
		}
		return null;
	}

	/**
	 * The interrupt either wakes the loader from wait or is seen by Thread.interrupted after the
	 * current item, and run ends either way.
	 */
	public void stopThread() {
		photoLoaderThread.interrupt();
	}

	/**
	 * Each axis is scaled on its own, so the aspect ratio is not kept. A 200 by 100 image sized to
	 * 90 by 90 uses factors 0.45 and 0.9. Running out of memory gives null.
	 */
	private Bitmap zoomBitmap(Bitmap bitmap, int w, int h) {
		if (bitmap == null) {
			Log.v("lyr", "zoomBitmap bitmap is null!");
			return null;
		} else {
			try {
				int width = bitmap.getWidth();
				int height = bitmap.getHeight();
				Matrix matrix = new Matrix();
				float scaleWidht = (float) w / width;
				float scaleHeight = (float) h / height;
				matrix.postScale(scaleWidht, scaleHeight);
				Bitmap newbmp = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
				return getRoundedCornerBitmap(newbmp);
			} catch (java.lang.OutOfMemoryError e) {
			}
		}
		return null;
	}

	/**
	 * 按圆角方式重绘图片（圆角弧度为0）
	 * 
	 * @param bitmap
	 *            需要修改的图片
	 * @return 重绘后的图片
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final int color = 0xff424242;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);
		final float roundPx = 0;

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		// With roundPx 0 the rectangle covers the whole bitmap, so SRC_IN keeps every source
		// pixel. The result is an ARGB_8888 copy of the same size.
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return output;
	}

	/**
	 * Sets the target size for later decodes. DisplayImage replaces both values with the view's
	 * measured width once the view is measured.
	 */
	public void setImageSize(int width, int height) {
		w = width;
		h = height;
	}

	public void setImageDrawableId(int drawableId) {
		stub_id = drawableId;
	}

	private class PhotoToLoad {
		public String url;
		public ImageView imageView;
		public LoadImageState loadState;

		public PhotoToLoad(String u, ImageView i, LoadImageState m_loadState) {
			url = u;
			imageView = i;
			loadState = m_loadState;
		}
	}

	class PhotosQueue {
		private Stack<PhotoToLoad> photosToLoad = new Stack<PhotoToLoad>();

		public void Clean(ImageView image) {
			// j advances only when nothing is removed, because a removal shifts the next element
			// down to index j.
			for (int j = 0; j < photosToLoad.size();) {
				try {
					if (photosToLoad.get(j).imageView == image)
						photosToLoad.remove(j);
					else
						++j;
				} catch (Exception e) {

				}
			}
		}
	}

	private void setDefaultSize(int px) {
		w = px;
		h = px;
	}

	class PhotosLoader extends Thread {
		public void run() {
			try {
				// Waits on the stack's lock while the stack is empty. The pop takes the lock again
				// because DisplayImage may push at the same time.
				while (true) {
					synchronized (photosQueue.photosToLoad) {
						if (photosQueue.photosToLoad.size() == 0)
							photosQueue.photosToLoad.wait();
					}
					if (photosQueue.photosToLoad.size() != 0) {
						PhotoToLoad photoToLoad;
						synchronized (photosQueue.photosToLoad) {
							photoToLoad = photosQueue.photosToLoad.pop();
						}
						Bitmap bmp = getBitmap(photoToLoad.url);
						// The result is cached even when it is null.
						memoryCache.put(photoToLoad.url, bmp);
						String tag = imageViews.get(photoToLoad.imageView);
						// The image is shown only if this URL is still the view's latest request,
						// so a reused view does not show an older image. The view's context must
						// be an Activity to reach its UI thread.
						if (tag != null && tag.equals(photoToLoad.url)) {
							BitmapDisplayer bd = new BitmapDisplayer(bmp, photoToLoad.imageView, photoToLoad.loadState);
							Activity a = (Activity) photoToLoad.imageView.getContext();
							a.runOnUiThread(bd);
						}
					}
					if (Thread.interrupted())
						break;
				}
			} catch (InterruptedException e) {
				Log.v("lyr", "InterruptedException:" + e.getMessage());
			}
		}
	}

	class BitmapDisplayer implements Runnable {
		Bitmap bitmap;
		ImageView imageView;
		LoadImageState loadState;

		public BitmapDisplayer(Bitmap b, ImageView i, LoadImageState l) {
			bitmap = b;
			imageView = i;
			loadState = l;
		}

		public void run() {

			// loadImageStart fires before either outcome. A null bitmap falls back to the current
			// stub drawable and reports loadImageError.
			loadState.loadImageStart();
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
				loadState.loadImageEnd();
			} else {
				imageView.setImageResource(stub_id);
				loadState.loadImageError();
			}

		}
	}
}

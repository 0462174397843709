/*
 * Loads images from URLs into ImageViews. DisplayImage records the URL each view last asked for,
 * shows a cached bitmap at once, or clears the view and lets one of three worker threads download
 * and decode the image. The result is cached and posted to the main thread, where it is set only
 * if the view still wants that URL. In a list this keeps a recycled row from showing an older
 * request's image.
 */
package com.calravio.pickitcommon.common.lazylist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows images from URLs in ImageViews: fetched and decoded on worker threads, kept in a memory
 * cache. A view shows the image of the last URL asked for it.
 */
public class ImageLoader {
	/** When true, images are subsampled to about REQUIRED_SIZE pixels on their shorter side. */
	public boolean doImageResize = true;
	static final int REQUIRED_SIZE = 200;

	/**
	 * Sized in bytes, since sizeOf counts each bitmap's bytes: an eighth of the heap limit, e.g.
	 * 32 MB of a 256 MB heap; the least recently used bitmaps are dropped first.
	 */
	final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};
	/**
	 * Weak keys let views that are gone drop out of the map; it is read from the main thread and
	 * written by callers of DisplayImage.
	 */
	final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	final ExecutorService executor = Executors.newFixedThreadPool(3);
	final Handler handler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
	}

	public void DisplayImage(final String url, final ImageView imageView) {
		imageViews.put(imageView, url);
		Bitmap cached = memoryCache.get(url);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		// Clears what a recycled view showed before, so the old picture is not seen while the new
		// one loads.
		imageView.setImageDrawable(null);
		executor.execute(new Runnable() {
			public void run() {
				final Bitmap bitmap = getBitmap(url);
				// Failed loads are not cached, so the next request for the URL tries again.
				if (bitmap != null)
					memoryCache.put(url, bitmap);
				handler.post(new Runnable() {
					public void run() {
						// A view asked for another URL in the meantime keeps that one; a null
						// bitmap from a failed load clears the view.
						if (url.equals(imageViews.get(imageView)))
							imageView.setImageBitmap(bitmap);
					}
				});
			}
		});
	}

	/**
	 * Null when the URL cannot be read or holds no image.
	 */
	Bitmap getBitmap(String url) {
		try {
			URLConnection conn = new URL(url).openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			InputStream is = conn.getInputStream();
			try {
				byte[] buffer = new byte[8192];
				// Reads until read returns no more bytes; the whole body is kept in memory so it
				// can be decoded twice.
				for (int n; (n = is.read(buffer)) > 0;)
					bytes.write(buffer, 0, n);
			} finally {
				is.close();
			}
			byte[] data = bytes.toByteArray();
			BitmapFactory.Options o = new BitmapFactory.Options();
			if (doImageResize) {
				o.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(data, 0, data.length, o);
				o.inJustDecodeBounds = false;
				o.inSampleSize = 1;
				// Doubles the sample size while the shorter side, divided by the next size, stays
				// at least REQUIRED_SIZE. For 1000x800: 800/2=400 gives 2, 800/4=200 gives 4,
				// 800/8=100 stops, so 4 and a 250x200 bitmap.
				while (Math.min(o.outWidth, o.outHeight) / (o.inSampleSize * 2) >= REQUIRED_SIZE)
					o.inSampleSize *= 2;
			}
			return BitmapFactory.decodeByteArray(data, 0, data.length, o);
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}
}

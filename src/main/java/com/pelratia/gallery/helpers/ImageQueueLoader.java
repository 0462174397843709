/*
 * Loads gallery thumbnails on one background thread. The thread takes holders from a shared queue,
 * finds or builds a GalleryItem in a shared LruCache, and posts the bitmap to the holder's view on
 * the UI thread. The thread is created in the constructor but runs only after start(); pause()
 * makes it sleep, and stop() ends the loop and joins it. Video items pass their path to
 * getVideoFrame through the static videoPath and isVideo fields, which every instance shares.
 * getPreview is a separate helper that decodes a content URI at a reduced size.
 */
package com.pelratia.gallery.helpers;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.pelratia.gallery.R;
import com.pelratia.gallery.data.BitmapViewHolder;
import com.pelratia.gallery.data.GalleryItem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Queue;

import wseemann.media.FFmpegMediaMetadataRetriever;

@SuppressLint("NewApi")
@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
public class ImageQueueLoader {
	private volatile boolean threadActive = false;
	private Thread workerThread = null;
	/**
	 * Upper bound on the queue length, replaced by updateQueueCount; entries beyond it are dropped
	 * before loading.
	 */
	private int maxLoadCount = 100;
	int currentStartPosition;
	int currentEndPosition;
	volatile boolean paused = false;
	static  boolean isVideo;
	static String videoPath;
	/**
	 * quality keeps the last value given to setQuality; thumbnailKind is the MediaStore kind used
	 * for image thumbnails.
	 */
	int quality = MediaStore.Images.Thumbnails.MINI_KIND;
	int thumbnailKind = MediaStore.Images.Thumbnails.MINI_KIND;
	static  MediaMetadataRetriever retriever;
	static Bitmap frame;
	public ImageQueueLoader(final Activity activity, final LruCache<Long, GalleryItem> memoryCache, final Queue<BitmapViewHolder> loadQueue) {
		// Each pass loads at most one holder; Exceptions and Errors are caught and ignored, so the
		// loop keeps going until threadActive is cleared.
		workerThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (threadActive) {
					try {
						if (!paused) {
							BitmapViewHolder holder;
							// Drop stale entries until the queue fits the visible window
							do {
								// With maxLoadCount 20 and 25 queued, this polls five times,
								// leaving 20, and loads only the fifth holder taken; the four
								// before it are never loaded. When the queue is empty, poll
								// returns null and the loop goes round again at once.
								holder = loadQueue.poll();
							} while (loadQueue.size() > maxLoadCount);
							if (holder != null) {
								loadBitmap(activity, holder, memoryCache);
							}
						} else {
							// While paused, the thread checks again every 100 ms.
							Thread.sleep(100);
						}
					}catch (Exception e){
					}catch (Error e){

					}
				}
			}
		});
	}

	public void setQuality(int imageQuality){
		quality = imageQuality;
		// Zero selects MICRO_KIND; any other value selects MINI_KIND.
		thumbnailKind = MediaStore.Images.Thumbnails.MINI_KIND;

		if (quality == 0) {
			thumbnailKind = MediaStore.Images.Thumbnails.MICRO_KIND;
		}
	}

	public int getQuality(){
		return quality;
	}

	public Bitmap getPreview(final Context context, final Uri uri, final int size) {
		InputStream in;
		in = null;
		try {
			in=context.getContentResolver().openInputStream(uri);
		} catch (FileNotFoundException e) {
		}
		Bitmap bitmap ;
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the dimensions; outWidth and outHeight stay -1 when the stream
		// cannot be decoded, and null is then returned.
		options.inJustDecodeBounds = true;
		Rect r = new Rect();
		BitmapFactory.decodeStream(in, r, options);
		if (options.outWidth != -1 && options.outHeight != -1) {
			try {
				in.close();
				// The bounds pass consumed the stream, so it is reopened for the real decode.
				in=context.getContentResolver().openInputStream(uri);
			} catch (Exception e) {
			}

			int scale = 1;
			BitmapFactory.Options op = new BitmapFactory.Options();

			if (options.outHeight > size || options.outWidth > size) {
				// inSampleSize becomes the power of two nearest the shrink ratio. Size 300 with a
				// largest side of 1000 gives log(0.3)/log(0.5) ≈ 1.74, rounded to 2, so scale 4
				// and a 250-pixel result. Size 200 with a side of 1600 gives exactly 3, so scale
				// 8. Images already within size keep scale 1.
				scale = (int) Math.pow(2, (int) Math.round(Math.log(size / (double) Math.max(options.outHeight, options.outWidth)) / Math.log(0.5)));
			}

			op.inSampleSize = scale;
			op.inScaled = true;
			bitmap = BitmapFactory.decodeStream(in, new Rect(), op);
		} else {
			bitmap = null;
		}
		// Closes the stream read last: the reopened one, or the first one when its bounds failed.
		try {
			in.close();
		} catch (Exception e) {
		}
		
		return bitmap;
	}
	void loadBitmap(final Activity activity, final BitmapViewHolder holder, final LruCache<Long, GalleryItem> memoryCache) throws InterruptedException {
		GalleryItem item = null;
		final int position = holder.position;
		try {
			long id = holder.id;
			// The cache is locked around each get and put, so other code locking the same object
			// does not interleave with them.
			synchronized (memoryCache) {
				item = memoryCache.get(id);
			}
			if (item == null) {
				item = new GalleryItem();
				try {
					// A video's file name is in the video table, under the same id as its thumbnail.
					Uri basePath = holder.isVideo ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
					Uri filePath = Uri.withAppendedPath(basePath, String.valueOf(id));
					// These static fields are overwritten for every uncached item and read by
					// getVideoFrame.
					videoPath = holder.videoPath ;
					isVideo = holder.isVideo;
					if (!isVideo) {
						item.bitmap = MediaStore.Images.Thumbnails.getThumbnail(activity.getContentResolver(), id, thumbnailKind, null);
					} else {
						if (isVideo) {
							if (videoPath != null) {
								// A video with a path gets a frame through getVideoFrame; one
								// without falls back to the MICRO_KIND video thumbnail.
								item.bitmap = getVideoFrame(id);
							} else {
								item.bitmap = MediaStore.Video.Thumbnails.getThumbnail(activity.getContentResolver(), id, MediaStore.Images.Thumbnails.MICRO_KIND, null);
								Log.i("Bitmap is ::",":"+item.bitmap);
							}
						}
					}

					// The file name is resolved only when a bitmap was found; the item is cached
					// either way, so a failed load is not retried while it stays in the cache.
					if (item.bitmap != null) {
						item.filename = Common.getRealPathFromURI(activity.getContentResolver(), filePath);
						Log.i("file name",":"+item.filename);
					}
					synchronized (memoryCache) {
						memoryCache.put(id, item);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} catch (Error e) {
					e.printStackTrace();
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}catch (Error ere){
			ere.printStackTrace();
		}

		final GalleryItem finalItem = item;
		// Set before the post and cleared by the UI runnable even when it throws; the wait at the
		// end relies on that.
		finalItem.loading = true;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					if (holder.imageView != null) {
						// Read from the view's tag, which holds the holder most recently bound to
						// that view.
						int currentPosition = ((BitmapViewHolder) holder.imageView.getTag()).position;
						// Only apply if the view has not been recycled for another position
						if (currentPosition == position) {
							if (finalItem.bitmap != null) {
								holder.imageView.setImageBitmap(finalItem.bitmap);
							} else {
								// With no bitmap, the placeholder drawable is shown and the
								// rotation is reset to 0.
								finalItem.rotation = 0;
								holder.imageView.setImageResource(R.drawable.image_item_unavailable);
							}							
							Animation fadeInAnimation = AnimationUtils.loadAnimation(activity, R.anim.fade_in);
							holder.imageView.startAnimation(fadeInAnimation);
						}
					}
				} catch (Exception ex) {
				}
				finalItem.loading = false;
			}
		});

		// Wait until the UI thread has applied the bitmap
		while (finalItem.loading && threadActive) {
			// Spins with sleep(0); the wait also ends when stop() clears threadActive.
			Thread.sleep(0);
		}
	}

	public void pause() {
		paused = true;
	}

	public void resume() {
		paused = false;
	}

	public void start() {
		// threadActive is set before the thread starts, or its loop would exit at once; a Thread
		// can be started only once, so start after stop throws IllegalThreadStateException.
		if (workerThread != null) {
			threadActive = true;
			workerThread.start();
		}
	}

	public void stop() {
		// Clearing threadActive ends both the main loop and the wait in loadBitmap; join then
		// blocks the caller until the thread exits.
		if (threadActive && workerThread != null) {
			threadActive = false;
			try {
				workerThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public void updateQueueCount(int startFrom, int count) {
		currentStartPosition = startFrom;
		// For example, startFrom 40 and count 20 give an end of 60 and a queue limit of 20.
		currentEndPosition = currentStartPosition + count;
		maxLoadCount = count;
	}
	
	@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1) public static Bitmap getVideoFrame(long id) {
		// The platform retriever is opened on videoPath outside the try, so a failure there
		// propagates to loadBitmap; it is released in finally. The frame comes from
		// FFmpegMediaMetadataRetriever with the item id as the time argument, and null is returned
		// when that call throws.
		retriever = new MediaMetadataRetriever();
		retriever.setDataSource(videoPath);

		FFmpegMediaMetadataRetriever fmmr = new FFmpegMediaMetadataRetriever();
		File videoFile = new File(videoPath);
		Uri uri = Uri.parse(videoFile.toString());
		fmmr.setDataSource("" + uri);

		try {
		    
		frame = fmmr.getFrameAtTime(id, 3);
		
		return frame;
		} catch (IllegalArgumentException e) {
			
			e.printStackTrace();
		} catch (RuntimeException e) {
			
			e.printStackTrace();
		} finally {
		    try {
		        retriever.release();
		    } catch (Exception e) {
		    	
		    }
		}
		
		return null;
		}
}

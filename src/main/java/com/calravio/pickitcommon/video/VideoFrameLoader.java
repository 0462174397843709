/*
 * Decodes video frames on one background thread, for requests taken from a shared queue. A
 * request's id is a frame time, and the thread looks it up in a shared LRU cache. On a miss it
 * decodes the frame with the retriever and caches the result. It then posts the bitmap to the
 * requesting view on the UI thread with a fade-in and the current rotation. The thread works only
 * between start and stop, and pause only skips work.
 */
package com.calravio.pickitcommon.video;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.pelratia.gallery.data.BitmapViewHolder;
import com.calravio.pickit.common.Utils;
import com.calravio.pickitcommon.R;

import java.util.Queue;

import wseemann.media.FFmpegMediaMetadataRetriever;

class VideoFrameLoader {

	private Thread workerThread;
	private boolean threadActive = false;
	boolean paused = false;
	/**
	 * After each poll, at most this many requests stay queued; older ones beyond that are dropped
	 * without being handled.
	 */
	private int maxLoadCount = 8;
	int rotation = 0;
	FFmpegMediaMetadataRetriever retriever;

	public VideoFrameLoader(final Activity activity, final LruCache<Long, VideoFrameItem> memoryCache,final Queue<BitmapViewHolder> loadQueue,final FFmpegMediaMetadataRetriever retriever) {
							
		workerThread = new Thread(new Runnable() {

            public void run() {
                while (threadActive) {
                    try {
                        if (!paused) {
                        	
                            // skip stale requests beyond the load limit
                            BitmapViewHolder request = loadQueue.poll();
                            // For example, with 12 queued the first poll leaves 11, and three more
                            // polls leave 8. The fourth request taken is handled and the three
                            // before it are dropped.
                            while (loadQueue.size() > maxLoadCount) {
                                request = loadQueue.poll();
                            }

                            if (request != null) {
                                final long frameTime = request.id;
                                VideoFrameItem item;
                            	synchronized (memoryCache) {
                                    item = memoryCache.get(frameTime);
                                }
                                
                                Bitmap bmp;
                                if (item == null) {
                                	item = new VideoFrameItem();
                                	item.position= frameTime;
                                	// Only a miss decodes, on this worker thread. A hit reuses the
                                	// stored bitmap, and the put below refreshes its place in the
                                	// LRU order.
                                	bmp = retriever.getFrameAtTime(request.id);
                                } else {
                                	bmp = item.bitmap;
                                }
								item.bitmap= bmp;
								synchronized (memoryCache) {
                                    memoryCache.put(frameTime, item);
                                }

                                final Bitmap finalBitmap = item.bitmap;


                                final BitmapViewHolder holder = request;
                                // View changes must run on the UI thread. rotation is read when
                                // this runs, not when it is posted.
                                activity.runOnUiThread(new Runnable() {

                                    public void run() {
                                        try {
                                            if (holder.imageView != null) {
                                                BitmapViewHolder tagHolder = (BitmapViewHolder) holder.imageView.getTag();

                                                int position = tagHolder.position;
                                                holder.imageView.setImageBitmap(finalBitmap);


                                                Animation fadeInAnimation = AnimationUtils.loadAnimation(activity, R.anim.fade_in);
                                                holder.imageView.startAnimation(fadeInAnimation);
                                                Utils.setViewRotation(holder.imageView, rotation);

                                            }
                                        } catch (Exception ex) {
                                        }
                                    }
                                });
                            }
                        } else {
                            Thread.sleep(100);
                        }

                        // The sleeps keep the loop from spinning on an empty queue. Any exception
                        // or error in an iteration is swallowed and the loop continues.
                        Thread.sleep(15);
                    } catch (Exception ex) {
                    } catch (Error err) {
                    }
                }
            }
        });

	}

	public void pause() {
		paused = true;
	}

	public void resume() {
		paused = false;
	}
	    
	public void start() {
		if (workerThread != null) {
			threadActive = true;
			// A Thread can be started only once, so calling start again after stop throws
			// IllegalThreadStateException.
			workerThread.start();
		}
	}

	public void stop() {
		if (threadActive && workerThread != null) {
			threadActive = false;
			try {
				// join returns only after the loop sees threadActive false, which can take one
				// decode plus the sleeps.
				workerThread.join();
			} catch (InterruptedException ie) {
				ie.printStackTrace();
			}
		}
	}

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }
}

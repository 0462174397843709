/*
 * Pairs a frame time, used as the cache key, with its decoded bitmap.
 */
package com.calravio.pickitcommon.video;

import android.graphics.Bitmap;

public class VideoFrameItem {
	public long position;
	public Bitmap bitmap;
}

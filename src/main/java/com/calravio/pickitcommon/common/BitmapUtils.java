package com.calravio.pickitcommon.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * Small bitmap operations shared by the screens.
 */
public class BitmapUtils {
	/** RESIZE_FIT keeps the shape inside the size asked for; RESIZE_EXACT stretches to it. */
	public enum RequestSizeOptions {
		RESIZE_FIT, RESIZE_EXACT
	}

	/**
	 * A mutable bitmap with the same pixels. An immutable one is copied and recycled.
	 */
	public static Bitmap convertToMutable(Context context, Bitmap bitmap) {
		if (bitmap.isMutable())
			return bitmap;
		// The original is recycled, so callers must use only the returned bitmap afterwards.
		Bitmap mutable = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		bitmap.recycle();
		return mutable;
	}

	/**
	 * The bitmap turned clockwise by degrees.
	 */
	public static Bitmap rotateImage(Bitmap bitmap, int degrees) {
		Matrix m = new Matrix();
		m.setRotate(degrees);
		// Filtering smooths the turned pixels; at 90 or 270 degrees width and height swap.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
	}

	public static Bitmap getResizedImage(Bitmap bitmap, int width, int height, RequestSizeOptions options) {
		if (options == RequestSizeOptions.RESIZE_FIT) {
			// Example: 400x300 into 200x200 gives scale 0.5 and 200x150. Each side is at least 1.
			// RESIZE_EXACT uses width and height unchanged.
			float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
			width = Math.max(1, Math.round(bitmap.getWidth() * scale));
			height = Math.max(1, Math.round(bitmap.getHeight() * scale));
		}
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}
}

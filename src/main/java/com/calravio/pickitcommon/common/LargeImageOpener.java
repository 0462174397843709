package com.calravio.pickitcommon.common;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;

import com.calravio.pickit.common.Utils;

/**
 * Opens images too large to decode whole: subsampled while decoding, then scaled to the size asked
 * for and turned the right way up by their EXIF orientation.
 */
public class LargeImageOpener {
	Context context;

	public LargeImageOpener(Context context) {
		this.context = context;
	}

	/**
	 * The image fitted inside a square of the screen's longer side.
	 */
	public Bitmap openImage(Uri uri) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		int size = Math.max(dm.widthPixels, dm.heightPixels);
		return getScaledAndRotatedBitmap(context, uri, size, size, true);
	}

	/**
	 * The image turned by its EXIF orientation and scaled, keeping its shape, so that it covers the
	 * width x height box (one side equal, the other at least as long), or with fitInside so that it
	 * fits inside the box (one side equal, the other at most as long). Null when it cannot be decoded.
	 */
	public static Bitmap getScaledAndRotatedBitmap(Context c, Uri uri, int width, int height, boolean fitInside) {
		String path = getRealPathFromURI(c, uri);
		int orientation = Utils.getOrientation(path);
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		// Reads only the stored size; no pixels are decoded yet.
		BitmapFactory.decodeFile(path, o);
		if (o.outWidth <= 0 || o.outHeight <= 0)
			return null;
		// Orientations 5 to 8 swap the sides.
		boolean turned = orientation >= ExifInterface.ORIENTATION_TRANSPOSE;
		int w = turned ? o.outHeight : o.outWidth;
		int h = turned ? o.outWidth : o.outHeight;
		// Example: a 4000x3000 file with orientation 6 is 3000x4000 upright; into 1080x1080 with
		// fitInside, scale is 0.27 and the output 810x1080.
		float scale = fitInside ? Math.min((float) width / w, (float) height / h) : Math.max((float) width / w, (float) height / h);
		// Rounding is clamped to the box: never past it when fitting, never short of it when
		// covering, and never below 1.
		int outWidth = Math.max(1, fitInside ? Math.min(width, Math.round(w * scale)) : Math.max(width, Math.round(w * scale)));
		int outHeight = Math.max(1, fitInside ? Math.min(height, Math.round(h * scale)) : Math.max(height, Math.round(h * scale)));

		o.inJustDecodeBounds = false;
		o.inSampleSize = 1;
		// Doubles the sample size only while the decoded image would still be at least the output
		// size. For scale 0.27, 2 passes (0.54) and 4 does not (1.08).
		while (scale * o.inSampleSize * 2 <= 1)
			o.inSampleSize *= 2;
		Bitmap decoded = BitmapFactory.decodeFile(path, o);
		if (decoded == null)
			return null;

		Matrix m = new Matrix();
		// Orientations 0 and 1, or any value not listed, leave the matrix as identity.
		switch (orientation) {
		case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: m.setScale(-1, 1); break;
		case ExifInterface.ORIENTATION_ROTATE_180: m.setRotate(180); break;
		case ExifInterface.ORIENTATION_FLIP_VERTICAL: m.setScale(1, -1); break;
		case ExifInterface.ORIENTATION_TRANSPOSE: m.setRotate(90); m.postScale(-1, 1); break;
		case ExifInterface.ORIENTATION_ROTATE_90: m.setRotate(90); break;
		case ExifInterface.ORIENTATION_TRANSVERSE: m.setRotate(-90); m.postScale(-1, 1); break;
		case ExifInterface.ORIENTATION_ROTATE_270: m.setRotate(-90); break;
		}
		RectF r = new RectF(0, 0, decoded.getWidth(), decoded.getHeight());
		// After turning, the bounds can lie at negative coordinates; moving them back to the
		// origin and scaling to the output makes the picture fill the result exactly.
		m.mapRect(r);
		m.postTranslate(-r.left, -r.top);
		m.postScale(outWidth / r.width(), outHeight / r.height());

		Bitmap result = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
		new Canvas(result).drawBitmap(decoded, m, new Paint(Paint.FILTER_BITMAP_FLAG));
		// The subsampled decode is no longer needed once drawn.
		decoded.recycle();
		return result;
	}

	/**
	 * The image at its full size, as stored.
	 */
	public static Bitmap getBitmap(Context context, Uri uri) {
		return BitmapFactory.decodeFile(getRealPathFromURI(context, uri));
	}

	/**
	 * The file path of a file URI or a bare path as it is; for a content URI, the media store's
	 * path of it.
	 */
	public static String getRealPathFromURI(Context context, Uri contentUri) {
		// A bare path, such as one starting with '/', has no scheme and is returned as is.
		if (contentUri.getScheme() == null)
			return contentUri.toString();
		if ("file".equals(contentUri.getScheme()))
			return contentUri.getPath();

        Cursor cursor = null;

        try {

            String[] proj = { MediaStore.Images.Media.DATA };

            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);

            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

            // Assumes the query found at least one row. An empty cursor would make getString fail.
            cursor.moveToFirst();

            return cursor.getString(column_index);

        } finally {

            if (cursor != null) {

                cursor.close();

            }

        }

    }
}

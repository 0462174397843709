package com.pelratia.gallery.helpers;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

/**
 * Settings the app sets for the gallery (printer model, selection limit) and small media helpers.
 */
public class Common {
	/** Printer model of the print-area overlays: 2 is the full-size one, others the 2-inch one. */
	public static int currentPrinterModel = 2;
	public static int MAX_MULTI_SELECT = 10;
	static final int THUMBNAIL_SIZE = 1024;

	/** File path (DATA column) of a media store content URI, or null when no row matches. */
	public static String getRealPathFromURI(ContentResolver resolver, Uri uri) {
		String path = null;
		Cursor cursor = resolver.query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				// Only the first matching row is read.
				path = cursor.getString(0);
			}
			cursor.close();
		}
		return path;
	}

	/** Decodes an image file, halved until its longer side is at most THUMBNAIL_SIZE. */
	public static Bitmap getThumbnail(String filename) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// A bounds-only decode returns no bitmap and just fills outWidth and outHeight. For an
		// unreadable file the loop does not run, and the second decode returns null.
		BitmapFactory.decodeFile(filename, options);
		options.inSampleSize = 1;
		// Example: 4000x3000 tries 1 (4000) and 2 (2000), then stops at 4 (1000), giving 1000x750.
		while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > THUMBNAIL_SIZE) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(filename, options);
	}

	public static void setViewRotation(View v, float angle) {
		v.setRotation(angle);
	}
}

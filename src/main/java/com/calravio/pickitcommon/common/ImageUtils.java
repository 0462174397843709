/*
 * Decides whether a photo file should be treated as portrait, combining its EXIF orientation tag
 * with its stored pixel size. Only the image bounds are decoded, so no full bitmap is loaded.
 */
package com.calravio.pickitcommon.common;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class ImageUtils {
    /**
     * Squares count as landscape by default.
     */
    public static boolean isPortraitImage(Context ctx, String filepath) {
        return isPortraitImage(ctx, filepath, false);
    }

    public static boolean isPortraitImage(Context ctx, String filepath, boolean portraitIfSquare) {
        boolean isPortrait = false;

        try {
            // Get exif orientation data
            ExifInterface exifObject = new ExifInterface(filepath);
            String orientation = exifObject.getAttribute(ExifInterface.TAG_ORIENTATION);
            // A missing orientation tag counts as normal (1), so the pixel dimensions decide.
            int orientInt = orientation == null ? ExifInterface.ORIENTATION_NORMAL : Integer.parseInt(orientation);

            // EXIF values 1–4 keep the stored axes, so the stored width and height decide; values
            // 5–8 include a 90° turn and are treated as portrait outright.
            if(orientInt <= 4) {
                // Open an InputStream on the photo
                InputStream is = null;
                try {
                    is = ctx.getContentResolver().openInputStream(Uri.fromFile(new File(filepath)));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    // A file that cannot be opened is reported as portrait.
                    return true;
                }

                // Get the dimensions of the photo
                BitmapFactory.Options o = new BitmapFactory.Options();
                // Only the size fields are filled; no pixel memory is allocated.
                o.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(is, new Rect(), o);
                is.close();

                // The decoder reports -1 when it cannot read the image, which is treated as
                // landscape.
                if (o.outWidth == -1 || o.outHeight == -1)
                    isPortrait = false;
                else if (o.outWidth == o.outHeight)
                    isPortrait = portraitIfSquare;
                else if (o.outWidth < o.outHeight) {
                    isPortrait = true;
                }
            }
            else if(orientInt > 4) {
                isPortrait = true;
            }
        } catch (Exception e) {
            // Any failure, such as a non-numeric orientation tag or an I/O error, falls through to
            // false.
            e.printStackTrace();
        }

        return isPortrait;
    }
}

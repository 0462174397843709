/*
 * Checks LargeImageOpener and ImageUtils against photos turned by EXIF. turnedPhoto builds the
 * shared test picture, which PreparePrintTest also uses. The tests check that scaling follows the
 * turned size and either covers or fits the box, and that the portrait check leaves no file handle
 * open.
 */
package com.calravio.pickitcommon.common;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LargeImageOpenerTest {

    /**
     * A landscape JPEG, red on its left half and blue on its right, tagged with EXIF orientation 6
     * (turn a quarter clockwise), so that it shows as portrait with red on top.
     */
    public static File turnedPhoto(int width, int height) throws Exception {
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        // The whole picture is filled blue, then the left half (integer width / 2) is painted red.
        c.drawColor(Color.BLUE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        c.drawRect(0, 0, width / 2, height, red);
        File f = File.createTempFile("photo", ".jpg", RuntimeEnvironment.getApplication().getCacheDir());
        FileOutputStream out = new FileOutputStream(f);
        b.compress(Bitmap.CompressFormat.JPEG, 95, out);
        // Closed before the EXIF rewrite, so saveAttributes works on the complete JPEG.
        out.close();
        ExifInterface exif = new ExifInterface(f.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();
        return f;
    }

    static boolean isRed(int pixel) {
        // Loose thresholds allow for JPEG colour drift.
        return Color.red(pixel) > 200 && Color.blue(pixel) < 60;
    }

    @Test
    public void scaledBitmapIsUprightAndCoversOrFitsItsBox() throws Exception {
        // Stored 400x300, so it shows as 300x400 once turned.
        Uri photo = Uri.fromFile(turnedPhoto(400, 300));

        // Cover scales until both sides are at least 150: 150 / 300 = 0.5, giving 150x200 with red
        // at the top.
        Bitmap cover = LargeImageOpener.getScaledAndRotatedBitmap(RuntimeEnvironment.getApplication(), photo, 150, 150, false);
        assertEquals(150, cover.getWidth());
        assertEquals(200, cover.getHeight());
        assertEquals(true, isRed(cover.getPixel(75, 20)));
        assertEquals(false, isRed(cover.getPixel(75, 180)));

        Bitmap fit = LargeImageOpener.getScaledAndRotatedBitmap(RuntimeEnvironment.getApplication(), photo, 150, 150, true);
        // Fit scales until both sides are at most 150: 150 / 400 = 0.375 gives 112.5x150, which
        // comes out 113 wide.
        assertEquals(113, fit.getWidth());
        assertEquals(150, fit.getHeight());
    }

    @Test
    public void portraitCheckClosesThePhoto() throws Exception {
        File photo = turnedPhoto(300, 400);
        ExifInterface exif = new ExifInterface(photo.getPath());
        // Orientation 1 means no turn, so the 300x400 picture is portrait as stored.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "1");
        exif.saveAttributes();
        // Twenty calls, so a handle left open on each call would pile up.
        for (int i = 0; i < 20; i++) {
            assertEquals(true, ImageUtils.isPortraitImage(RuntimeEnvironment.getApplication(), photo.getPath()));
        }
        int open = 0;
        // Counts this process's open descriptors that link to the photo; this works only where
        // /proc exists, and links that cannot be read are skipped.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                open += Files.readSymbolicLink(fd.toPath()).toString().equals(photo.getCanonicalPath()) ? 1 : 0;
            } catch (IOException e) {
            }
        }
        assertEquals(0, open);
    }
}

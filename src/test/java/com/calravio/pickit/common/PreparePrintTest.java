/*
 * Checks two Utils helpers under Robolectric. preparePrint must turn an EXIF-rotated photo upright
 * and scale it to the print size, in place. The low-resolution warning must stay away for a large
 * picture behind a content URI that no provider answers.
 */
package com.calravio.pickit.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;

import com.calravio.pickitcommon.common.Constants;
import com.calravio.pickitcommon.common.LargeImageOpenerTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PreparePrintTest {

    @Test
    public void turnedPortraitPhotoComesOutUprightAtPrintSize() throws Exception {
        // Stored 300x200 landscape, shown 200x300 portrait with red on top.
        String path = LargeImageOpenerTest.turnedPhoto(300, 200).getAbsolutePath();
        // As PreviewPrintImageActivity calls it: the file is prepared in place.
        Utils.preparePrint(path, path, Constants.PRINT_WIDTH, Constants.PRINT_HEIGHT, Utils.getOrientation(path), Constants.sharpenMethod);

        // Read back from the same path, because source and target are the same file.
        Bitmap print = BitmapFactory.decodeFile(path);
        assertEquals(Constants.PRINT_WIDTH, print.getWidth());
        assertEquals(Constants.PRINT_HEIGHT, print.getHeight());
        // Samples taken at an eighth and seven eighths of the height. Red on top proves the
        // quarter turn went clockwise; the other way round would put blue on top.
        int top = print.getPixel(print.getWidth() / 2, print.getHeight() / 8);
        int bottom = print.getPixel(print.getWidth() / 2, print.getHeight() * 7 / 8);
        // Loose thresholds allow for JPEG colour drift.
        assertTrue(Color.red(top) > 200 && Color.blue(top) < 60);
        assertTrue(Color.blue(bottom) > 200 && Color.red(bottom) < 60);
    }

    @Test
    public void resolutionCheckReadsThePathOfAUriNoProviderAnswers() throws Exception {
        // A PNG twice the print size, whose size EXIF does not hold, under a content URI.
        Bitmap b = Bitmap.createBitmap(Constants.PRINT_WIDTH * 2, Constants.PRINT_HEIGHT * 2, Bitmap.Config.ARGB_8888);
        File png = File.createTempFile("large", ".png", RuntimeEnvironment.getApplication().getCacheDir());
        try (FileOutputStream out = new FileOutputStream(png)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The URI's path is the file's absolute path, under an authority with no registered
        // provider.
        Uri uri = Uri.parse("content://com.example.files" + png.getPath());
        Utils.showLowResolutionWarningIfApplicable(RuntimeEnvironment.getApplication(), uri);
        // The picture is twice the print size both ways, so no warning dialog may appear.
        assertNull(ShadowDialog.getLatestDialog());
        // The variant with a handler must return false for the same picture.
        assertFalse(Utils.showLowResolutionWarningIfApplicableWithCancel(RuntimeEnvironment.getApplication(), uri, new Handler()));
    }
}

package com.calravio.pickit.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.calravio.pickitcommon.common.Constants;
import com.calravio.pickitcommon.common.LargeImageOpenerTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreparePrintTest {

    @Test
    public void turnedPortraitPhotoComesOutUprightAtPrintSize() throws Exception {
        // Stored 300x200 landscape, shown 200x300 portrait with red on top.
        String path = LargeImageOpenerTest.turnedPhoto(300, 200).getAbsolutePath();
        // As PreviewPrintImageActivity calls it: the file is prepared in place.
        Utils.preparePrint(path, path, Constants.PRINT_WIDTH, Constants.PRINT_HEIGHT, Utils.getOrientation(path), Constants.sharpenMethod);

        Bitmap print = BitmapFactory.decodeFile(path);
        assertEquals(Constants.PRINT_WIDTH, print.getWidth());
        assertEquals(Constants.PRINT_HEIGHT, print.getHeight());
        int top = print.getPixel(print.getWidth() / 2, print.getHeight() / 8);
        int bottom = print.getPixel(print.getWidth() / 2, print.getHeight() * 7 / 8);
        assertTrue(Color.red(top) > 200 && Color.blue(top) < 60);
        assertTrue(Color.blue(bottom) > 200 && Color.red(bottom) < 60);
    }
}

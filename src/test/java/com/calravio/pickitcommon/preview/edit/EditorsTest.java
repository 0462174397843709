/*
 * Robolectric tests for four image editors: crop, rotate, text and collage. Each test opens an
 * editor on a generated photo, drives it through buttons or a touch, and reads back the bitmap it
 * wrote to check sizes and pixel colours. open writes a JPEG to the cache directory, passes its
 * URI in the intent, and waits with waitFor until the editor has loaded. apply clicks the
 * title-bar apply button, checks the result code and returned path, then decodes the file. The
 * collage tests unpack their assets into the cache before opening the activity.
 */
package com.calravio.pickitcommon.preview.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.GridView;

import com.calravio.pickit.common.Utils;
import com.calravio.pickitcommon.R;
import com.calravio.pickitcommon.common.Constants;
import com.calravio.pickitcommon.preview.decorate.TextActivity;
import com.calravio.pickitcommon.preview.edit.collage.CollageMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

/** The four editors PreviewActivity starts: each is opened as prepareNewActivity opens it. */
@RunWith(RobolectricTestRunner.class)
public class EditorsTest {

    /**
     * Polls the condition every 20 ms for up to 10 seconds. Each round idles the main looper so
     * work posted to it can run. The final assert fails the test if the condition never became
     * true.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = SystemClock.uptimeMillis() + 10000;
        while (!done.getAsBoolean() && end > SystemClock.uptimeMillis()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /** A grey photo, 400 x 600, with a red top-left corner; opened the way PreviewActivity does. */
    static <T extends ImageEditActivity> T open(Class<T> c) throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Bitmap photo = Bitmap.createBitmap(400, 600, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GRAY);
        // The 100 x 100 red square marks the top-left corner, so later checks can tell which way
        // the image was turned.
        for (int x = 0; x < 100; x++)
            for (int y = 0; y < 100; y++)
                photo.setPixel(x, y, Color.RED);
        File f = new File(ctx.getCacheDir(), "photo.jpg");
        FileOutputStream out = new FileOutputStream(f);
        // JPEG compression shifts colours slightly, which is why the pixel checks use thresholds
        // rather than exact values.
        photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
        out.close();
        Intent i = new Intent(ctx, c).putExtra(Constants.TEMP_IMAGE_FILE_URI, Uri.fromFile(f).toString());
        ActivityController<T> controller = Robolectric.buildActivity(c, i).setup();
        T a = controller.get();
        // Waits until the editor has set originalBitmap and hidden its progress bar, which marks
        // loading as done.
        waitFor(() -> a.originalBitmap != null && a.progressBar.getVisibility() != android.view.View.VISIBLE);
        return a;
    }

    /** Applies and returns the image the editor wrote, after checking the result it gave. */
    static Bitmap apply(ImageEditActivity a) throws Exception {
        a.findViewById(R.id.btn_titlebar_apply).performClick();
        // The result code and intent are read only after the editor is finishing.
        waitFor(a::isFinishing);
        ShadowActivity s = shadowOf(a);
        assertEquals(Activity.RESULT_OK, s.getResultCode());
        String path = s.getResultIntent().getStringExtra(Constants.TEMP_IMAGE_FILE_URI);
        // The editor's output must be at the shared temp preview path, not the input photo's path.
        assertEquals(Utils.getTempPreviewFilePath(a), path);
        return BitmapFactory.decodeFile(path);
    }

    /**
     * Grey (128,128,128) fails this test because its red channel is not above 180, so only the red
     * corner and JPEG pixels near pure red pass.
     */
    static boolean reddish(int c) {
        return Color.red(c) > 180 && Color.green(c) < 80;
    }

    @Test
    public void cropKeepsWhatIsInsideTheFrame() throws Exception {
        EditCropActivity a = open(EditCropActivity.class);
        int w = a.originalBitmap.getWidth(), h = a.originalBitmap.getHeight();
        // The expected crop aspect comes from the image view's size. With no frame moves, the
        // output should match it within 0.02 and cover fewer pixels than the photo.
        float frame = a.imageView.getWidth() / (float) a.imageView.getHeight();
        Bitmap result = apply(a);
        assertTrue(result.getWidth() * result.getHeight() < w * h);
        assertEquals(frame, result.getWidth() / (float) result.getHeight(), 0.02f);
    }

    @Test
    public void rotateTurnsByQuarterTurns() throws Exception {
        EditRotateActivity a = open(EditRotateActivity.class);
        int w = a.originalBitmap.getWidth(), h = a.originalBitmap.getHeight();
        a.findViewById(R.id.btn_rotate_right).performClick();
        Bitmap result = apply(a);
        // Width and height swap after one quarter turn, so the 400 x 600 photo becomes 600 x 400.
        assertEquals(h, result.getWidth());
        assertEquals(w, result.getHeight());
        // Turned clockwise, the red top-left corner is now top right.
        assertTrue(reddish(result.getPixel(result.getWidth() - 5, 5)));
        // Samples sit 5 pixels in from the edges to stay off blurred borders.
        assertTrue(!reddish(result.getPixel(5, 5)));
    }

    @Test
    public void textIsDrawnWhereThePhotoIsTouched() throws Exception {
        TextActivity a = open(TextActivity.class);
        ((EditText) a.findViewById(R.id.edittext_popup_window_text)).setText("HELLO");
        a.onColorChanged(Color.BLUE);
        android.view.View image = a.findViewById(R.id.imageview_decorate_text);
        // The touch is at the horizontal centre, three quarters down, so the text lands in the
        // lower half that the loop below scans.
        float x = image.getWidth() / 2f, y = image.getHeight() * 0.75f;
        image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        Bitmap result = apply(a);
        int blue = 0;
        for (int px = 0; px < result.getWidth(); px++)
            for (int py = result.getHeight() / 2; py < result.getHeight(); py++) {
                int c = result.getPixel(px, py);
                // Grey (blue 128) and red (blue near 0) both fail this check, so only drawn blue
                // text is counted.
                if (Color.blue(c) > 150 && Color.red(c) < 100) blue++;
            }
        assertTrue("text pixels: " + blue, blue > 50);
    }

    @Test
    public void collageFillsEachCellWithThePhoto() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Utils.unpackZipToCache(ctx, "collage");
        // The cache may not hold collage.json yet, so this waits for it before opening the
        // activity.
        waitFor(() -> new File(ctx.getCacheDir(), "collage/collage.json").exists());
        CollageMainActivity a = open(CollageMainActivity.class);
        GridView grid = a.findViewById(R.id.gridview_collage);
        assertTrue(grid.getAdapter().getCount() >= 2);
        grid.performItemClick(null, 1, 0); // "2 x 2"
        Bitmap page = apply(a);
        assertEquals(Constants.PRINT_WIDTH, page.getWidth());
        assertEquals(Constants.PRINT_HEIGHT, page.getHeight());
        int w = page.getWidth(), h = page.getHeight();
        for (float[] cell : new float[][] { {0.25f, 0.25f}, {0.75f, 0.25f}, {0.25f, 0.75f}, {0.75f, 0.75f} })
            assertTrue(Color.green(page.getPixel((int) (cell[0] * w), (int) (cell[1] * h))) < 200);
        // The page centre lies between cells, where the page is expected to stay near white.
        assertTrue(Color.green(page.getPixel(w / 2, h / 2)) > 240);
    }

    @Test
    public void collageGridShowsACollageWithoutItsThumbnail() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Utils.unpackZipToCache(ctx, "collage");
        waitFor(() -> new File(ctx.getCacheDir(), "collage/collage.json").exists());
        // With this template's thumbnail removed, the grid must still create a child view for
        // every adapter item.
        new File(ctx.getCacheDir(), "collage/collage1.png").delete();
        CollageMainActivity a = open(CollageMainActivity.class);
        GridView grid = a.findViewById(R.id.gridview_collage);
        waitFor(() -> grid.getChildCount() == grid.getAdapter().getCount());
    }

    @Test
    public void closeReportsOperationFail() throws Exception {
        EditRotateActivity a = open(EditRotateActivity.class);
        a.findViewById(R.id.btn_titlebar_close).performClick();
        assertTrue(a.isFinishing());
        // Closing reports ADJUST_OPERATION_FAIL instead of RESULT_OK.
        assertEquals(Constants.ADJUST_OPERATION_FAIL, shadowOf(a).getResultCode());
    }
}

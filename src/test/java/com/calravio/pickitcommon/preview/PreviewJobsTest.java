/*
 * Runs PreviewActivity under Robolectric on a 600 x 800 grey photo and checks, for each editor it
 * opens, that the editor's result changes what the preview then shows. openPreview unpacks the
 * asset zips into the cache, writes the photo and waits for the preview to load. open taps a
 * bottom-bar popup item, checks which editor was started, pauses the preview and builds that
 * editor with focus; backToPreview then hands the editor's result back and resumes the preview.
 * Outcomes are judged by pixel colour: count tallies pixels near a colour and peak finds the
 * brightest red on the middle row. Save, share and print use the same preview, and the print test
 * restores the printer statics it changes.
 */
package com.calravio.pickitcommon.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.calravio.pickit.R;
import com.calravio.pickit.common.Utils;
import com.calravio.pickitcommon.common.Constants;
import com.calravio.pickitcommon.preview.adjust.AdjustActivity;
import com.calravio.pickitcommon.preview.decorate.BrushActivity;
import com.calravio.pickitcommon.preview.decorate.FrameActivity;
import com.calravio.pickitcommon.preview.decorate.StickerActivity;
import com.calravio.pickitcommon.preview.filter.FiltersActivity;
import com.calravio.pickitcommon.preview.templates.BizCardEditActivity;
import com.calravio.pickitcommon.preview.templates.BizCardSelectActivity;
import com.calravio.pickitcommon.preview.templates.GreetingSelectActivity;
import com.calravio.pickitcommon.preview.templates.GreetingsEditActivity;
import com.calravio.pickitcommon.print.PrintStatus;
import com.calravio.pickitcommon.print.ppvp.P2PService;
import com.calravio.pickitcommon.print.ppvp.PrintService;
import com.google.zxing.BinaryBitmap;
import com.pelratia.gallery.helpers.Common;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import printer.StandInPrinter;

/** The preview screen on a made photo: each editor it opens writes its result back to it. */
@RunWith(RobolectricTestRunner.class)
public class PreviewJobsTest {
    /**
     * The photo's colour. Since all three channels are 128, any tinted pixel after an edit came
     * from an editor.
     */
    static final int GREY = Color.rgb(128, 128, 128);
    Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so open can pause the preview and backToPreview can resume it.
     */
    ActivityController<PreviewActivity> pc;
    PreviewActivity preview;
    /**
     * The intent the preview last started for a result; it is passed to receiveResult so the reply
     * matches that request.
     */
    Intent started;

    static void waitFor(BooleanSupplier done) throws Exception {
        // Checks done first, so it returns at once if done is already true. Otherwise each round
        // advances the main looper by 20 ms and sleeps 10 ms of real time, until done or 30 s of
        // wall time have passed.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    /** A finger pressed at (fx, fy) of the view's size, dragged to (tx, ty) and lifted. */
    static void drag(View v, float fx, float fy, float tx, float ty) {
        // Coordinates are fractions of the view's size, so 0.5, 0.5 is its centre whatever its
        // layout. All three events share one downTime and are 50 ms apart, with a single move
        // between down and up.
        long t = SystemClock.uptimeMillis();
        float w = v.getWidth(), h = v.getHeight();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fx * w, fy * h, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, tx * w, ty * h, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, tx * w, ty * h, 0));
    }

    static int count(Bitmap b, int r, int g, int bl) {
        // Samples every second pixel in each direction, a quarter of the image, and counts those
        // whose summed channel distance from (r, g, bl) is under 60. For example, a 600 x 800 grey
        // bitmap gives count(b, 128, 128, 128) = 300 x 400 = 120000.
        int n = 0;
        for (int y = 0; y < b.getHeight(); y += 2)
            for (int x = 0; x < b.getWidth(); x += 2) {
                int p = b.getPixel(x, y);
                if (Math.abs(Color.red(p) - r) + Math.abs(Color.green(p) - g) + Math.abs(Color.blue(p) - bl) < 60) n++;
            }
        return n;
    }

    @Before
    public void openPreview() throws Exception {
        // Unpacks each asset zip into a cache folder of the same name. Tests below rename, edit or
        // delete files there to change what the editors find.
        for (String z : new String[] {"stickers", "borders", "backgrounds", "birthday", "bizCards", "filteroverlayimages"})
            Utils.unpackZipToCache(app, app.getAssets().open(z + ".zip"), app.getCacheDir() + "/" + z);
        File photo = new File(app.getFilesDir(), "photo.png");
        // Plain GREY, 600 x 800, so (300, 400) is its centre.
        Bitmap b = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
        b.eraseColor(GREY);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The photo's file URI is the intent data the preview loads.
        pc = Robolectric.buildActivity(PreviewActivity.class, new Intent().setData(Uri.fromFile(photo))).setup();
        preview = pc.get();
        // Waits for both the loaded bitmap and the hidden progress bar, so every test starts from
        // a shown photo.
        waitFor(() -> preview.originalBitmap != null && preview.progressBar.getVisibility() == View.GONE);
    }

    /** Opens the popup of a bottom-bar button, presses one of its items and returns the editor it starts. */
    <T extends Activity> T open(int bar, int item, Class<T> editor) throws Exception {
        preview.findViewById(bar).performClick();
        preview.popupWindow.getContentView().findViewById(item).performClick();
        // The editor is started for a result; its intent is kept in started for backToPreview.
        started = shadowOf(preview).getNextStartedActivityForResult().intent;
        assertEquals(editor.getName(), started.getComponent().getClassName());
        // Pauses the preview as leaving it would; backToPreview resumes it after delivering the
        // result.
        pc.pause();
        // Also gives the window focus. The tests that build an editor without focus expect its
        // photo not to be loaded yet.
        ActivityController<T> c = Robolectric.buildActivity(editor, started).setup().windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        return c.get();
    }

    /** Hands the editor's result back to the preview and returns the bitmap the preview then shows. */
    Bitmap backToPreview(Activity editor) throws Exception {
        // The editor may finish after a background save, so finishing is awaited before RESULT_OK
        // is required.
        waitFor(editor::isFinishing);
        ShadowActivity s = shadowOf(editor);
        assertEquals(Activity.RESULT_OK, s.getResultCode());
        // Delivers the editor's code and intent to the preview as the answer to the started
        // request.
        shadowOf(preview).receiveResult(started, s.getResultCode(), s.getResultIntent());
        String path = s.getResultIntent().getStringExtra(Constants.TEMP_IMAGE_FILE_URI);
        // The editor returns its output path as an extra, and the preview must now point
        // originalUri at that same file.
        assertEquals(path, preview.originalUri.getPath());
        // Resumes the preview and waits for its progress bar to hide before reading
        // originalBitmap.
        pc.resume();
        waitFor(() -> preview.progressBar.getVisibility() == View.GONE);
        return preview.originalBitmap;
    }

    static View child(Activity a, int group, int i) {
        // Returns the i-th child of a ViewGroup found by id, for buttons the tests address by
        // position.
        return ((ViewGroup) a.findViewById(group)).getChildAt(i);
    }

    @Test
    public void sepiaFilterTintsThePhoto() throws Exception {
        FiltersActivity f = open(R.id.btn_preview_level, R.id.btn_preview_filter, FiltersActivity.class);
        // The filter screen's busy indicator must hide before an effect is tapped.
        waitFor(() -> f.findViewById(R.id.progress_preview_filters).getVisibility() == View.GONE);
        f.findViewById(R.id.imageview_filters_sepia).performClick();
        f.findViewById(R.id.btn_titlebar_apply).performClick();
        int p = backToPreview(f).getPixel(300, 400);
        // Sepia turns the grey centre warm, with red above green and green above blue by more than
        // 10 each, where grey had all three equal.
        assertTrue(Color.red(p) > Color.green(p) + 10 && Color.green(p) > Color.blue(p) + 10);
    }

    @Test
    public void heartsOverlayLandsInTheCorner() throws Exception {
        FiltersActivity f = open(R.id.btn_preview_level, R.id.btn_preview_filter, FiltersActivity.class);
        waitFor(() -> f.findViewById(R.id.progress_preview_filters).getVisibility() == View.GONE);
        f.findViewById(R.id.imageview_filters_hearts).performClick();
        // The overlay loads after the tap, so the busy indicator is waited on a second time.
        waitFor(() -> f.findViewById(R.id.progress_preview_filters).getVisibility() == View.GONE);
        f.findViewById(R.id.btn_titlebar_apply).performClick();
        Bitmap b = backToPreview(f);
        // On a 600 x 800 result these points are (432, 152), where the hearts are expected with
        // red over green by 40, and (150, 600), which must stay neutral with red equal to green.
        int corner = b.getPixel(b.getWidth() * 72 / 100, b.getHeight() * 19 / 100);
        int rest = b.getPixel(b.getWidth() / 4, b.getHeight() * 3 / 4);
        assertTrue(Color.red(corner) > Color.green(corner) + 40 && Color.red(rest) == Color.green(rest));
    }

    /** What the filter screen's big view shows, at its centre. */
    static int shownPixel(FiltersActivity f) {
        View v = f.findViewById(R.id.imageview_filters);
        // Draws the view, as laid out, into a new bitmap, so it reads what the screen shows after
        // the view's scaling and not the view's source bitmap.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new android.graphics.Canvas(b));
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    @Test
    public void gpuFilterSavesWhatItsPreviewShowsOffTheMainThread() throws Exception {
        FiltersActivity f = open(R.id.btn_preview_level, R.id.btn_preview_filter, FiltersActivity.class);
        View busy = f.findViewById(R.id.progress_preview_filters);
        waitFor(() -> busy.getVisibility() == View.GONE);
        f.findViewById(R.id.imageview_filters_gamma).performClick(); // the slider already sits at 50
        // Captured before Apply, so the saved photo can be compared with exactly what was on
        // screen.
        int shown = shownPixel(f);
        f.findViewById(R.id.btn_titlebar_apply).performClick();
        // Runs the click's posted work; the busy indicator must then be showing while the editor
        // is still open.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(busy.getVisibility() == View.VISIBLE && !f.isFinishing()); // saving, screen free
        // The saved photo's centre must equal the on-screen centre pixel exactly.
        assertEquals(shown, backToPreview(f).getPixel(300, 400));
    }

    @Test
    public void posterizeAtTheSlidersEndKeepsThePhoto() throws Exception {
        FiltersActivity f = open(R.id.btn_preview_level, R.id.btn_preview_filter, FiltersActivity.class);
        waitFor(() -> f.findViewById(R.id.progress_preview_filters).getVisibility() == View.GONE);
        f.findViewById(R.id.imageview_filters_posterize).performClick();
        ((android.widget.SeekBar) f.findViewById(R.id.seekBar_filters)).setProgress(100);
        assertEquals(Color.WHITE, shownPixel(f)); // grey on one level
        f.findViewById(R.id.btn_titlebar_apply).performClick();
        // The saved photo matches the screen, white at the centre.
        assertEquals(Color.WHITE, backToPreview(f).getPixel(300, 400));
    }

    @Test
    public void effectTappedBeforeThePhotoHasLoadedDoesNotStopTheScreen() throws Exception {
        preview.findViewById(R.id.btn_preview_level).performClick();
        preview.popupWindow.getContentView().findViewById(R.id.btn_preview_filter).performClick();
        started = shadowOf(preview).getNextStartedActivityForResult().intent;
        // Built without windowFocusChanged and without pausing the preview, unlike open.
        ActivityController<FiltersActivity> c = Robolectric.buildActivity(FiltersActivity.class, started).setup();
        View busy = c.get().findViewById(R.id.progress_preview_filters);
        c.get().findViewById(R.id.imageview_filters_angel).performClick(); // no focus yet, so no photo
        // The tap must clear its own busy state even though there is no photo to work on.
        waitFor(() -> busy.getVisibility() == View.GONE);
        // Focus now arrives, and the screen must still finish loading; the overlay view turning
        // INVISIBLE is the sign the test waits for.
        c.windowFocusChanged(true);
        waitFor(() -> c.get().findViewById(R.id.imageview_filters_overlay).getVisibility() == View.INVISIBLE); // loaded
    }

    @Test
    public void fourSlidersAdjustThePhoto() throws Exception {
        AdjustActivity a = open(R.id.btn_preview_level, R.id.btn_adjust_sub, AdjustActivity.class);
        waitFor(() -> a.findViewById(R.id.progress_preview_adjust_brightness).getVisibility() == View.GONE);
        // Each bar is dragged from its middle to 70 % of its width, and the next drag waits until
        // the busy indicator hides again.
        for (int bar : new int[] {R.id.seekBar_Contrast, R.id.seekBar_Saturation, R.id.seekBar_Sharpen, R.id.seekBar_brightness}) {
            drag(a.findViewById(bar), 0.5f, 0.5f, 0.7f, 0.5f);
            waitFor(() -> a.findViewById(R.id.progress_preview_adjust_brightness).getVisibility() == View.GONE);
        }
        a.findViewById(R.id.btn_titlebar_apply).performClick();
        // Red at the centre must exceed 158, which is 30 over the grey's 128, after all four
        // changes.
        assertTrue(Color.red(backToPreview(a).getPixel(300, 400)) > 128 + 30);
    }

    /** An editor opened as the preview opens it, on the given photo file. */
    <T extends Activity> ActivityController<T> editor(Class<T> c, File photo) {
        // Opens an editor directly, skipping the preview, with the photo's file URI string in the
        // TEMP_IMAGE_FILE_URI extra. The caller chooses whether to give focus.
        return Robolectric.buildActivity(c, new Intent(app, c).putExtra(Constants.TEMP_IMAGE_FILE_URI, Uri.fromFile(photo).toString()));
    }

    /** The bitmap an ImageView shows. */
    static Bitmap shown(View v) {
        // Throws ClassCastException if the view is not an ImageView showing a BitmapDrawable.
        return ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) v).getDrawable()).getBitmap();
    }

    /** The brightest red along the middle row. */
    static int peak(Bitmap b) {
        int max = 0;
        // Scans the whole row at half height. On the two-tone edge photo, a sharpened edge shows
        // as red above the photo's own 150.
        for (int x = 0; x < b.getWidth(); x++) max = Math.max(max, Color.red(b.getPixel(x, b.getHeight() / 2)));
        return max;
    }

    @Test
    public void sharpenPreviewShowsWhatApplySaves() throws Exception {
        File photo = new File(app.getFilesDir(), "edge.png");
        int w = Constants.PRINT_WIDTH, h = Constants.PRINT_HEIGHT; // the editor's own size, so nothing is scaled
        int[] px = new int[w * h];
        // Left half 100 and right half 150 on every row, which makes one vertical edge at x = w /
        // 2.
        for (int i = 0; i < px.length; i++) px[i] = i % w < w / 2 ? Color.rgb(100, 100, 100) : Color.rgb(150, 150, 150);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        AdjustActivity a = editor(AdjustActivity.class, photo).setup().windowFocusChanged(true).get();
        View busy = a.findViewById(R.id.progress_preview_adjust_brightness);
        waitFor(() -> busy.getVisibility() == View.GONE);
        drag(a.findViewById(R.id.seekBar_Sharpen), 0.5f, 0.5f, 0.7f, 0.5f);
        waitFor(() -> busy.getVisibility() == View.GONE);
        // The ImageView is the adjust view group's first child; its peak is taken before Apply.
        int previewPeak = peak(shown(((ViewGroup) a.findViewById(R.id.imageview_adjust_brightness)).getChildAt(0)));
        a.findViewById(R.id.btn_titlebar_apply).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(busy.getVisibility() == View.VISIBLE && !a.isFinishing()); // the screen is free while apply works
        waitFor(a::isFinishing);
        // Here the extra is read as a plain file path and decoded directly.
        int savedPeak = peak(BitmapFactory.decodeFile(shadowOf(a).getResultIntent().getStringExtra(Constants.TEMP_IMAGE_FILE_URI)));
        // The preview must overshoot past 160, above the photo's maximum of 150, and the saved
        // file must peak within 4 of the preview.
        assertTrue(previewPeak + " " + savedPeak, previewPeak > 160 && Math.abs(previewPeak - savedPeak) <= 4);
    }

    @Test
    public void stickerIsPlacedOnThePhoto() throws Exception {
        StickerActivity s = open(R.id.btn_preview_decoration, R.id.btn_decorate_sticker, StickerActivity.class);
        // Two footer items once stickers have loaded; the first item's first child opens the
        // sticker popup.
        waitFor(() -> ((ViewGroup) s.findViewById(R.id.layout_decorate_footer)).getChildCount() == 2);
        ((ViewGroup) child(s, R.id.layout_decorate_footer, 0)).getChildAt(0).performClick();
        ((ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.layout_popup_sticker)).getChildAt(0).performClick();
        s.findViewById(R.id.btn_titlebar_apply).performClick();
        // More than 50 sampled pixels near red 0xD5 means the chosen sticker reached the saved
        // photo.
        assertTrue(count(backToPreview(s), 0xD5, 0, 0) > 50);
    }

    @Test
    public void stickerScreenWithoutItsStickersSaysSoAndCloses() throws Exception {
        // Moves the unpacked stickers aside so the editor finds none.
        new File(app.getCacheDir(), "stickers").renameTo(new File(app.getCacheDir(), "stickers-gone"));
        StickerActivity s = editor(StickerActivity.class, new File(app.getFilesDir(), "photo.png")).setup().windowFocusChanged(true).get();
        waitFor(s::isFinishing);
        assertEquals("Stickers not loaded", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void stickerApplyThatCannotSaveLeavesThePhoto() throws Exception {
        StickerActivity s = open(R.id.btn_preview_decoration, R.id.btn_decorate_sticker, StickerActivity.class);
        waitFor(() -> ((ViewGroup) s.findViewById(R.id.layout_decorate_footer)).getChildCount() == 2);
        ((ViewGroup) child(s, R.id.layout_decorate_footer, 0)).getChildAt(0).performClick();
        ((ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.layout_popup_sticker)).getChildAt(0).performClick();
        new File(Utils.getTempPreviewFilePath(s)).mkdirs(); // a folder where the PNG goes: writing it fails
        s.findViewById(R.id.btn_titlebar_apply).performClick();
        waitFor(s::isFinishing);
        // The editor reports ADJUST_OPERATION_FAIL instead of RESULT_OK.
        assertEquals(Constants.ADJUST_OPERATION_FAIL, shadowOf(s).getResultCode());
        // The failure is passed back with no result intent, and the preview must keep its photo,
        // so no sticker red is counted once it resumes.
        shadowOf(preview).receiveResult(started, shadowOf(s).getResultCode(), null);
        pc.resume();
        waitFor(() -> preview.progressBar.getVisibility() == View.GONE);
        assertEquals(0, count(preview.originalBitmap, 0xD5, 0, 0));
    }

    @Test
    public void frameGetsBorderAndBackground() throws Exception {
        FrameActivity f = open(R.id.btn_preview_templates, R.id.btn_decorate_frame, FrameActivity.class);
        View busy = f.findViewById(R.id.progress_preview_decorate_frame);
        waitFor(() -> busy.getVisibility() == View.GONE);
        // Background first, then border; each takes the first item of the popup that opens and
        // waits out the busy indicator.
        for (int b : new int[] {R.id.btn_frame_background, R.id.btn_frame_border}) {
            f.findViewById(b).performClick();
            ((ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.layout_popup_sticker)).getChildAt(0).performClick();
            waitFor(() -> busy.getVisibility() == View.GONE);
        }
        f.findViewById(R.id.btn_titlebar_apply).performClick();
        backToPreview(f);
        // Reads the file at the editor's temp preview path and expects exact colours from the
        // chosen background and border at x 20 and 55 of the middle row.
        Bitmap r = BitmapFactory.decodeFile(Utils.getTempPreviewFilePath(f));
        assertEquals(0xFF8D6E63, r.getPixel(20, r.getHeight() / 2));
        assertEquals(0xFF80CBC4, r.getPixel(55, r.getHeight() / 2));
    }

    @Test
    public void frameApplyBeforeTheFrameIsMadeClosesWithoutAResult() throws Exception {
        FrameActivity f = editor(FrameActivity.class, new File(app.getFilesDir(), "photo.png")).setup().get(); // no focus yet, so nothing loads
        f.findViewById(R.id.btn_titlebar_apply).performClick();
        waitFor(f::isFinishing);
        // Apply with nothing made closes with ADJUST_OPERATION_FAIL and not RESULT_OK.
        assertEquals(Constants.ADJUST_OPERATION_FAIL, shadowOf(f).getResultCode());
    }

    @Test
    public void brushDrawsInThePickedColour() throws Exception {
        BrushActivity b = open(R.id.btn_preview_decoration, R.id.btn_decorate_brush, BrushActivity.class);
        waitFor(() -> b.findViewById(R.id.progress_preview_decorate_brush).getVisibility() == View.GONE);
        b.findViewById(R.id.color_picker).performClick();
        View picker = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.colorpicker_popup_window_text);
        // The picker's popup is sized only after it shows, so its width is awaited before it is
        // touched.
        waitFor(() -> picker.getWidth() > 0);
        // A press and release at a third of the picker's width; the stroke is then expected in
        // pure green.
        drag(picker, 1 / 3f, 0.5f, 1 / 3f, 0.5f);
        // A horizontal stroke across the canvas middle, from 20 % to 80 % of its width.
        drag(b.findViewById(R.id.canvasImage), 0.2f, 0.5f, 0.8f, 0.5f);
        b.findViewById(R.id.btn_titlebar_apply).performClick();
        assertTrue(count(backToPreview(b), 0, 255, 0) > 50);
    }

    static void touch(View v, int action, float fx, float fy) {
        long t = SystemClock.uptimeMillis();
        // A single event at fractions of the view's size, with downTime equal to eventTime; used
        // to build strokes from many moves.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, fx * v.getWidth(), fy * v.getHeight(), 0));
    }

    @Test
    public void brushRedrawShowsWhatWasDrawn() throws Exception {
        BrushActivity b = open(R.id.btn_preview_decoration, R.id.btn_decorate_brush, BrushActivity.class);
        waitFor(() -> b.findViewById(R.id.progress_preview_decorate_brush).getVisibility() == View.GONE);
        View c = b.findViewById(R.id.canvasImage);
        // Keeps the canvas's bitmap object; undo and redo are expected to redraw into this same
        // bitmap, so it is recounted at the end.
        Bitmap overlay = shown(c);
        drag(c, 0.1f, 0.5f, 0.9f, 0.5f);
        touch(c, MotionEvent.ACTION_DOWN, 0.5f, 0.2f); // a tap leaves a dot
        touch(c, MotionEvent.ACTION_UP, 0.5f, 0.2f);
        // The eraser then crosses the stroke, so the drawing also has an erased part.
        b.findViewById(R.id.eraser).performClick();
        drag(c, 0.5f, 0.4f, 0.5f, 0.6f);
        // The white count after stroke, dot and erasure is the reference.
        int drawn = count(overlay, 255, 255, 255);
        // Undo and then redo; each waits until the canvas is enabled again.
        for (int button : new int[] {R.id.btn_brush_undo, R.id.btn_brush_redo}) {
            b.findViewById(button).performClick();
            waitFor(c::isEnabled);
        }
        // The count must come back within 2 %: with 1000 drawn pixels, drawn / 50 allows 20 off.
        assertEquals(drawn, count(overlay, 255, 255, 255), drawn / 50);
    }

    @Test
    public void undoTwiceDuringARedrawLeavesNothing() throws Exception {
        BrushActivity b = open(R.id.btn_preview_decoration, R.id.btn_decorate_brush, BrushActivity.class);
        waitFor(() -> b.findViewById(R.id.progress_preview_decorate_brush).getVisibility() == View.GONE);
        View c = b.findViewById(R.id.canvasImage);
        touch(c, MotionEvent.ACTION_DOWN, 0.1f, 0.1f);
        // x steps by 0.02 over 40 columns and y jumps by 0.08 every 40 moves (k / 40 is integer
        // division), so the stroke zigzags over ten rows from 0.1 to 0.82.
        for (int k = 0; k < 400; k++) touch(c, MotionEvent.ACTION_MOVE, 0.1f + k % 40 * 0.02f, 0.1f + k / 40 * 0.08f);
        touch(c, MotionEvent.ACTION_UP, 0.9f, 0.9f); // a long stroke, slow to redraw
        // A second, short stroke, so there are two strokes to undo.
        drag(c, 0.5f, 0.5f, 0.6f, 0.5f);
        b.findViewById(R.id.btn_brush_undo).performClick();
        Thread.sleep(100); // the long stroke is being redrawn now (about half a second)
        b.findViewById(R.id.btn_brush_undo).performClick();
        // Both strokes are undone: the canvas is enabled and no white pixel is left.
        waitFor(() -> c.isEnabled() && count(shown(c), 255, 255, 255) == 0);
        Thread.sleep(2000); // any redraw still running would draw the stroke again
        assertEquals(0, count(shown(c), 255, 255, 255));
    }

    @Test
    public void editorsCloseWhenThePhotoDoesNotLoad() throws Exception {
        // Each editor is given a photo path that does not exist, with focus so that it tries to
        // load.
        for (Class<? extends Activity> c : java.util.Arrays.asList(BrushActivity.class, AdjustActivity.class, StickerActivity.class, FrameActivity.class)) {
            Activity e = editor(c, new File(app.getFilesDir(), "missing.png")).setup().windowFocusChanged(true).get();
            waitFor(e::isFinishing);
            // Any result but RESULT_OK passes; the class name labels which editor failed.
            assertTrue(c.getName(), shadowOf(e).getResultCode() != Activity.RESULT_OK);
        }
    }

    @Test
    public void birthdayGreetingFramesThePhoto() throws Exception {
        ShadowView.setUseRealViewAnimations(true); // as on a phone, where the render thread may set one
        GreetingSelectActivity s = open(R.id.btn_preview_templates, R.id.btn_template_birthday, GreetingSelectActivity.class);
        waitFor(() -> s.findViewById(R.id.progress_template_greeting).getVisibility() == View.GONE);
        s.findViewById(R.id.btn_titlebar_apply).performClick();
        // The chooser's Apply starts GreetingsEditActivity, which Robolectric only records, so it
        // is built from that intent.
        Intent i = shadowOf(s).getNextStartedActivityForResult().intent;
        GreetingsEditActivity e = Robolectric.buildActivity(GreetingsEditActivity.class, i).setup().windowFocusChanged(true).get();
        waitFor(() -> e.findViewById(R.id.progress_greeting_edit).getVisibility() == View.GONE);
        e.findViewById(R.id.btn_titlebar_apply).performClick();
        waitFor(e::isFinishing);
        // The chooser receives the editor's result; backToPreview then requires the chooser to
        // have finished with RESULT_OK.
        shadowOf(s).receiveResult(i, shadowOf(e).getResultCode(), shadowOf(e).getResultIntent());
        Bitmap r = backToPreview(s);
        // The frame's pink (0xE9, 0x1E, 0x63) and the photo's grey must each cover more than 100
        // sampled pixels.
        assertTrue(count(r, 0xE9, 0x1E, 0x63) > 100 && count(r, 128, 128, 128) > 100);
    }

    /** Chooses the birthday template and returns its editor, photo placed. */
    ActivityController<GreetingsEditActivity> greetingEditor() throws Exception {
        ShadowView.setUseRealViewAnimations(true); // as birthdayGreetingFramesThePhoto
        GreetingSelectActivity s = open(R.id.btn_preview_templates, R.id.btn_template_birthday, GreetingSelectActivity.class);
        waitFor(() -> s.findViewById(R.id.progress_template_greeting).getVisibility() == View.GONE);
        s.findViewById(R.id.btn_titlebar_apply).performClick();
        Intent i = shadowOf(s).getNextStartedActivityForResult().intent;
        ActivityController<GreetingsEditActivity> c = Robolectric.buildActivity(GreetingsEditActivity.class, i).setup().windowFocusChanged(true);
        // Returned only once the edit screen's progress bar is gone.
        waitFor(() -> c.get().findViewById(R.id.progress_greeting_edit).getVisibility() == View.GONE);
        return c;
    }

    @Test
    public void greetingEditorLoadsOnceAndTakesOneApply() throws Exception {
        ActivityController<GreetingsEditActivity> c = greetingEditor();
        GreetingsEditActivity e = c.get();
        ViewGroup card = e.findViewById(R.id.layoutimageview);
        // The card's child count before focus is lost and regained.
        int views = card.getChildCount();
        c.windowFocusChanged(false).windowFocusChanged(true); // the user leaves and comes back
        long t = System.currentTimeMillis() + 2000;
        // Waits two seconds of real time while running the looper, giving any second load time to
        // add views.
        waitFor(() -> System.currentTimeMillis() > t);
        assertEquals(views, card.getChildCount());
        e.findViewById(R.id.btn_titlebar_apply).performClick();
        // A double press of Apply; the editor must still finish with RESULT_OK.
        e.findViewById(R.id.btn_titlebar_apply).performClick();
        waitFor(e::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(e).getResultCode());
    }

    @Test
    public void greetingKeepsItsSizeCentredOnTheDockSheet() throws Exception {
        // A static that outlives the test, so the finally block puts back PRINTER_TYPE_NIKE.
        Constants.appPrinterType = Constants.PRINTER_TYPE_DOCK;
        try {
            GreetingsEditActivity e = greetingEditor().get();
            e.findViewById(R.id.btn_titlebar_apply).performClick();
            waitFor(e::isFinishing);
            // The 400 x 600 card at its own size, centred on the half-print-size sheet: its frame is
            // 50 pixels wide at the card's left and right.
            Bitmap r = BitmapFactory.decodeFile(shadowOf(e).getResultIntent().getStringExtra(Constants.TEMP_IMAGE_FILE_URI));
            // The card's top-left corner is half of the space left around 400 x 600 on each axis.
            int x = (r.getWidth() - 400) / 2, y = (r.getHeight() - 600) / 2;
            // x + 44 and x + 355 lie 5 pixels inside the 50-pixel frame on the left and on the
            // right, both at the card's mid-height.
            assertEquals(0xFFE91E63, r.getPixel(x + 44, y + 300));
            assertEquals(0xFFE91E63, r.getPixel(x + 355, y + 300));
        } finally {
            Constants.appPrinterType = Constants.PRINTER_TYPE_NIKE;
        }
    }

    @Test
    public void businessCardCarriesQrCodeOfTheName() throws Exception {
        BizCardSelectActivity s = open(R.id.btn_preview_templates, R.id.btn_biz_cards, BizCardSelectActivity.class);
        waitFor(() -> s.findViewById(R.id.progress_template_bizcard).getVisibility() == View.GONE);
        s.findViewById(R.id.btn_titlebar_apply).performClick();
        Intent i = shadowOf(s).getNextStartedActivityForResult().intent;
        // Built without focus, unlike the greeting editor.
        BizCardEditActivity e = Robolectric.buildActivity(BizCardEditActivity.class, i).setup().get();
        waitFor(() -> e.findViewById(R.id.progress_bizcard_edit).getVisibility() == View.GONE);
        ViewGroup card = e.findViewById(R.id.layoutimageview);
        // Waits until the card is laid out; every child must then lie within its bounds.
        waitFor(() -> !card.isLayoutRequested());
        for (int k = 0; k < card.getChildCount(); k++) {
            View v = card.getChildAt(k);
            assertTrue(v.getLeft() >= 0 && v.getTop() >= 0 && v.getRight() <= card.getWidth() && v.getBottom() <= card.getHeight());
        }
        // The first bottom-bar button opens the name dialog.
        child(e, R.id.bottom_bar_layout, 0).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.ed_bizcard_dialog)).setText("Ada Lovelace");
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        e.findViewById(R.id.btn_titlebar_apply).performClick();
        waitFor(e::isFinishing);
        shadowOf(s).receiveResult(i, shadowOf(e).getResultCode(), shadowOf(e).getResultIntent());
        // Decoded before backToPreview, from the path the editor returned.
        Bitmap r = BitmapFactory.decodeFile(shadowOf(e).getResultIntent().getStringExtra(Constants.TEMP_IMAGE_FILE_URI));
        backToPreview(s);
        int[] px = new int[120 * 120];
        // Reads a 120 x 120 square at (400, 170) of the saved card. ZXing decodes it as a QR code,
        // which must hold a vCard FN line with the typed name.
        r.getPixels(px, 0, 120, 400, 170, 120, 120);
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(120, 120, px)))).getText();
        assertTrue(text, text.contains("FN:Ada Lovelace"));
    }

    /** Opens a template chooser and presses Apply while its templates still load. */
    void chooserWaitsForItsTemplates(int item, Class<? extends Activity> chooser, int bullets, int busy) throws Exception {
        preview.findViewById(R.id.btn_preview_templates).performClick();
        preview.popupWindow.getContentView().findViewById(item).performClick();
        // Only created, not started or resumed, so its templates are still loading.
        Activity s = Robolectric.buildActivity(chooser, shadowOf(preview).getNextStartedActivityForResult().intent).create().get();
        assertEquals(0, ((ViewGroup) s.findViewById(bullets)).getChildCount()); // no template shown yet
        s.findViewById(R.id.btn_titlebar_apply).performClick();
        // Apply while loading starts nothing.
        assertEquals(null, shadowOf(s).getNextStartedActivityForResult());
        waitFor(() -> s.findViewById(busy).getVisibility() == View.GONE);
        s.findViewById(R.id.btn_titlebar_apply).performClick();
        // Once the busy view is gone, Apply starts the editor.
        assertTrue(shadowOf(s).getNextStartedActivityForResult() != null);
    }

    @Test
    public void templateChoosersWaitForTheirTemplates() throws Exception {
        chooserWaitsForItsTemplates(R.id.btn_biz_cards, BizCardSelectActivity.class,
            R.id.layout_template_bizcard, R.id.progress_template_bizcard);
        chooserWaitsForItsTemplates(R.id.btn_template_birthday, GreetingSelectActivity.class,
            R.id.layout_template_greeting, R.id.progress_template_greeting);
    }

    /** Chooses the business card and returns its editor. */
    BizCardEditActivity bizCardEditor() throws Exception {
        BizCardSelectActivity s = open(R.id.btn_preview_templates, R.id.btn_biz_cards, BizCardSelectActivity.class);
        waitFor(() -> s.findViewById(R.id.progress_template_bizcard).getVisibility() == View.GONE);
        s.findViewById(R.id.btn_titlebar_apply).performClick();
        // Built from the intent the chooser's Apply started, with no focus given.
        return Robolectric.buildActivity(BizCardEditActivity.class, shadowOf(s).getNextStartedActivityForResult().intent).setup().get();
    }

    @Test
    public void bizCardJobOnThreeLinesOpensAgain() throws Exception {
        File json = new File(app.getCacheDir(), "bizCards/biz_cards.json");
        // Raises maxlines from 1 to 3 in the unpacked template JSON before the editor reads it.
        String text = Utils.getStringFromFile(json.getPath()).replace("\"maxlines\":1", "\"maxlines\":3");
        try (FileOutputStream out = new FileOutputStream(json)) {
            out.write(text.getBytes());
        }
        BizCardEditActivity e = bizCardEditor();
        waitFor(() -> e.findViewById(R.id.progress_bizcard_edit).getVisibility() == View.GONE);
        // The second bottom-bar button opens the job dialog, which is filled, confirmed and then
        // opened again.
        child(e, R.id.bottom_bar_layout, 1).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.ed_job)).setText("Engineer");
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.ed_dept)).setText("Research");
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        child(e, R.id.bottom_bar_layout, 1).performClick();
        // The department typed must come back in the reopened dialog.
        assertEquals("Research", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.ed_dept)).getText().toString());
    }

    @Test
    public void bizCardWithAMissingIconFails() throws Exception {
        // The delete must succeed, which proves the icon had been unpacked.
        assertTrue(new File(app.getCacheDir(), "bizCards/qr.png").delete());
        BizCardEditActivity e = bizCardEditor();
        waitFor(e::isFinishing);
        assertEquals(Constants.ADJUST_OPERATION_FAIL, shadowOf(e).getResultCode());
    }

    @Test
    public void templateEditorsCloseWhenTheChoiceIsGone() throws Exception {
        // What a restart of the process leaves: the choice, kept in a static field, is gone.
        GreetingSelectActivity.selectedTemplate = null;
        BizCardSelectActivity.selectedTemplate = null;
        // Uses the preview's loaded URI, so only the cleared choice can stop the editors.
        Intent i = new Intent().putExtra(Constants.TEMP_IMAGE_FILE_URI, preview.originalUri.toString());
        assertTrue(Robolectric.buildActivity(GreetingsEditActivity.class, i).setup().get().isFinishing());
        assertTrue(Robolectric.buildActivity(BizCardEditActivity.class, i).setup().get().isFinishing());
    }

    @Test
    public void saveWritesThePhotoToTheAppFolder() throws Exception {
        preview.findViewById(R.id.btn_preview_download).performClick();
        waitFor(() -> preview.progressBar.getVisibility() == View.GONE);
        // The Pickit folder under external storage must hold exactly one file, as wide as the
        // preview's bitmap.
        File[] saved = new File(Environment.getExternalStorageDirectory(), "Pickit").listFiles();
        assertEquals(1, saved.length);
        assertEquals(preview.originalBitmap.getWidth(), BitmapFactory.decodeFile(saved[0].getPath()).getWidth());
        assertEquals(app.getString(R.string.save_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareHandsTheFileProviderUriToAChooser() throws Exception {
        preview.findViewById(R.id.btn_preview_share).performClick();
        waitFor(() -> shadowOf(preview).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(preview).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The stream URI sits inside the intent the chooser wraps.
        Uri u = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.calravio.pickit.GenericFileProvider", u.getAuthority());
        // Opening it through the content resolver shows the provider really serves the photo.
        try (InputStream in = app.getContentResolver().openInputStream(u)) {
            assertEquals(preview.originalBitmap.getWidth(), BitmapFactory.decodeStream(in).getWidth());
        }
    }

    @Test
    public void printSendsThePhotoToThePrinterAndOpensPrintStatus() throws Exception {
        File received = new File(app.getFilesDir(), "printer");
        received.mkdirs();
        StandInPrinter printer = new StandInPrinter(received);
        printer.type = 22; // a model that prints at the default size
        printer.start();
        ServiceController<PrintService> service = Robolectric.buildService(PrintService.class).create();
        // PrinterDevice is an inner class, so an outer P2PService instance is needed to create
        // one.
        P2PService.PrinterDevice d = new P2PService().new PrinterDevice();
        d.deviceName = "Pickit-StandIn";
        d.address = InetAddress.getLoopbackAddress();
        try {
            // What a scan that finds the printer does: the list holds it and the screens are told.
            P2PService.resetDevices();
            P2PService.availableDevices.add(d);
            // The print button is awaited until it is enabled with a device listed.
            waitFor(() -> preview.findViewById(R.id.btn_preview_print).isEnabled());
            // Width and height are compared as a product, so a print with swapped sides also
            // passes.
            int size = Constants.PRINT_WIDTH * Constants.PRINT_HEIGHT;
            preview.findViewById(R.id.btn_preview_print).performClick();
            waitFor(() -> shadowOf(preview).peekNextStartedActivity() != null);
            assertEquals(new ComponentName(app, PrintStatus.class), shadowOf(preview).getNextStartedActivity().getComponent());
            assertEquals("print print-1.jpg copies 1", printer.events.poll(30, TimeUnit.SECONDS));
            Bitmap b = BitmapFactory.decodeFile(new File(received, "print-1.jpg").getPath());
            assertEquals(size, b.getWidth() * b.getHeight());
        } finally {
            // The service is destroyed, its print threads are joined for up to 10 s each, and then
            // the printer stops; the device list and printer-model statics are reset for later
            // tests.
            service.destroy();
            for (Thread t : Thread.getAllStackTraces().keySet())
                if (t instanceof PrintService.PrintThread) t.join(10000);
            printer.stop();
            P2PService.availableDevices.clear();
            Constants.currentPrinterModel = Common.currentPrinterModel = 2; // the model before the printer

        }
    }

    @After
    public void realAnimationsOff() {
        // Runs after every test, because the greeting tests switch real view animations on and the
        // setting is static.
        ShadowView.setUseRealViewAnimations(false);
    }
}

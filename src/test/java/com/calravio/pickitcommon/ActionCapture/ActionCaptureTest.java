/*
 * Drives the ActionCapture screen and its ActionCaptureView under Robolectric. Camera frames sent
 * by the printer object must reach the live view turned half round. The capture and download
 * buttons must ask for the dock. A pause right after a resume must return quickly. A refused file
 * request or an unreadable answer must end in a toast while the live view keeps running. Each test
 * that builds the screen takes it down in a finally block.
 */
package com.calravio.pickitcommon.ActionCapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import com.calravio.pickitcommon.R;
import com.calravio.pickitcommon.print.ppvp.DeviceButtonListener;
import com.calravio.pickitcommon.print.ppvp.PrintController;
import com.calravio.pickitcommon.print.ppvp.PrintJob;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;

import printer.StandInPrinter;

@RunWith(RobolectricTestRunner.class)
public class ActionCaptureTest {
    /**
     * Sums the absolute red, green and blue differences and ignores alpha: (250, 5, 5) against red
     * gives 5 + 5 + 5 = 15, which counts as near.
     */
    static boolean near(int c, int want) {
        return Math.abs(Color.red(c) - Color.red(want)) + Math.abs(Color.green(c) - Color.green(want))
                + Math.abs(Color.blue(c) - Color.blue(want)) < 60;
    }

    @Test
    public void liveViewShowsPrinterCameraAndButtonsAskForTheDock() throws Exception {
        // A camera frame, red left and blue right, as the printer's camera sends it.
        Bitmap frame = Bitmap.createBitmap(160, 128, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.RED);
        Canvas right = new Canvas(frame);
        // Clipped to the right half, so the blue fill leaves the left half red.
        right.clipRect(80, 0, 160, 128);
        right.drawColor(Color.BLUE);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);

        ActivityController<ActionCapture> controller = Robolectric.buildActivity(ActionCapture.class).setup();
        ActionCapture screen = controller.get();
        StandInPrinter printer = new StandInPrinter(null);
        Bitmap shown = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        try {
            // The view shows the frame turned half round, in a 200x160 box in the middle.
            for (int i = 0; i < 100 && !near(shown.getPixel(100, 200), Color.BLUE); i++) {
                printer.sendCameraFrame(jpeg.toByteArray());
                Thread.sleep(50);
                // onDraw is called straight onto an off-screen 300x400 canvas, without layout.
                screen.actionCaptureView.onDraw(new Canvas(shown));
            }
            // Half a turn puts the frame's blue right half on the left of the box (x 50 to 250, y
            // 120 to 280) and red on the right; (10, 10) lies outside the box, on white.
            assertTrue(near(shown.getPixel(100, 200), Color.BLUE));
            assertTrue(near(shown.getPixel(200, 200), Color.RED));
            assertEquals(Color.WHITE, shown.getPixel(10, 10));

            for (int button : new int[] {R.id.btn_action_capture, R.id.btn_action_download}) {
                // Cleared so a toast left by the previous button cannot pass the check.
                ShadowToast.reset();
                screen.findViewById(button).performClick();
                // Runs what the click posted, so the toast and visibility changes have happened.
                shadowOf(Looper.getMainLooper()).idle();
                assertEquals(screen.getString(R.string.dock_to_use_function), ShadowToast.getTextOfLatestToast());
                assertEquals(View.GONE, screen.findViewById(R.id.progress_preview).getVisibility());
                assertFalse(ActionCapture.back_key_control_flag);
            }
        } finally {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void pauseRightAfterResumeStopsTheStream() throws Exception {
        ActionCaptureView view = new ActionCaptureView(RuntimeEnvironment.getApplication());
        // A stream still running after 3 s has missed the pause; this ends it, so the pause returns.
        Thread watch = new Thread(() -> {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
            }
            if (view.udpStreamThread.isAlive()) ActionCaptureView.running = false;
        });
        // A daemon thread, so a watcher still sleeping cannot keep the JVM alive after the test.
        watch.setDaemon(true);
        watch.start();
        long start = System.currentTimeMillis();
        view.resume();
        view.pause();
        // 2000 ms is well below the watcher's 3000 ms, so a pause that only returned once the
        // watcher ended the stream would fail here.
        assertTrue(System.currentTimeMillis() - start < 2000);
    }

    @Test
    public void refusedRequestAndUnreadableImageAreReportedAndTheLiveViewGoesOn() throws Exception {
        ActivityController<ActionCapture> controller = Robolectric.buildActivity(ActionCapture.class).setup();
        ActionCapture screen = controller.get();
        try {
            // A controller that has stopped refuses the file request.
            PrintController stopped = new PrintController(screen, new PrintJob(), null, null);
            stopped.forceStop();
            // Puts the stopped controller into the static DeviceButtonListener instance by
            // reflection, so getDataFromPrinter uses it; the finally block sets it back to null so
            // later tests do not see it.
            ReflectionHelpers.setField(ReflectionHelpers.getStaticField(DeviceButtonListener.class, "deviceButtonListener"), "pc", stopped);
            screen.getDataFromPrinter("1");
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Lost connection", ShadowToast.getTextOfLatestToast());
            assertEquals(View.GONE, screen.findViewById(R.id.progress_preview).getVisibility());
            assertFalse(ActionCapture.back_key_control_flag);
            // The refused request leaves the live view's stream thread running.
            assertTrue(screen.actionCaptureView.udpStreamThread.isAlive());

            // The printer's answer is not an image.
            screen.actionCaptureView.pause();
            screen.pc = stopped;
            // Three bytes that do not decode as an image.
            stopped.usbFileData = new byte[] {1, 2, 3};
            // Message 1 goes to the screen's handler as the printer's file answer.
            screen.handler.sendEmptyMessage(1);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(screen.getString(R.string.save_fail), ShadowToast.getTextOfLatestToast());
            assertTrue(screen.actionCaptureView.udpStreamThread.isAlive());
        } finally {
            ReflectionHelpers.setField(ReflectionHelpers.getStaticField(DeviceButtonListener.class, "deviceButtonListener"), "pc", null);
            controller.pause().stop().destroy();
        }
    }
}

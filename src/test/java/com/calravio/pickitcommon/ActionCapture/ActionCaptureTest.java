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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;

import printer.StandInPrinter;

@RunWith(RobolectricTestRunner.class)
public class ActionCaptureTest {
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
                screen.actionCaptureView.onDraw(new Canvas(shown));
            }
            assertTrue(near(shown.getPixel(100, 200), Color.BLUE));
            assertTrue(near(shown.getPixel(200, 200), Color.RED));
            assertEquals(Color.WHITE, shown.getPixel(10, 10));

            for (int button : new int[] {R.id.btn_action_capture, R.id.btn_action_download}) {
                ShadowToast.reset();
                screen.findViewById(button).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                assertEquals(screen.getString(R.string.dock_to_use_function), ShadowToast.getTextOfLatestToast());
                assertEquals(View.GONE, screen.findViewById(R.id.progress_preview).getVisibility());
                assertFalse(ActionCapture.back_key_control_flag);
            }
        } finally {
            controller.pause().stop().destroy();
        }
    }
}

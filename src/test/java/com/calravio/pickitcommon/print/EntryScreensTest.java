package com.calravio.pickitcommon.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;

import com.calravio.pickitcommon.R;
import com.calravio.pickitcommon.application.PickitApplication;
import com.calravio.pickitcommon.print.ppvp.AccessoryHandler;
import com.calravio.pickitcommon.print.ppvp.P2PService;
import com.calravio.pickitcommon.print.ppvp.PrintService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import printer.StandInPrinter;

/** Screens opened from outside: the print preview of a given photo, and the USB accessory entry. */
@RunWith(RobolectricTestRunner.class)
public class EntryScreensTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void photoOfOriginalUriIsShownAndPrintedWithTheChosenCopies() throws Exception {
        File received = tmp.newFolder("printer");
        StandInPrinter printer = new StandInPrinter(received);
        printer.passMillis = 10;
        printer.start();
        // Created here and destroyed in the finally block; its print threads are joined after
        // that.
        ServiceController<PrintService> service = Robolectric.buildService(PrintService.class).create();
        File photo = tmp.newFile("photo.jpg");
        // A 600x400 landscape image filled with strong red, so the centre pixel still passes the
        // red-over-green check after JPEG compression.
        Bitmap made = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
        made.eraseColor(Color.rgb(200, 40, 40));
        try (FileOutputStream out = new FileOutputStream(photo)) {
            made.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // Taken with the phone upright: stored landscape, shown and printed portrait.
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_90);
        exif.saveAttributes();
        Intent intent = new Intent().putExtra("originalUri", Uri.fromFile(photo).toString());
        ActivityController<PreviewPrintImageActivity> controller = Robolectric.buildActivity(PreviewPrintImageActivity.class, intent).setup();
        PreviewPrintImageActivity screen = controller.get();
        try {
            Bitmap shown = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.imageview_previewPrintImage)).getDrawable()).getBitmap();
            // With the rotation applied, the image is 400 wide by 600 tall, a ratio of 1/1.5
            // (about 0.667). If the EXIF tag were ignored, the ratio would be 1.5.
            assertEquals(1 / 1.5, shown.getWidth() / (double) shown.getHeight(), 0.01);

            // availableDevices is static, so this loopback entry is cleared in finally to keep it
            // out of other tests.
            P2PService.availableDevices.add(PrintPathTest.loopbackPrinter());
            screen.updateDeviceList();
            // Copies start at one, and two taps raise them to three, which matches the "copies 3"
            // event.
            screen.findViewById(R.id.plus_copies).performClick();
            screen.findViewById(R.id.plus_copies).performClick();
            screen.findViewById(R.id.button_print_preview_print).performClick();
            // poll returns null after 30 s, so a job that never arrives fails this equality
            // instead of hanging the test.
            assertEquals("print print-1.jpg copies 3", printer.events.poll(30, TimeUnit.SECONDS));
            Bitmap printed = BitmapFactory.decodeFile(new File(received, "print-1.jpg").getPath());
            // The printed file must be rotated as well, not only the preview.
            assertTrue(printed.getHeight() > printed.getWidth());
            int middle = printed.getPixel(printed.getWidth() / 2, printed.getHeight() / 2);
            // The thresholds allow for JPEG drift from the rgb(200, 40, 40) fill.
            assertTrue(Color.red(middle) > 150 && Color.green(middle) < 90);
            // until pumps the main looper, so the news the service posts there is handled and the
            // screen can finish.
            PrintPathTest.until(screen::isFinishing);
            assertEquals(PrintStatus.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        } finally {
            // The screen is torn down first, then the service is destroyed. Each live print thread
            // then gets up to 10 s to end before the printer stops, so no print thread outlives
            // the test.
            controller.pause().stop().destroy();
            service.destroy();
            for (Thread t : Thread.getAllStackTraces().keySet())
                if (t instanceof PrintService.PrintThread) t.join(10000);
            printer.stop();
            P2PService.availableDevices.clear();
        }
    }

    @Test
    public void accessoryOpensTheAppAndCloses() {
        // The app has shown no screen for longer than it counts as still active.
        PickitApplication.activityPaused();
        PickitApplication.activeTimeout = -1;
        try {
            AccessoryHandler handler = Robolectric.buildActivity(AccessoryHandler.class).setup().get();
            // Runs the work the handler posted while starting, before the started activity is
            // read.
            shadowOf(Looper.getMainLooper()).idle();
            Intent opened = shadowOf(handler).getNextStartedActivity();
            assertEquals("com.calravio.pickit.LandingActivity", opened.getComponent().getClassName());
            assertTrue(handler.isFinishing());
        } finally {
            // Puts back 30000 so that later tests in the same process see that timeout.
            PickitApplication.activeTimeout = 30000;
        }
    }
}

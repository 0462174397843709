package com.calravio.pickitcommon.print;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Button;
import android.widget.TextView;

import com.calravio.pickit.common.Utils;
import com.calravio.pickitcommon.R;
import com.calravio.pickitcommon.application.PickitApplication;
import com.calravio.pickitcommon.common.Constants;
import com.calravio.pickitcommon.commonui.PickitActivity;
import com.calravio.pickitcommon.print.ppvp.P2PService;
import com.calravio.pickitcommon.print.ppvp.PrintService;
import com.calravio.pickitcommon.print.ppvp.WiFiHandlerTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import printer.StandInPrinter;

/** The print path end to end, against the stand-in printer on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class PrintPathTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    StandInPrinter printer;
    File received;
    /**
     * Holds the last screen opened through show, which tearDown destroys. Only one screen is
     * tracked at a time.
     */
    ActivityController<?> screen;
    ServiceController<PrintService> printService;

    /** A front screen that records the printer's button. */
    public static class FrontScreen extends PickitActivity {
        /**
         * volatile, so the polling loop in until reads the latest value written by the
         * printer-button callback.
         */
        volatile boolean pressed;
        @Override public void printButtonPressedEvent() { pressed = true; }
    }

    @Before
    public void setUp() throws Exception {
        // Each test gets a new folder and a new printer, so each test's first job arrives as
        // print-1.jpg.
        received = tmp.newFolder("printer");
        printer = new StandInPrinter(received);
        printer.start();
        printService = Robolectric.buildService(PrintService.class).create();
    }

    @After
    public void tearDown() throws Exception {
        // After a firmware update the print thread waits for the user, and the app keeps a
        // success dialog pending for its next screen.
        PrintService.updateFinished();
        // Both flags are static on the application, so they are cleared here whatever the test
        // left in them.
        PickitApplication.showUpgradeSuccess = false;
        PickitApplication.showUpgradeFail = false;
        if (screen != null) screen.pause().stop().destroy();
        printService.destroy();
        // Each print or discovery thread still alive gets up to 10 s to end before the printer
        // stops, so none runs on into the next test.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t instanceof PrintService.PrintThread || t instanceof P2PService.DeviceDiscoveryThread) t.join(10000);
        printer.stop();
    }

    /** Runs the main looper (where the services post their news) until the condition holds. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            // The condition is checked first on each pass. The test fails with "timed out" only
            // after 30 s of wall time, not looper time.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            // The sleep lets the service and printer threads make progress between idles of the
            // main looper.
            Thread.sleep(20);
        }
    }

    String event() throws InterruptedException {
        // Returns null when no event arrives within 30 s, which then fails the equality checks in
        // the tests.
        return printer.events.poll(30, TimeUnit.SECONDS);
    }

    /** The next event that starts so, passing over others. */
    String eventStarting(String start) throws InterruptedException {
        String e = event();
        while (e != null && !e.startsWith(start)) e = event();
        return e;
    }

    static String dialogText() {
        // Assumes a dialog has already been shown. It is called inside until only after one
        // exists.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textview_dialog_connect)).getText().toString();
    }

    /** A made 900x1200 photo, prepared for printing as the screens prepare it. */
    String job() throws Exception {
        // Writes a solid 900x1200 JPEG. preparePrint then rewrites the same path in place at the
        // print size, using the photo's EXIF orientation and the configured sharpening.
        Bitmap b = Bitmap.createBitmap(900, 1200, Bitmap.Config.ARGB_8888);
        new Canvas(b).drawColor(Color.rgb(30, 120, 200));
        File f = tmp.newFile();
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Utils.preparePrint(f.getPath(), f.getPath(), Constants.PRINT_WIDTH, Constants.PRINT_HEIGHT,
                Utils.getOrientation(f.getPath()), Constants.sharpenMethod);
        return f.getPath();
    }

    static P2PService.PrinterDevice loopbackPrinter() {
        P2PService.PrinterDevice d = new P2PService().new PrinterDevice();
        d.address = InetAddress.getLoopbackAddress();
        return d;
    }

    <T extends PickitActivity> T show(Class<T> c) {
        ActivityController<T> ac = Robolectric.buildActivity(c).setup();
        // Kept for tearDown; a later call to show replaces it.
        screen = ac;
        return ac.get();
    }

    static String text(PickitActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void p2pServiceListsStandInPrinter() throws Exception {
        WiFiHandlerTest.loopbackWifi();
        P2PService.disableWifiWidi = false;
        P2PService.useAccessoryMode = false;
        P2PService.appInitializationDone = true;
        show(FrontScreen.class);
        // Created after the static switches and the front screen, so it starts with them in place.
        // It is destroyed in finally.
        ServiceController<P2PService> p2p = Robolectric.buildService(P2PService.class).create();
        try {
            until(() -> !P2PService.availableDevices.isEmpty());
            P2PService.PrinterDevice d = P2PService.availableDevices.get(0);
            assertEquals("Pickit-StandIn", d.deviceName);
            assertEquals(20, d.deviceType);
            assertEquals(80, d.batteryLevel);
            assertEquals(InetAddress.getLoopbackAddress(), d.address);
        } finally {
            p2p.destroy();
        }
    }

    @Test
    public void preparedPhotoReachesPrinterAtPrintSizeWithCopies() throws Exception {
        int width = Constants.PRINT_WIDTH, height = Constants.PRINT_HEIGHT;
        // Two copies. The file is decoded between the "print" and "printed" events, so it exists
        // once "print" has been reported.
        PrintService.addPrintJob(job(), 2, loopbackPrinter());
        assertEquals("print print-1.jpg copies 2", event());
        Bitmap b = BitmapFactory.decodeFile(new File(received, "print-1.jpg").getPath());
        // The equal sizes show that the 900x1200 photo, brought to print size in job, reaches the
        // printer at exactly that size.
        assertEquals(width, b.getWidth());
        assertEquals(height, b.getHeight());
        assertEquals("printed print-1.jpg", event());
    }

    @Test
    public void printStatusShowsProgressAndSuccess() throws Exception {
        PrintStatus status = show(PrintStatus.class);
        PrintService.addPrintJob(job(), 1, loopbackPrinter());
        Set<String> seen = new HashSet<>();
        // seen.add is true only for a text not seen before. The poll ends on the pass that first
        // adds Success, after collecting each distinct status read along the way. A status shown
        // for less than about one 20 ms pass can be missed.
        until(() -> seen.add(text(status, R.id.textview_print_status)) && seen.contains("Success"));
        assertTrue(seen.toString(), seen.contains("Printing cyan 1/1"));
    }

    @Test
    public void errorStatusIsShownAndResumeAndCancelAnswerIt() throws Exception {
        PrintStatus status = show(PrintStatus.class);
        Button button = status.findViewById(R.id.button_print_status_cancel);
        // Set before the job is queued, so the printer reports error 21 while this job prints.
        printer.reportError(21);
        PrintService.addPrintJob(job(), 1, loopbackPrinter());
        until(() -> text(status, R.id.textview_print_status).equals("Replace the cassette"));
        // While the error is shown, the cancel button acts as a resume button.
        assertEquals(status.getString(R.string.resume_print), button.getText().toString());
        button.performClick();
        // The events arrive in this order: the job, the error, the resume sent by the click, then
        // completion.
        assertEquals("print print-1.jpg copies 1", event());
        assertEquals("error 21", event());
        assertEquals("resumed", event());
        assertEquals("printed print-1.jpg", event());

        printer.reportError(23);
        // The same printer is used, so this is its second received file, print-2.jpg.
        PrintService.addPrintJob(job(), 1, loopbackPrinter());
        until(() -> text(status, R.id.textview_print_status).equals("Insert a cassette"));
        // Advances looper time by 5 s before reading the dialog, which the test expects to be
        // showing by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.textview_dialog_connect)).getText().toString().startsWith("Insert a cassette"));
        // Cancelling from the dialog ends the job. The printer's last event is "cancelled", and no
        // "printed" event follows.
        dialog.findViewById(R.id.imageview_dialog_connect_message_cancel).performClick();
        assertEquals("print print-2.jpg copies 1", event());
        assertEquals("error 23", event());
        assertEquals("cancelled", event());
    }

    @Test
    public void olderFirmwareIsConfirmedAndSentWhole() throws Exception {
        printer.reportOldFirmware();
        // A zero flash time makes the printer report the update finished at once.
        printer.flashMillis = 0;
        show(PrintStatus.class);
        PrintService.addPrintJob(job(), 1, loopbackPrinter());
        until(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.textview_dialog_connect)).getText().toString()
                .startsWith(RuntimeEnvironment.getApplication().getString(R.string.new_firmware_availabe)));
        dialog.findViewById(R.id.imageview_dialog_connect_message_ok).performClick();
        // 6000 bytes is the whole asset, as the byte comparison below confirms, so the firmware
        // arrives in a single file.
        assertEquals("firmware firmware-1.bin 6000 bytes", event());
        try (InputStream asset = RuntimeEnvironment.getApplication().getAssets().open("firmware_mrvl.png")) {
            assertArrayEquals(Utils.readFile(asset), Files.readAllBytes(new File(received, "firmware-1.bin").toPath()));
        }
        // The printer reports it finished at once, which the app takes for a failed update.
        until(() -> PickitApplication.showUpgradeFail);
        assertFalse(PickitApplication.showUpgradeSuccess);
    }

    @Test
    public void finishedFirmwareUpdateIsConfirmedAndClosesTheScreen() throws Exception {
        printer.reportOldFirmware();
        PrintStatus status = show(PrintStatus.class);
        PrintService.addPrintJob(job(), 1, loopbackPrinter());
        until(() -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.imageview_dialog_connect_message_ok).performClick();
        String done = status.getString(R.string.update_successful);
        // The success message replaces the confirmation in the latest dialog. Its OK button closes
        // PrintStatus.
        until(() -> dialogText().startsWith(done));
        ShadowDialog.getLatestDialog().findViewById(R.id.imageview_dialog_connect_message_ok).performClick();
        assertTrue(status.isFinishing());
    }

    @Test
    public void nextJobPrintsAfterASessionIsPurgedOrLeftByThePrinter() throws Exception {
        // Two more jobs are prepared before the first is queued, so each later job is queued with
        // no preparation delay.
        String second = job(), third = job();
        PrintService.addPrintJob(job(), 1, loopbackPrinter());
        assertEquals("print print-1.jpg copies 1", event());
        // Purging drops the open session, yet the next job must still start a new one and arrive.
        PrintService.purgeAllJobs();
        PrintService.addPrintJob(second, 1, loopbackPrinter());
        // eventStarting passes over any other events the printer reports between the jobs.
        assertEquals("print print-2.jpg copies 1", eventStarting("print "));
        // The printer drops the connection itself, and the third job must still reach it as
        // print-3.jpg.
        printer.disconnect();
        PrintService.addPrintJob(third, 1, loopbackPrinter());
        assertEquals("print print-3.jpg copies 1", eventStarting("print "));
    }

    @Test
    public void unreadableJobReleasesItsWakeLockAndLeavesTheQueue() throws Exception {
        // A path in the received folder that was never written, so the job cannot be read.
        PrintService.addPrintJob(new File(received, "missing.jpg").getPath(), 1, loopbackPrinter());
        until(() -> PrintService.getPrintQueue().isEmpty());
        // The latest wake lock must be let go even though the job failed.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void printButtonAmongSeveralPrintersOnlyOpensThePicker() throws Exception {
        FrontScreen front = show(FrontScreen.class);
        front.setContentView(R.layout.activity_phonecase_imageselect);
        List<Integer> sent = new ArrayList<>();
        // Records the what of each message the dialog sends.
        PrintDialog dialog = new PrintDialog(front, new Handler(Looper.getMainLooper()) {
            @Override public void handleMessage(Message m) { sent.add(m.what); }
        }, false, true);
        // Two printers in the static p2p list. The list is cleared in finally.
        P2PService.p2pList.add(loopbackPrinter());
        P2PService.p2pList.add(loopbackPrinter());
        try {
            dialog.onResume();
            dialog.printButton.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertNotNull(ShadowDialog.getLatestDialog());
            // With several printers, the button only opens the picker dialog and sends no message
            // to the handler.
            assertEquals("[]", sent.toString());
        } finally {
            dialog.onPause();
            P2PService.p2pList.clear();
        }
    }

    @Test
    public void firmwareSuccessDialogWaitsWithoutStoppingTheScreen() throws Exception {
        show(FrontScreen.class);
        PickitApplication.showUpgradeSuccess = true;
        long start = System.currentTimeMillis();
        // idleFor advances looper time, not wall time. If 6 s of it pass in under 5 s of real
        // time, the dialog is being delayed through the looper and not by a blocking wait on the
        // main thread.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(System.currentTimeMillis() - start < 5000);
        // By 18 s of looper time in total, the success dialog must be showing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.imageview_dialog_connect_message_ok).performClick();
        // closeOnResume is a static flag on the application, so it is put back to false before
        // later tests.
        PickitApplication.closeOnResume = false;
    }

    @Test
    public void printerButtonReachesFrontScreen() throws Exception {
        FrontScreen front = show(FrontScreen.class);
        printer.pressPrintButton();
        // The job makes the app talk to the printer, and the press reported over that exchange
        // must reach the front screen's printButtonPressedEvent.
        PrintService.addPrintJob(job(), 1, loopbackPrinter());
        until(() -> front.pressed);
    }
}

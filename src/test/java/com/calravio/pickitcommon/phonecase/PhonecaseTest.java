/*
 * Drives the phone-case screens end to end under Robolectric against a PhonecaseServer that serves
 * PNGs from a temporary folder. Before each test, serve writes the images, points the Phonecase
 * and SearchFragment static URLs at the server and preselects the iPhone 6 crop and total images.
 * After each test, stop shuts the server down. The tests tap through model choice, category
 * designs, the album and search, then use assertPreview to check the composed preview's rim and
 * centre colours. The print test also runs PrintService and P2PService against a StandInPrinter
 * and inspects the JPEG it receives.
 */
package com.calravio.pickitcommon.phonecase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.provider.MediaStore;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calravio.pickitcommon.R;
import com.calravio.pickitcommon.print.ppvp.P2PService;
import com.calravio.pickitcommon.print.ppvp.PrintService;
import com.calravio.pickitcommon.print.ppvp.WiFiHandlerTest;

import hosts.PhonecaseServer;
import mediastore.FolderMediaProvider;
import printer.StandInPrinter;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ContentProviderController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PhonecaseTest {
    /**
     * ARGB colours written into the test images and read back from the screens. OUTLINE fills
     * crop.png's rim, DESIGN is the one category design and SKY is the "blue sky" search picture,
     * so a pixel's colour tells which image got through.
     */
    static final int OUTLINE = 0xff000000, DESIGN = 0xff00ff00, SKY = 0xff0000ff;

    /**
     * A fresh folder for each test, deleted afterwards. It is the server's root, so renaming or
     * adding files in it changes what the server lists.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Started in serve and stopped in stop, so each test gets a server over its own folder.
     */
    PhonecaseServer server;

    /** A 30 x 40 image of one colour; a case outline is clear inside a 5-pixel rim. */
    static void png(File root, String path, int color, boolean outline) throws Exception {
        Bitmap b = Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        // Sets x 5..24 and y 5..34 to 0, which is fully transparent, leaving a 5-pixel opaque rim
        // on each side of the 30 x 40 image. assertPreview reads (1,1) in the rim and (15,20) in
        // the clear middle, where the chosen picture should show through.
        for (int x = 5; outline && x < 25; x++) for (int y = 5; y < 35; y++) b.setPixel(x, y, 0);
        File f = new File(root, path);
        // Creates nested folders such as phones/android/Pixel, because FileOutputStream does not
        // create them.
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            // PNG is lossless, so the colours compared later come back exactly; the quality
            // argument has no effect for PNG.
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    static String id(String path) throws Exception {
        // Form-encodes a path relative to the server root, turning a space into "+" and "/" into
        // %2F. This is the form the tests expect in Phonecase's crop and total image fields.
        return URLEncoder.encode(path, "UTF-8");
    }

    static void waitFor(Callable<Boolean> done) throws Exception {
        // Polls up to 1000 times. Each round runs the main-looper work due within the next 20 ms
        // of scheduler time, checks done, and then sleeps 10 ms of real time so background threads
        // can progress; it fails only after all rounds.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.call()) return;
            Thread.sleep(10);
        }
        fail("timed out");
    }

    @Before
    public void serve() throws Exception {
        File root = tmp.getRoot();
        // One iPhone folder and two Android folders, which is where the counts of 1 and 2 in the
        // model-list test come from.
        for (String phone : new String[] {"iphone/iPhone 6", "android/Galaxy", "android/Pixel"}) {
            png(root, "phones/" + phone + "/case.png", 0xff808080, false);
            png(root, "phones/" + phone + "/total.png", 0xffc0c0c0, false);
            png(root, "phones/" + phone + "/crop.png", OUTLINE, true);
        }
        png(root, "categories/Flowers/green.png", DESIGN, false);
        png(root, "search/blue sky.png", SKY, false);
        png(root, "search/red car.png", 0xffff0000, false);
        // Built only after all PNGs are written. The static URL and image fields below are set
        // before any test builds a screen.
        server = new PhonecaseServer(root, 0);
        Phonecase.SERVER_URL = server.caseUrl();
        Phonecase.GET_IMAGE_URL = Phonecase.SERVER_URL + "getImage?id=";
        SearchFragment.SEARCH_URL = server.searchUrl();
        // Preselects the iPhone 6 images, so PhonecaseImageSelect can be opened directly without
        // going through model choice; its OUTLINE rim is what assertPreview checks.
        Phonecase.phoneCaseCropImage = id("phones/iphone/iPhone 6/crop.png");
        Phonecase.phoneCaseTotalImage = id("phones/iphone/iPhone 6/total.png");
    }

    @After
    public void stop() {
        // Shuts the server down so the next test's serve can start a new one over its own folder.
        server.stop();
    }

    @Test
    public void emptyPhoneListsSelectNothing() throws Exception {
        // The server lists no phones, as after a failed request.
        new File(tmp.getRoot(), "phones").renameTo(new File(tmp.getRoot(), "none"));
        // The folder is renamed before the activity is built, so the very first phone request
        // already finds nothing.
        Phonecase a = Robolectric.buildActivity(Phonecase.class).setup().get();
        final ListView list = (ListView) a.findViewById(R.id.mobile_list);
        // Waits only for an adapter and not for a count, because the list is expected to stay
        // empty.
        waitFor(() -> list.getAdapter() != null);
        a.findViewById(R.id.imageview_phonecase_android).performClick();
        // Switching to the Android tab on an empty result must leave an empty list and not throw.
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void picksAndroidModelAndConfirms() throws Exception {
        Phonecase a = Robolectric.buildActivity(Phonecase.class).setup().get();
        final ListView list = (ListView) a.findViewById(R.id.mobile_list);
        // A count of 1 matches the single folder under phones/iphone.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        a.findViewById(R.id.imageview_phonecase_android).performClick();
        // The two Android folders; position 1 is Pixel, which the next two assertions confirm by
        // name and by crop id.
        assertEquals(2, list.getAdapter().getCount());
        shadowOf(list).performItemClick(1);
        assertEquals("Pixel", Phonecase.phoneCaseText);
        assertEquals(id("phones/android/Pixel/crop.png"), Phonecase.phoneCaseCropImage);
        final ImageView preview = (ImageView) a.findViewById(R.id.imageview_phonecase_selectphone);
        // The selected phone's preview loads asynchronously, so the test waits for it before
        // pressing confirm.
        waitFor(() -> preview.getDrawable() != null);

        ArrayList<View> confirm = new ArrayList<View>();
        // Finds the confirm button by its label text rather than by an id.
        a.getWindow().getDecorView().findViewsWithText(confirm, a.getString(R.string.phonecase_confirm), View.FIND_VIEWS_WITH_TEXT);
        confirm.get(0).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(PhonecaseImageSelect.class.getName(), next.getComponent().getClassName());
    }

    /** The preview shows the outline's rim and, inside it, the picture chosen. */
    static void assertPreview(final PhonecaseImageSelect a, int color) throws Exception {
        // The fragment, its view and its drawable can each still be null for a while, so all three
        // are checked in that order before the drawable is read.
        waitFor(() -> a.previewFragment != null && a.previewFragment.previewView != null
                && a.previewFragment.previewView.getDrawable() != null);
        Bitmap shown = ((BitmapDrawable) a.previewFragment.previewView.getDrawable()).getBitmap();
        // (1,1) lies in the crop outline's opaque rim and (15,20) in its transparent middle, where
        // the chosen picture must show.
        assertEquals(OUTLINE, shown.getPixel(1, 1));
        assertEquals(color, shown.getPixel(15, 20));
        // The composed case is also expected on disk as crop.png in the activity's cache folder.
        assertTrue(new File(a.getCacheDir(), "crop.png").isFile());
    }

    /** The designs screen once the first category's grid shows. */
    static PhonecaseImageSelect showDesigns() throws Exception {
        final PhonecaseImageSelect a = Robolectric.buildActivity(PhonecaseImageSelect.class).setup().get();
        final AdapterView<?> categories = (AdapterView<?>) a.findViewById(R.id.phonecase_category_list);
        // A count of 1 because Flowers is the only category folder.
        waitFor(() -> categories.getAdapter() != null && categories.getAdapter().getCount() == 1);
        // A null view and an id of 0 are enough for the item listener to receive position 0.
        categories.performItemClick(null, 0, 0);
        final AdapterView<?> grid = (AdapterView<?>) a.findViewById(R.id.gridview_phonecase);
        // One item, green.png, once the grid becomes visible.
        waitFor(() -> grid.getVisibility() == View.VISIBLE && grid.getAdapter().getCount() == 1);
        return a;
    }

    static PhonecaseImageSelect pickDesign() throws Exception {
        final PhonecaseImageSelect a = showDesigns();
        ((AdapterView<?>) a.findViewById(R.id.gridview_phonecase)).performItemClick(null, 0, 0);
        assertPreview(a, DESIGN);
        return a;
    }

    @Test
    public void designFromCategoryShowsOnCase() throws Exception {
        pickDesign();
    }

    @Test
    public void gridKeepsItsListWhileTheNextLoads() throws Exception {
        PhonecaseImageSelect a = showDesigns();
        // Adds a second design to Flowers after the grid already shows one, so reloading the
        // category should yield two.
        png(tmp.getRoot(), "categories/Flowers/more.png", SKY, false);
        final AdapterView<?> grid = (AdapterView<?>) a.findViewById(R.id.gridview_phonecase);
        // The designs load at once, in the tap; the grid's list changes only on the UI thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ((AdapterView<?>) a.findViewById(R.id.phonecase_category_list)).performItemClick(null, 0, 0);
        // Puts back the normal AsyncTask executor so later steps and tests are not run inline.
        ShadowPausedAsyncTask.reset();
        // The load has run inside the tap, but its result has not reached the main looper yet, so
        // the grid must still hold the old single design and not an empty list.
        assertEquals(1, grid.getAdapter().getCount());
        waitFor(() -> grid.getAdapter().getCount() == 2);
    }

    @Test
    public void categoriesArrivingAfterAnotherTabAreDropped() throws Exception {
        final ArrayList<Runnable> held = new ArrayList<Runnable>();
        // Holds every AsyncTask body instead of running it, so the category load started during
        // setup stays pending.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        PhonecaseImageSelect a = Robolectric.buildActivity(PhonecaseImageSelect.class).setup().get();
        // Switches to the search tab before any category result exists.
        a.findViewById(R.id.phonecase_google).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowPausedAsyncTask.reset();
        // Runs the held loads only after the tab switch; the idle that follows delivers their
        // results.
        for (Runnable r : held) r.run();
        shadowOf(Looper.getMainLooper()).idle();
        // The search field is still there, so the late category result did not replace the search
        // tab.
        assertNotNull(a.findViewById(R.id.edittext_phonecase_search));
    }

    @Test
    public void albumPictureShowsOnCase() throws Exception {
        // One red picture in a Trips folder under DCIM, the folder FolderMediaProvider is given.
        png(tmp.newFolder("DCIM"), "Trips/red.png", 0xffff0000, false);
        // Registers that provider under MediaStore's authority, so the album screen's media
        // queries read this folder.
        ContentProviderController.of(new FolderMediaProvider(new File(tmp.getRoot(), "DCIM"))).create(MediaStore.AUTHORITY);
        ActivityController<PhonecaseImageSelect> controller = Robolectric.buildActivity(PhonecaseImageSelect.class).setup();
        PhonecaseImageSelect a = controller.get();
        a.findViewById(R.id.phonecase_album).performClick();
        // Two taps in turn: first the cell holding a text_item in one grid, then the cell holding
        // a thumbnail in the other grid.
        for (final int[] ids : new int[][] {{R.id.gallery_gridview_layout_grid, R.id.text_item},
                {R.id.gallery_gridview_layout_bucket_grid, R.id.imageview_thumbnail}}) {
            // Waits until the grid exists and has a cell laid out, because it appears and fills
            // only after loading.
            waitFor(() -> a.findViewById(ids[0]) != null && a.findViewById(ids[0]).findViewById(ids[1]) != null);
            AdapterView<?> grid = (AdapterView<?>) a.findViewById(ids[0]);
            View cell = grid.findViewById(ids[1]);
            // getPositionForView turns the found cell into its adapter position for the click.
            grid.performItemClick(cell, grid.getPositionForView(cell), 0);
        }
        assertPreview(a, 0xffff0000);
        // Destroying the screen stops its gallery fragments' loader threads.
        controller.pause().stop().destroy();
    }

    @Test
    public void printSendsCaseAndStatusFollowsJob() throws Exception {
        // Serves from its own folder: the received job lands there as print-1.jpg, and its events
        // queue reports each command.
        StandInPrinter printer = new StandInPrinter(tmp.newFolder("printer"));
        printer.start();
        ServiceController<PrintService> service = Robolectric.buildService(PrintService.class).create();
        // loopbackWifi from WiFiHandlerTest and the three P2PService statics are all set before
        // P2PService is created below.
        WiFiHandlerTest.loopbackWifi();
        P2PService.disableWifiWidi = false;
        P2PService.useAccessoryMode = false;
        P2PService.appInitializationDone = true;
        ServiceController<P2PService> p2p = null;
        try {
            final PhonecaseImageSelect a = pickDesign();
            // P2PService is created only after the design is picked; the test then polls until
            // printButton is enabled.
            p2p = Robolectric.buildService(P2PService.class).create();
            waitFor(() -> a.printButton.isEnabled());
            a.findViewById(R.id.btn_titlebar_print).performClick();
            // Robolectric records a started activity instead of launching it, so the status screen
            // is checked by class and then built separately.
            waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
            assertEquals(PhonecasePrintStatus.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
            final PhonecasePrintStatus status = Robolectric.buildActivity(PhonecasePrintStatus.class).setup().get();
            final TextView text = (TextView) status.findViewById(R.id.textview_phonecase_printstatus);
            final Set<String> seen = new HashSet<String>();
            // seen.add is true only for a text not seen before, so the wait ends the first time
            // the status text reads the success string; a repeated older text keeps it waiting.
            waitFor(() -> seen.add(text.getText().toString()) && seen.contains(status.getString(R.string.success)));
            assertTrue(status.finalViewBase.getDrawable() != null);
            // poll waits up to 30 s and returns null on timeout, which fails the equals; one job
            // named print-1.jpg with one copy is expected.
            assertEquals("print print-1.jpg copies 1", printer.events.poll(30, TimeUnit.SECONDS));
            Bitmap printed = BitmapFactory.decodeFile(new File(tmp.getRoot(), "printer/print-1.jpg").getPath());
            int centre = printed.getPixel(printed.getWidth() / 2, printed.getHeight() / 2);
            // Keeps red low and green above 0xe0 at the centre of the print, with slack for JPEG
            // loss, showing that the DESIGN green reached the printed case.
            assertTrue(Integer.toHexString(centre), (centre & 0xff00ff) < 0x200020 && (centre & 0xff00) > 0xe000);
        } finally {
            if (p2p != null) p2p.destroy();
            service.destroy();
            // After destroy, waits up to 10 s for each print and discovery thread to end so none
            // acts during the next test. The printer is stopped last, after the threads that talk
            // to it.
            for (Thread t : Thread.getAllStackTraces().keySet())
                if (t instanceof PrintService.PrintThread || t instanceof P2PService.DeviceDiscoveryThread) t.join(10000);
            printer.stop();
        }
    }

    @Test
    public void closedStatusScreenHearsNoMore() throws Exception {
        ServiceController<PrintService> service = Robolectric.buildService(PrintService.class).create();
        try {
            ActivityController<PhonecasePrintStatus> controller = Robolectric.buildActivity(PhonecasePrintStatus.class).setup();
            // The status screen is fully destroyed before the service sends its message.
            controller.pause().stop().destroy();
            // 2: the printer asks to confirm a firmware update.
            service.get().printControllerHandler.sendEmptyMessage(2);
            shadowOf(Looper.getMainLooper()).idle();
            // The destroyed screen must not react, so its firmwareUpdating flag stays false.
            assertFalse(controller.get().firmwareUpdating);
        } finally {
            // Runs whatever the outcome, before the service is destroyed.
            PrintService.stopFirmwareUpdateContinue();
            service.destroy();
            // Its print thread ends before the next test starts a service, or both would print.
            for (Thread t : Thread.getAllStackTraces().keySet())
                if (t instanceof PrintService.PrintThread) t.join(10000);
        }
    }

    @Test
    public void searchResultShowsOnCase() throws Exception {
        final PhonecaseImageSelect a = Robolectric.buildActivity(PhonecaseImageSelect.class).setup().get();
        a.findViewById(R.id.phonecase_google).performClick();
        // Runs the work posted by the tab switch so the search field exists before setText.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) a.findViewById(R.id.edittext_phonecase_search)).setText("sky");
        a.findViewById(R.id.btn_phonecase_search).performClick();
        final AdapterView<?> grid = (AdapterView<?>) a.findViewById(R.id.gridview_phonecase_search);
        // Exactly one result, which the SKY check below identifies as blue sky.png.
        waitFor(() -> grid.getAdapter().getCount() == 1);
        grid.performItemClick(null, 0, 0);
        assertPreview(a, SKY);
    }
}

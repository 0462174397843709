package com.calravio.pickit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.calravio.pickit.common.Utils;
import com.calravio.pickitcommon.camera.CameraPreviewActivity;
import com.calravio.pickitcommon.common.Constants;
import com.calravio.pickitcommon.commonui.ButtonWithText;
import com.calravio.pickitcommon.gallery.GalleryActivity;
import com.calravio.pickitcommon.gallery.GalleryBucketActivity;
import com.calravio.pickitcommon.gallery.GalleryScrollActivity;
import com.calravio.pickitcommon.gallery.VideoGalleryBucketActivity;
import com.calravio.pickitcommon.preview.PreviewActivity;
import com.calravio.pickitcommon.print.ppvp.P2PService;
import com.pelratia.gallery.DateViewFragment;
import com.pelratia.gallery.MonthViewFragment;
import com.pelratia.gallery.ScrollViewFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import standin.StorePage;

/** The jobs the app does from its home screen, with its host and stand-ins (see Host). */
@RunWith(RobolectricTestRunner.class)
public class LandingTest {
    /**
     * Made on the first setUp and reused by later tests. A test that adds a file here deletes it
     * again.
     */
    static File pictures;
    Host host;

    @Before
    public void setUp() throws Exception {
        if (pictures == null) {
            pictures = Host.makePictures(Files.createTempDirectory("pictures").toFile());
        }
        // A fresh host for every test. The store version 1.0 is what infoOpens expects to see.
        host = new Host(pictures, "1.0");
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    LandingActivity home(Intent intent) {
        LandingActivity home = host.launch(LandingActivity.class, intent);
        // Fails the test if discovery finds no printer within 20 s.
        assertTrue(host.runUntil(() -> !P2PService.availableDevices.isEmpty(), 20000));
        return home;
    }

    Activity open(Activity from, int button) throws Exception {
        from.findViewById(button).performClick();
        // The click only starts the activity. next launches it so it can be used.
        return host.next(from);
    }

    /** Taps the index-th cell (a view of cellId) of the activity's grid, as a finger would. */
    void tap(Activity activity, int gridId, int cellId, int index) {
        AdapterView<?> grid = activity.findViewById(gridId);
        // Cells are filled in by the gallery loader, so this waits until at least index + 1 are
        // present.
        assertTrue(host.runUntil(() -> views(grid, cellId).size() > index, 10000));
        View cell = views(grid, cellId).get(index);
        // performItemClick goes through the grid's item listener, just as a tap does, using the
        // cell's adapter position.
        grid.performItemClick(cell, grid.getPositionForView(cell), 0);
        host.run(300);
    }

    /** Views of the given id under root (and in the views that cells keep as tags). */
    static List<View> views(View root, int id) {
        List<View> found = new ArrayList<>();
        if (root.getId() == id) {
            found.add(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            found.addAll(views(((ViewGroup) root).getChildAt(i), id));
        }
        // Cells may keep a view in their tag, and that view is searched too.
        if (root.getTag() instanceof View) {
            found.addAll(views((View) root.getTag(), id));
        }
        return found;
    }

    static Set<String> texts(View root, int id) {
        Set<String> texts = new HashSet<>();
        for (View v : views(root, id)) {
            // Every view with this id must be a TextView. The set merges duplicates, so the two
            // Beach pictures give one date header.
            texts.add(((TextView) v).getText().toString());
        }
        return texts;
    }

    void printAndWait(Activity activity, int count) {
        // Waits until the print button is enabled before clicking it.
        assertTrue(host.runUntil(() -> activity.findViewById(R.id.btn_titlebar_print).isEnabled(), 10000));
        activity.findViewById(R.id.btn_titlebar_print).performClick();
        // count is the total number of prints in the folder, not the new ones. A second print
        // waits for 2.
        assertTrue(host.runUntil(() -> host.printedCount() >= count, 30000));
    }

    @Test
    public void homeShowsFoundPrinterAndBattery() {
        LandingActivity home = home(new Intent(Intent.ACTION_MAIN));
        host.run(300);
        assertEquals(host.printer.name, P2PService.availableDevices.get(0).deviceName);
        assertEquals(home.getString(R.string.printer_found), ((TextView) home.findViewById(R.id.textview_connection)).getText().toString());
        assertEquals(R.drawable.battery_90, shadowOf(home.findViewById(R.id.connectionStatusButton).getBackground()).getCreatedFromResId());
    }

    @Test
    public void galleryOpensByFolderDateAndMonth() throws Exception {
        GalleryActivity gallery = (GalleryActivity) open(home(new Intent(Intent.ACTION_MAIN)), R.id.galleryButton);
        View shown = gallery.findViewById(R.id.gallery_placeholder);
        assertTrue(host.runUntil(() -> texts(shown, R.id.text_item).equals(Set.of("Beach", "Garden")), 10000));
        gallery.findViewById(R.id.radio_date).performClick();
        // Three dates but four pictures, because Beach's two share 2024-07-14.
        assertTrue(host.runUntil(() -> texts(shown, R.id.headerText).equals(Set.of("2024. 07. 14", "2024. 08. 02", "2024. 08. 20")), 10000));
        assertEquals(DateViewFragment.class, gallery.getSupportFragmentManager().findFragmentById(R.id.gallery_placeholder).getClass());
        // The month button is clicked only once it is clickable again after the date view loads.
        assertTrue(host.runUntil(() -> gallery.findViewById(R.id.radio_month).isClickable(), 10000));
        gallery.findViewById(R.id.radio_month).performClick();
        assertTrue(host.runUntil(() -> texts(shown, R.id.headerText).equals(Set.of("2024. 07", "2024. 08")), 10000));
        assertEquals(MonthViewFragment.class, gallery.getSupportFragmentManager().findFragmentById(R.id.gallery_placeholder).getClass());
    }

    @Test
    public void pictureOpensInViewerAndPrints() throws Exception {
        GalleryActivity gallery = (GalleryActivity) open(home(new Intent(Intent.ACTION_MAIN)), R.id.galleryButton);
        tap(gallery, R.id.gallery_gridview_layout_grid, R.id.text_item, 0);
        GalleryBucketActivity folder = (GalleryBucketActivity) host.next(gallery);
        // Cell 0 of the folder grid is the first picture, and tapping it opens the viewer.
        tap(folder, R.id.gallery_gridview_layout_bucket_grid, R.id.Rl_square, 0);
        GalleryScrollActivity viewer = (GalleryScrollActivity) host.next(folder);
        printAndWait(viewer, 1);
        assertEquals(host.printer.name, ((ButtonWithText) viewer.findViewById(R.id.btn_titlebar_print)).getText());
    }

    @Test
    public void multiSelectInFolderPrintsSeveral() throws Exception {
        GalleryActivity gallery = (GalleryActivity) open(home(new Intent(Intent.ACTION_MAIN)), R.id.galleryButton);
        tap(gallery, R.id.gallery_gridview_layout_grid, R.id.text_item, 0);
        GalleryBucketActivity folder = (GalleryBucketActivity) host.next(gallery);
        // The apply button is clicked before the taps, so the two taps below select both pictures.
        folder.findViewById(R.id.btn_titlebar_apply).performClick();
        host.run(300);
        tap(folder, R.id.gallery_gridview_layout_bucket_grid, R.id.Rl_square, 0);
        tap(folder, R.id.gallery_gridview_layout_bucket_grid, R.id.Rl_square, 1);
        printAndWait(folder, 2);
    }

    @Test
    public void bucketPrintsTheSelectedPicturesThatCanBeRead() throws Exception {
        home(new Intent(Intent.ACTION_MAIN));
        File beach = new File(pictures, "Beach");
        File broken = new File(beach, "IMG_9.jpg");
        // Three bytes do not decode as an image. The file sits in Beach next to the two readable
        // pictures, so at least one print is expected.
        Files.write(broken.toPath(), new byte[] {1, 2, 3});
        try {
            // The bucket is chosen by the hash code of the folder's lower-cased absolute path,
            // passed as a string.
            Intent bucketOfBeach = new Intent().putExtra("load_type", 1)
                    .putExtra("load_parameter", String.valueOf(beach.getAbsolutePath().toLowerCase().hashCode()));
            VideoGalleryBucketActivity bucket = host.launch(VideoGalleryBucketActivity.class, bucketOfBeach);
            bucket.findViewById(R.id.btn_titlebar_apply).performClick();
            tap(bucket, R.id.gallery_gridview_layout_bucket_grid, R.id.Rl_square, 0);
            tap(bucket, R.id.gallery_gridview_layout_bucket_grid, R.id.Rl_square, 1);
            bucket.findViewById(R.id.btn_titlebar_print).performClick();
            assertTrue(host.runUntil(() -> bucket.findViewById(R.id.button_print_preview_print).isEnabled(), 10000));
            bucket.findViewById(R.id.button_print_preview_print).performClick();
            assertTrue(host.runUntil(() -> host.printedCount() >= 1, 30000));
        } finally {
            // Removed even if the test fails, so later tests see the same four pictures.
            broken.delete();
        }
    }

    @Test
    public void cameraPictureOpensCapturePreviewWhichPrintsAndEdits() throws Exception {
        LandingActivity home = home(new Intent(Intent.ACTION_MAIN));
        home.findViewById(R.id.cameraButton).performClick();
        // The capture intent carries the output URI. The test writes a picture there in place of
        // the camera.
        Intent capture = shadowOf(home).getNextStartedActivityForResult().intent;
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = home.getContentResolver().openOutputStream(output)) {
            Files.copy(new File(new File(pictures, "Beach"), "IMG_0.jpg").toPath(), out);
        }
        shadowOf(home).receiveResult(capture, Activity.RESULT_OK, new Intent());
        CameraPreviewActivity preview = (CameraPreviewActivity) host.next(home);
        printAndWait(preview, 1);
        preview.findViewById(R.id.btn_titlebar_polaroid).performClick();
        printAndWait(preview, 2);
        File[] prints = host.printed.listFiles((dir, name) -> name.endsWith(".jpg"));
        // Sorted by name. The checks take the first file as the plain print and the second as the
        // polaroid print.
        java.util.Arrays.sort(prints);
        assertNotEquals(0xFFFFFFFF, BitmapFactory.decodeFile(prints[0].getPath()).getPixel(10, 10));
        // OR-ing in 0x0F0F0F ignores the low four bits of each channel, so near-white JPEG noise
        // still passes. For example, 0xFFF3F8F1 | 0x0F0F0F = 0xFFFFFFFF.
        assertEquals(0xFFFFFFFF, BitmapFactory.decodeFile(prints[1].getPath()).getPixel(10, 10) | 0x0F0F0F);
        preview.findViewById(R.id.btn_titlebar_edit).performClick();
        assertEquals(PreviewActivity.class, host.next(preview).getClass());
    }

    @Test
    public void cameraPictureComesBackAfterTheProcessWasKilled() throws Exception {
        // Built directly rather than through host.launch, because the test destroys it itself.
        ActivityController<LandingActivity> first = Robolectric.buildActivity(LandingActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        first.get().findViewById(R.id.cameraButton).performClick();
        ShadowActivity.IntentForResult capture = shadowOf(first.get()).getNextStartedActivityForResult();
        Bundle state = new Bundle();
        // State is saved before destroy, as the system does before it kills the process.
        first.saveInstanceState(state).pause().stop().destroy();
        // Clearing the static field stands for the process death. The restored screen has only the
        // saved bundle to go on.
        ReflectionHelpers.setStaticField(LandingActivity.class, "tempFile", null);
        ActivityController<LandingActivity> again = Robolectric.buildActivity(LandingActivity.class, new Intent(Intent.ACTION_MAIN)).setup(state);
        // Added so that close destroys it.
        host.activities.add(again);
        // Answers with the original request code, as the camera app would.
        shadowOf(again.get()).callOnActivityResult(capture.requestCode, Activity.RESULT_OK, new Intent());
        Intent preview = shadowOf(again.get()).getNextStartedActivity();
        assertEquals(CameraPreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(capture.intent.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT).getLastPathSegment(),
                Uri.parse(preview.getStringExtra(Constants.CAMERA_CAPTURE_FILE_URI)).getLastPathSegment());
    }

    @Test
    public void squarePrinterPolaroidSizesTheSquarePicture() throws Exception {
        Intent intent = new Intent().putExtra(Constants.CAMERA_CAPTURE_FILE_URI, Uri.fromFile(new File(new File(pictures, "Beach"), "IMG_0.jpg")).toString());
        // The flag is static, so the finally block resets it for the other tests.
        ScrollViewFragment.squarePrinterMode = true;
        try {
            CameraPreviewActivity preview = host.launch(CameraPreviewActivity.class, intent);
            preview.findViewById(R.id.btn_titlebar_polaroid).performClick();
            host.run(300);
            View square = preview.findViewById(R.id.camera_preview_page_imageview_polaroid_square);
            assertTrue(square.isShown());
            // In square mode the square view carries a left margin and the portrait view none.
            assertTrue(((ViewGroup.MarginLayoutParams) square.getLayoutParams()).leftMargin > 0);
            assertEquals(0, ((ViewGroup.MarginLayoutParams) preview.findViewById(R.id.camera_preview_page_imageview_polaroid_portrait).getLayoutParams()).leftMargin);
        } finally {
            ScrollViewFragment.squarePrinterMode = false;
        }
    }

    @Test
    public void sharedImageOpensPreview() throws Exception {
        Uri picture = Uri.fromFile(new File(new File(pictures, "Garden"), "IMG_2.jpg"));
        // A shared image needs no printer, so this launch does not wait for discovery.
        LandingActivity home = host.launch(LandingActivity.class, new Intent(Intent.ACTION_SEND)
                .setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, picture));
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(picture, started.getData());
    }

    @Test
    public void infoOpens() throws Exception {
        Activity info = open(host.launch(LandingActivity.class, new Intent(Intent.ACTION_MAIN)), R.id.infoButton);
        assertEquals(InfoActivity.class, info.getClass());
        assertEquals(info.getString(R.string.version) + " 1.0", ((TextView) info.findViewById(R.id.textview_info_version)).getText().toString());
    }

    @Test
    public void updateCheckShowsDialogForNewerStoreVersion() throws Exception {
        // A second store page with a newer version. The next Host sets STORE_URL back to its own
        // page.
        StorePage newer = new StorePage(host.app.getPackageName(), "1.1");
        Utils.STORE_URL = newer.url();
        host.launch(LandingActivity.class, new Intent(Intent.ACTION_MAIN));
        assertTrue(host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(host.app.getString(R.string.new_version_available), shadowOf(dialog).getTitle().toString());
        newer.stop();
    }
}

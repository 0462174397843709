/*
 * Robolectric tests that write three solid-colour JPEGs into a temporary DCIM folder, serve them
 * through a FolderMediaProvider registered as the media store, and then check what each gallery
 * fragment shows and does. Each test hosts a fragment in GalleryMain, or starts GalleryBucketView
 * or GalleryActivity, and drives the main looper with until() while loaders and thumbnail threads
 * finish. find() walks the view tree, including views held as tags, and texts() and
 * thumbnailsShown() read results from it. Controllers kept in started are torn down after each
 * test, and the static settings that some tests change are put back.
 */
package com.pelratia.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.calravio.pickitcommon.gallery.GalleryActivity;
import com.pelratia.gallery.data.GalleryItem;
import com.pelratia.gallery.helpers.Common;
import com.pelratia.gallery.helpers.ImageQueueLoader;
import com.pelratia.gallery.testapp.GalleryBucketView;
import com.pelratia.gallery.testapp.GalleryMain;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ContentProviderController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import mediastore.FolderMediaProvider;

/** The gallery's fragments over a made folder: Camera (5 and 12 March 2024) and Trips (12 March). */
@RunWith(RobolectricTestRunner.class)
public class GalleryFragmentsTest {
    /**
     * A fresh folder for each test, removed by JUnit afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Controllers that close() must tear down. Tests that build their own controller add it here
     * by hand unless they destroy it themselves.
     */
    final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void makePictures() throws Exception {
        // Camera and Trips become sub-folders of this root.
        File root = tmp.newFolder("DCIM");
        // a.jpg and c.jpg are 400 by 300 and b.jpg is 300 by 400, so a width check can tell the
        // pictures apart.
        picture(root, "Camera/a.jpg", 5, 9, Color.RED, 400, 300);
        picture(root, "Camera/b.jpg", 12, 10, Color.GREEN, 300, 400);
        picture(root, "Trips/c.jpg", 12, 11, Color.BLUE, 400, 300);
        // Registers the folder's provider under the media store authority before any activity is
        // started, so the fragments' queries reach these three files.
        ContentProviderController.of(new FolderMediaProvider(root)).create(MediaStore.AUTHORITY);
    }

    @After
    public void close() {
        for (ActivityController<?> c : started) {
            // Runs pause, stop and destroy in lifecycle order, so no activity from one test stays
            // alive into the next.
            c.pause().stop().destroy();
        }
        // These statics outlive a test. dayBucketSelectsUpToTheLimit and
        // squarePolaroidPageFitsThePictureToThePrintArea change them, so they are put back to 10
        // and false.
        Common.MAX_MULTI_SELECT = 10;
        ScrollViewFragment.squarePrinterMode = false;
        ScrollViewFragment.polaroidMode = false;
    }

    static void picture(File root, String name, int day, int hour, int color, int w, int h) throws Exception {
        File f = new File(root, name);
        // Creates the sub-folder, such as Camera, before the stream opens the file.
        f.getParentFile().mkdirs();
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // Quality 90 JPEG of one flat colour.
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // GregorianCalendar counts months from zero, so 2 is March. This gives each file a known
        // day and hour as its modification time.
        f.setLastModified(new GregorianCalendar(2024, 2, day, hour, 0).getTimeInMillis());
    }

    <T extends android.app.Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, resume and visible before it is
        // returned.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        started.add(c);
        return c.get();
    }

    /**
     * commitNow() attaches the fragment at once, so getView() is non-null as soon as host()
     * returns.
     */
    GalleryMain host(Fragment fragment) {
        GalleryMain main = start(GalleryMain.class, null);
        main.getSupportFragmentManager().beginTransaction().replace(R.id.gallery_placeholder, fragment).commitNow();
        return main;
    }

    /** Runs the main thread (loader results, layout, thumbnails) until done holds. */
    public static void until(BooleanSupplier done) throws InterruptedException {
        // Each round advances the looper clock by 20 ms and also sleeps 10 ms of real time, so
        // background threads can post their results. After 300 rounds, about 3 s of real time, the
        // assert below fails the test.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Views of the given id under root, in layout order. */
    public static List<View> find(View root, int id) {
        List<View> found = new ArrayList<>();
        // The root itself counts when its id matches.
        if (root.getId() == id) {
            found.add(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) root).getChildAt(i), id));
            }
        }
        // A View stored as a tag is searched as well, so views kept there and not in the hierarchy
        // are found too.
        if (root.getTag() instanceof View) {
            found.addAll(find((View) root.getTag(), id));
        }
        return found;
    }

    static List<String> texts(View root, int id) {
        List<String> texts = new ArrayList<>();
        for (View v : find(root, id)) {
            texts.add(((TextView) v).getText().toString());
        }
        return texts;
    }

    /**
     * Counts only thumbnails that already hold a bitmap. The count must be exact, so one thumbnail
     * too many also returns false.
     */
    static boolean thumbnailsShown(View root, int count) {
        int shown = 0;
        for (View v : find(root, R.id.imageview_thumbnail)) {
            Drawable d = ((ImageView) v).getDrawable();
            shown += d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null ? 1 : 0;
        }
        return shown == count;
    }

    static void click(AdapterView<?> grid, View child) {
        // getPositionForView finds the adapter position of the cell that holds child. The row id
        // passed is 0.
        grid.performItemClick(child, grid.getPositionForView(child), 0);
    }

    @Test
    public void folderViewShowsOneCoverPerFolderAndOpensIt() throws Exception {
        FolderViewFragment folders = new FolderViewFragment();
        GalleryMain main = host(folders);
        View view = folders.getView();
        // One cover for each of the two folders.
        until(() -> thumbnailsShown(view, 2));
        assertEquals(List.of("Trips", "Camera"), texts(view, R.id.text_item));

        // Index 1 is Camera's label, after Trips.
        click((AdapterView<?>) view.findViewById(R.id.gallery_gridview_layout_grid), find(view, R.id.text_item).get(1));
        // Robolectric records the started intent without launching it, so the bucket is started by
        // hand with that intent.
        Intent opened = shadowOf(main).getNextStartedActivity();
        GalleryBucketView bucket = start(GalleryBucketView.class, opened);
        View grid = bucket.findViewById(R.id.gallery_gridview_layout_bucket_grid);
        // The bucket shows Camera's two pictures.
        until(() -> thumbnailsShown(grid, 2));
    }

    @Test
    public void dateViewGroupsPicturesUnderTheirDay() throws Exception {
        DateViewFragment dates = new DateViewFragment();
        host(dates);
        View view = dates.getView();
        until(() -> thumbnailsShown(view, 3));
        // Compared as a set, because the header order and any repeats are not checked.
        assertEquals(Set.of("2024. 03. 12", "2024. 03. 05"), new HashSet<>(texts(view, R.id.headerText)));
        List<String> days = new ArrayList<>();
        for (GalleryItem item : dates.images) {
            days.add(item.date);
        }
        // Newest first: b.jpg and c.jpg on the 12th, then a.jpg on the 5th.
        assertEquals(List.of("2024-03-12", "2024-03-12", "2024-03-05"), days);
    }

    @Test
    public void monthViewMarksTheDaysWithPictures() throws Exception {
        MonthViewFragment month = new MonthViewFragment();
        GalleryMain main = host(month);
        View view = month.getView();
        until(() -> thumbnailsShown(view, 2));
        assertEquals(Set.of("2024. 03"), new HashSet<>(texts(view, R.id.headerText)));
        // March 2024 starts on a Friday: 25-29 February before it, 1-6 April after it.
        assertEquals(42, month.monthItems.size());
        List<View> days = find(view, R.id.text_item);
        assertEquals("25", ((TextView) days.get(0)).getText().toString());

        // The five February days fill indexes 0 to 4, so the 1st of March is index 5 and the 12th
        // is index 5 + 11 = 16. getParent() gives the grid cell that the click needs.
        click((AdapterView<?>) view.findViewById(R.id.gallery_gridview_layout_grid), (View) days.get(5 + 11).getParent());
        Intent opened = shadowOf(main).getNextStartedActivity();
        // The day is passed as a yyyy-MM-dd string.
        assertEquals("2024-03-12", opened.getStringExtra(GalleryBucketView.PARAMETER_NAME));
    }

    @Test
    public void dayBucketSelectsUpToTheLimit() throws Exception {
        // A limit of 1 makes the second click go past it.
        Common.MAX_MULTI_SELECT = 1;
        Intent day = new Intent().putExtra(GalleryBucketView.TYPE_NAME, GalleryBucketView.LOAD_DAY)
                .putExtra(GalleryBucketView.PARAMETER_NAME, "2024-03-12");
        GalleryBucketView bucket = start(GalleryBucketView.class, day);
        BucketViewFragment fragment = (BucketViewFragment) bucket.getSupportFragmentManager().findFragmentById(R.id.fragment_bucket_view);
        AdapterView<?> grid = bucket.findViewById(R.id.gallery_gridview_layout_bucket_grid);
        until(() -> thumbnailsShown(grid, 2));
        fragment.setMultiSelect(true);
        // Lets the posted view refresh for multi-select run before cells are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        List<View> cells = find(grid, R.id.Rl_square);
        click(grid, cells.get(0));
        click(grid, cells.get(1));
        assertTrue(fragment.images.get(0).selected);
        // The second click is refused, which leaves the first picture's overlay shown and a toast
        // naming the limit.
        assertTrue(!fragment.images.get(1).selected);
        assertEquals(View.VISIBLE, find(cells.get(0), R.id.imageview_overlay).get(0).getVisibility());
        assertEquals("You can select up to 1 photos", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scrollViewPagesPicturesWithAThumbnailStrip() throws Exception {
        // GalleryMain started with no fragment of ours shows a ScrollViewFragment in the
        // placeholder, as the cast further on shows.
        GalleryMain main = start(GalleryMain.class, null);
        ViewPager pager = main.findViewById(R.id.viewpager_gallery_scroll);
        AdapterView<?> strip = main.findViewById(R.id.gallery_scroll_images);
        until(() -> thumbnailsShown(strip, 3));
        assertEquals(3, pager.getAdapter().getCount());

        // The third thumbnail in the strip moves the pager to page 2.
        click(strip, strip.getChildAt(2));
        until(() -> pager.getCurrentItem() == 2);
        ScrollViewFragment scroll = (ScrollViewFragment) main.getSupportFragmentManager().findFragmentById(R.id.gallery_placeholder);
        GalleryItem shown = scroll.getCurrentItem();
        // Page 2 is the oldest picture, a.jpg. Its bitmap is 400 wide, the width it was written
        // with.
        assertTrue(shown.filename.endsWith("Camera/a.jpg"));
        assertEquals(400, shown.bitmap.getWidth());
    }

    @Test
    public void bucketTakesMultiSelectBeforeItsPicturesHaveLoaded() throws Exception {
        BucketViewFragment bucket = new BucketViewFragment();
        host(bucket);
        // Multi-select is set before startFor() loads anything, with 3 and the day as arguments.
        bucket.setMultiSelect(true);
        bucket.startFor(3, "2024-03-12");
        View view = bucket.getView();
        until(() -> thumbnailsShown(view, 2));
        // The test treats a left padding on the first frame as the sign that the setting reached
        // cells built after loading.
        assertTrue(find(view, R.id.imageview_frame).get(0).getPaddingLeft() > 0);
    }

    @Test
    public void viewMadeAgainStopsTheEarlierThumbnailLoader() throws Exception {
        BucketViewFragment bucket = new BucketViewFragment();
        GalleryMain main = host(bucket);
        DateViewFragment dates = new DateViewFragment();
        main.getSupportFragmentManager().beginTransaction().add(R.id.gallery_placeholder, dates).commitNow();
        // The loaders of the first views are kept before detach and attach build new views.
        List<ImageQueueLoader> first = List.of(bucket.imageQueueLoader, dates.imageQueueLoader);
        main.getSupportFragmentManager().beginTransaction().detach(bucket).detach(dates).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(bucket).attach(dates).commitNow();
        // workerThread is private, so it is read by reflection. Each earlier loader's thread must
        // have ended.
        Field worker = ImageQueueLoader.class.getDeclaredField("workerThread");
        worker.setAccessible(true);
        for (ImageQueueLoader loader : first) {
            assertFalse(((Thread) worker.get(loader)).isAlive());
        }
    }

    @Test
    public void closingBeforeThePicturesHaveLoadedIsSafe() throws Exception {
        // Not added to started, because this test destroys the activity itself.
        ActivityController<GalleryMain> c = Robolectric.buildActivity(GalleryMain.class).setup();
        DateViewFragment dates = new DateViewFragment();
        c.get().getSupportFragmentManager().beginTransaction().replace(R.id.gallery_placeholder, dates).commitNow();
        c.pause().stop().destroy();
        // The fragment's pictures still arrive after the destroy. Idling the looper runs any
        // callbacks they post, and the test passes if none of them throws.
        until(() -> !dates.images.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void previewClosesTheStreamsItReads() throws Exception {
        GalleryMain main = start(GalleryMain.class, null);
        Uri picture = Uri.parse("content://media/picture");
        // One-element arrays so the lambda can change the counts.
        int[] opened = {0}, closed = {0};
        // Every openInputStream on this uri gets a new stream of a.jpg whose close() is counted.
        shadowOf(main.getContentResolver()).registerInputStreamSupplier(picture, () -> {
            opened[0]++;
            try {
                return new FileInputStream(new File(tmp.getRoot(), "DCIM/Camera/a.jpg")) {
                    @Override
                    public void close() throws IOException {
                        closed[0]++;
                        super.close();
                    }
                };
            } catch (FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
        assertNotNull(new ImageQueueLoader(main, null, null).getPreview(main, picture, 100));
        // The preview opens the picture twice, and each stream it opens is closed.
        assertEquals(2, opened[0]);
        assertEquals(2, closed[0]);
    }

    @Test
    public void scrollViewPagesLiveInsideItAndComeBackWhenRecreated() throws Exception {
        ActivityController<GalleryMain> c = Robolectric.buildActivity(GalleryMain.class).setup();
        // Added by hand, because this controller is built here so that recreate() can be called on
        // it.
        started.add(c);
        ScrollViewFragment scroll = (ScrollViewFragment) c.get().getSupportFragmentManager().findFragmentById(R.id.gallery_placeholder);
        // Waits until the pager's page fragments exist as children of the scroll fragment.
        until(() -> !scroll.getChildFragmentManager().getFragments().isEmpty());
        c.recreate();
        ScrollViewFragment restored = (ScrollViewFragment) c.get().getSupportFragmentManager().findFragmentById(R.id.gallery_placeholder);
        // After recreate(), the first child fragment of the restored scroll fragment is a page.
        ScrollViewFragment.ScrollPageFragment page = (ScrollViewFragment.ScrollPageFragment) restored.getChildFragmentManager().getFragments().get(0);
        // The restored page holds the same item as before, with its bitmap.
        assertEquals(scroll.images.get(0).id, page.item.id);
        assertNotNull(page.item.bitmap);
    }

    @Test
    public void videoDateViewComesBackWhenRecreated() throws Exception {
        ActivityController<GalleryMain> c = Robolectric.buildActivity(GalleryMain.class).setup();
        started.add(c);
        c.get().getSupportFragmentManager().beginTransaction().replace(R.id.gallery_placeholder, new VideoDateViewFragment(true)).commitNow();
        c.recreate();
        // The flag given to the constructor survives the fragment being rebuilt on recreate.
        assertTrue(((VideoDateViewFragment) c.get().getSupportFragmentManager().findFragmentById(R.id.gallery_placeholder)).isVideo);
    }

    @Test
    public void squarePolaroidPageFitsThePictureToThePrintArea() throws Exception {
        GalleryMain main = start(GalleryMain.class, null);
        ScrollViewFragment scroll = (ScrollViewFragment) main.getSupportFragmentManager().findFragmentById(R.id.gallery_placeholder);
        ViewPager pager = main.findViewById(R.id.viewpager_gallery_scroll);
        until(() -> pager.getAdapter() != null);
        // The static square mode is set before setPolaroidMode() lays out the page.
        ScrollViewFragment.squarePrinterMode = true;
        scroll.setPolaroidMode(true, 20, 20, 560, 560, 600, 600);
        View square = find(pager, R.id.fragment_scroll_page_imageview_polaroid_square).get(0);
        // A left margin shows the square is moved in from the page edge.
        assertTrue(((ViewGroup.MarginLayoutParams) square.getLayoutParams()).leftMargin > 0);
    }

    @Test
    public void galleryKeepsItsModeOnSwipeAndRecreation() throws Exception {
        ActivityController<GalleryActivity> c = Robolectric.buildActivity(GalleryActivity.class).setup();
        started.add(c);
        View shown = c.get().findViewById(R.id.gallery_placeholder);
        // Waits until the first view shows its item labels.
        until(() -> !texts(shown, R.id.text_item).isEmpty());
        c.get().SwipeDetected(3);
        // A swipe with 3 replaces the fragment with a DateViewFragment.
        until(() -> c.get().getSupportFragmentManager().findFragmentById(R.id.gallery_placeholder) instanceof DateViewFragment);
        c.recreate();
        GalleryActivity gallery = c.get();
        // After recreate() the date view, its title and the radio marks are kept.
        assertTrue(gallery.getSupportFragmentManager().findFragmentById(R.id.gallery_placeholder) instanceof DateViewFragment);
        assertEquals(gallery.getString(R.string.gallery_title_date), ((TextView) gallery.findViewById(R.id.textview_titlebar_text)).getText().toString());
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.radio_View2).getVisibility());
        assertEquals(View.INVISIBLE, gallery.findViewById(R.id.radio_View1).getVisibility());
        until(() -> !texts(gallery.findViewById(R.id.gallery_placeholder), R.id.headerText).isEmpty());
        // The same swipe from the date view leads to the month view.
        gallery.SwipeDetected(3);
        until(() -> gallery.getSupportFragmentManager().findFragmentById(R.id.gallery_placeholder) instanceof MonthViewFragment);
    }
}

package com.calravio.pickitcommon.phonecase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.calravio.pickitcommon.R;

import hosts.PhonecaseServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PhonecaseTest {
    static final int OUTLINE = 0xff000000, DESIGN = 0xff00ff00, SKY = 0xff0000ff;

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    PhonecaseServer server;

    /** A 30 x 40 image of one colour; a case outline is clear inside a 5-pixel rim. */
    static void png(File root, String path, int color, boolean outline) throws Exception {
        Bitmap b = Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        for (int x = 5; outline && x < 25; x++) for (int y = 5; y < 35; y++) b.setPixel(x, y, 0);
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    static String id(String path) throws Exception {
        return URLEncoder.encode(path, "UTF-8");
    }

    static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 1000; i++) {
            ShadowLooper.idleMainLooper();
            if (done.call()) return;
            Thread.sleep(10);
        }
        fail("timed out");
    }

    @Before
    public void serve() throws Exception {
        File root = tmp.getRoot();
        for (String phone : new String[] {"iphone/iPhone 6", "android/Galaxy", "android/Pixel"}) {
            png(root, "phones/" + phone + "/case.png", 0xff808080, false);
            png(root, "phones/" + phone + "/total.png", 0xffc0c0c0, false);
            png(root, "phones/" + phone + "/crop.png", OUTLINE, true);
        }
        png(root, "categories/Flowers/green.png", DESIGN, false);
        png(root, "search/blue sky.png", SKY, false);
        png(root, "search/red car.png", 0xffff0000, false);
        server = new PhonecaseServer(root, 0);
        Phonecase.SERVER_URL = server.caseUrl();
        Phonecase.GET_IMAGE_URL = Phonecase.SERVER_URL + "getImage?id=";
        SearchFragment.SEARCH_URL = server.searchUrl();
        Phonecase.phoneCaseCropImage = id("phones/iphone/iPhone 6/crop.png");
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void picksAndroidModelAndConfirms() throws Exception {
        Phonecase a = Robolectric.buildActivity(Phonecase.class).setup().get();
        final ListView list = (ListView) a.findViewById(R.id.mobile_list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        a.findViewById(R.id.imageview_phonecase_android).performClick();
        assertEquals(2, list.getAdapter().getCount());
        shadowOf(list).performItemClick(1);
        assertEquals("Pixel", Phonecase.phoneCaseText);
        assertEquals(id("phones/android/Pixel/crop.png"), Phonecase.phoneCaseCropImage);
        final ImageView preview = (ImageView) a.findViewById(R.id.imageview_phonecase_selectphone);
        waitFor(() -> preview.getDrawable() != null);

        ArrayList<View> confirm = new ArrayList<View>();
        a.getWindow().getDecorView().findViewsWithText(confirm, a.getString(R.string.phonecase_confirm), View.FIND_VIEWS_WITH_TEXT);
        confirm.get(0).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(PhonecaseImageSelect.class.getName(), next.getComponent().getClassName());
    }

    /** The preview shows the outline's rim and, inside it, the picture chosen. */
    static void assertPreview(final PhonecaseImageSelect a, int color) throws Exception {
        waitFor(() -> a.previewFragment != null && a.previewFragment.previewView != null
                && a.previewFragment.previewView.getDrawable() != null);
        Bitmap shown = ((BitmapDrawable) a.previewFragment.previewView.getDrawable()).getBitmap();
        assertEquals(OUTLINE, shown.getPixel(1, 1));
        assertEquals(color, shown.getPixel(15, 20));
        assertTrue(new File(a.getCacheDir(), "crop.png").isFile());
    }

    @Test
    public void designFromCategoryShowsOnCase() throws Exception {
        final PhonecaseImageSelect a = Robolectric.buildActivity(PhonecaseImageSelect.class).setup().get();
        final AdapterView<?> categories = (AdapterView<?>) a.findViewById(R.id.phonecase_category_list);
        waitFor(() -> categories.getAdapter() != null && categories.getAdapter().getCount() == 1);
        categories.performItemClick(null, 0, 0);
        final AdapterView<?> grid = (AdapterView<?>) a.findViewById(R.id.gridview_phonecase);
        waitFor(() -> grid.getVisibility() == View.VISIBLE && grid.getAdapter().getCount() == 1);
        grid.performItemClick(null, 0, 0);
        assertPreview(a, DESIGN);
    }

    @Test
    public void searchResultShowsOnCase() throws Exception {
        final PhonecaseImageSelect a = Robolectric.buildActivity(PhonecaseImageSelect.class).setup().get();
        a.findViewById(R.id.phonecase_google).performClick();
        ShadowLooper.idleMainLooper();
        ((EditText) a.findViewById(R.id.edittext_phonecase_search)).setText("sky");
        a.findViewById(R.id.btn_phonecase_search).performClick();
        final AdapterView<?> grid = (AdapterView<?>) a.findViewById(R.id.gridview_phonecase_search);
        waitFor(() -> grid.getAdapter().getCount() == 1);
        grid.performItemClick(null, 0, 0);
        assertPreview(a, SKY);
    }
}

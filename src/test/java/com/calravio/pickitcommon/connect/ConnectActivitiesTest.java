/*
 * Drives the Facebook album, Picasa and Instagram screens end to end under Robolectric. Static URL
 * fields point each screen at a local server that serves a folder of solid-colour pictures. await
 * pumps the main looper while the screens' workers run, and each flow ends by checking that the
 * preview intent carries the picture of the expected colour. The Instagram flow goes on to print
 * through PrintService to a local printer and checks the printed file. Several static fields are
 * set and left behind; the print flow clears the device list and jobs in its finally block.
 */
package com.calravio.pickitcommon.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.calravio.pickit.common.Utils;
import com.calravio.pickitcommon.R;

import com.calravio.pickitcommon.common.Constants;
import com.calravio.pickitcommon.preview.PreviewActivity;
import com.calravio.pickitcommon.print.ppvp.P2PService;
import com.calravio.pickitcommon.print.ppvp.PrintService;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.util.function.BooleanSupplier;

import printer.StandInPrinter;
import hosts.PicasaServer;

@RunWith(RobolectricTestRunner.class)
public class ConnectActivitiesTest {

    /** The account chooser Robolectric lacks: with one Google account, the phone takes its token. */
    @Implements(AccountManager.class)
    public static class AccountChooser extends ShadowAccountManager {
        @Implementation
        protected AccountManagerFuture<Bundle> getAuthTokenByFeatures(String type, String tokenType, String[] features,
                Activity activity, Bundle addOptions, Bundle options, AccountManagerCallback<Bundle> callback, Handler handler) {
            // Takes the first account of the type, so an account must be added first (as
            // googleAccount does); with none, the index throws.
            return getAuthToken(getAccountsByType(type)[0], tokenType, options, activity, callback, handler);
        }
    }

    final Context app = RuntimeEnvironment.getApplication();
    /**
     * Used as the token type both when storing the token and when peeking at it.
     */
    static final String PICASA_SCOPE = "oauth2:http://picasaweb.google.com/data/";

    /** The phone's Google account, holding that Picasa token. */
    Account googleAccount(String token) {
        Account account = new Account("me@example.com", "com.google");
        // The account is added to the shadow AccountManager, and its token is stored under the
        // Picasa scope.
        shadowOf(AccountManager.get(app)).addAccount(account);
        AccountManager.get(app).setAuthToken(account, PICASA_SCOPE, token);
        return account;
    }

    static File picture(File file, int color) throws Exception {
        // Creates missing parent folders, so a path such as Holiday/1.png creates the album
        // folder.
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Runs the main looper, where the screens' worker threads post, until done. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // The 30 s limit is wall-clock time. done is checked before the first idle, so a condition
        // that already holds returns at once.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs everything posted to the main looper, then sleeps 10 ms so worker threads can
            // progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Nearly that colour: the pictures pass through JPEG. */
    static void assertColor(int color, int pixel) {
        for (int shift = 0; shift < 24; shift += 8) {
            // Compares the blue, green and red bytes (shifts 0, 8 and 16), each within 12, and
            // ignores alpha: expected 255 red passes at 246.
            assertEquals(color >> shift & 0xFF, pixel >> shift & 0xFF, 12);
        }
    }

    static int centre(Bitmap page, View view) {
        // Uses the view's left and top, so the page must be in the same coordinates as the view's
        // parent.
        return page.getPixel(view.getLeft() + view.getWidth() / 2, view.getTop() + view.getHeight() / 2);
    }

    /** The preview was started with the picture of that colour. */
    static void assertPreviewShows(Activity activity, int color) {
        // Consumes the intent, so the next call sees the start after it.
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        // The extra is read as a file path.
        Bitmap bitmap = BitmapFactory.decodeFile(preview.getStringExtra(Constants.CAMERA_CAPTURE_FILE_URI));
        assertColor(color, bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2));
    }

    /** The grid's cell at that position comes to show the picture of that colour. */
    static void assertCellShows(GridView grid, int position, int color) throws InterruptedException {
        // First waits for the cell to exist, then for its drawable to hold a bitmap; the cast
        // expects a BitmapDrawable.
        await(() -> grid.getChildCount() > position);
        ImageView image = grid.getChildAt(position).findViewById(R.id.imageview_item_search_result);
        await(() -> ((BitmapDrawable) image.getDrawable()).getBitmap() != null);
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertColor(color, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
    }

    @Test
    public void facebookLogInPageThroughAlbumApplyAndLogOut() throws Exception {
        File albums = new File(app.getFilesDir(), "facebook");
        picture(new File(albums, "Holiday/1.png"), Color.RED);
        picture(new File(albums, "Holiday/2.png"), Color.GREEN);
        picture(new File(albums, "Holiday/3.png"), Color.BLUE);
        GraphRequest.FOLDER = albums.getPath();
        // With pages of 2, the three photos of Holiday take two pages.
        GraphRequest.PAGE_SIZE = 2;
        FacebookAlbums.GRAPH_URL = GraphRequest.serve();

        // Only created, so firstTimeOpened can be cleared before start runs.
        ActivityController<FacebookAlbumActivity> controller = Robolectric.buildActivity(FacebookAlbumActivity.class).create();
        FacebookAlbumActivity facebook = controller.get();
        // The automatic login on first open looks up www.facebook.com first; the test logs in itself.
        facebook.firstTimeOpened = false;
        controller.start().resume().visible();
        facebook.loginButton.performClick();
        controller.pause().resume();
        await(() -> facebook.albumFragment != null && facebook.albumFragment.gridView != null);
        assertCellShows(facebook.albumFragment.gridView, 0, Color.RED);

        // Opens the first album; the wait compares the list by identity, so it ends once the
        // fragment shows that album's own list.
        facebook.albumFragment.gridView.performItemClick(null, 0, 0);
        await(() -> facebook.albumFragment.items == facebook.selectedAlbum.photos
                && facebook.albumFragment.gridView != null);
        // Three photos although a page holds two, so both pages were fetched.
        assertEquals(3, facebook.selectedAlbum.photos.size());
        assertCellShows(facebook.albumFragment.gridView, 2, Color.BLUE);

        // Selects the third photo, the blue one, before applying.
        facebook.albumFragment.gridView.performItemClick(null, 2, 2);
        facebook.applyButton.performClick();
        await(() -> shadowOf(facebook).peekNextStartedActivity() != null);
        assertPreviewShows(facebook, Color.BLUE);

        // A photo gone from the service: a toast, and the progress overlay is hidden again.
        new File(albums, "Holiday/3.png").delete();
        facebook.applyButton.performClick();
        await(() -> "Cannot load image".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, facebook.progressBar.getVisibility());

        // After back, the apply button logs out: the token is cleared and the screen finishes.
        facebook.onBackPressed();
        facebook.applyButton.performClick();
        assertNull(AccessToken.getCurrentAccessToken());
        assertTrue(facebook.isFinishing());
    }

    @Test
    @Config(shadows = AccountChooser.class)
    public void picasaSignInOpenAlbumAndApply() throws Exception {
        File albums = new File(app.getFilesDir(), "picasa");
        picture(new File(albums, "Trip/1.png"), Color.RED);
        picture(new File(albums, "Trip/2.png"), Color.GREEN);
        PicasaServer server = new PicasaServer(albums, 0);
        // A static field, so the fragment fetches its feed from the local server.
        PicasaGridFragment.FEED_URL = server.feedUrl();
        googleAccount("token");
        try {
            PicasaActivity picasa = Robolectric.buildActivity(PicasaActivity.class).setup().get();
            // The bar going away marks the feed as loaded, with one album: Trip.
            await(() -> picasa.fragment != null && picasa.fragment.progressBar != null
                    && picasa.fragment.progressBar.getVisibility() == View.GONE);
            assertEquals(1, picasa.fragment.items.size());

            // The photos load at once, in the tap; the list the grid, strip and pager share
            // changes only once the UI thread has the result.
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
            picasa.fragment.gridView.performItemClick(null, 0, 0);
            // reset restores the normal executor, so later tasks run in the background again.
            ShadowPausedAsyncTask.reset();
            assertEquals(1, picasa.fragment.items.size());
            await(() -> picasa.fragment.progressBar.getVisibility() == View.GONE);
            // Once the main looper has delivered the result, the album's two photos are listed.
            assertEquals(2, picasa.fragment.items.size());
            // The first cell is labelled with its file name.
            TextView label = picasa.fragment.gridView.getChildAt(0).findViewById(R.id.textview_item_search_result);
            assertEquals("1.png", label.getText().toString());
            picasa.fragment.gridView.performItemClick(null, 0, 0);
            // The pager's page, not the grid click, picks the applied photo: page 1 is the green
            // picture.
            picasa.fragment.pager.setCurrentItem(1);
            picasa.applyButton.performClick();
            await(() -> shadowOf(picasa).peekNextStartedActivity() != null);
            assertPreviewShows(picasa, Color.GREEN);

            // A photo gone from the service: a toast, and the progress overlay is hidden again.
            new File(albums, "Trip/2.png").delete();
            picasa.applyButton.performClick();
            await(() -> "Cannot load image".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(View.GONE, picasa.progressBar.getVisibility());
        } finally {
            server.stop();
        }
    }

    @Test
    @Config(shadows = AccountChooser.class)
    public void picasaFeedFailureOffersLoginAgain() throws Exception {
        File albums = new File(app.getFilesDir(), "picasa");
        picture(new File(albums, "Trip/1.png"), Color.RED);
        PicasaServer server = new PicasaServer(albums, 0);
        // Nothing listens there, so the feed request fails.
        PicasaGridFragment.FEED_URL = "http://127.0.0.1:1/feed";
        Account account = googleAccount("token");
        try {
            PicasaActivity picasa = Robolectric.buildActivity(PicasaActivity.class).setup().get();
            // After the failed feed the login button comes back, and the old token is no longer
            // stored.
            await(() -> picasa.loginButton.getVisibility() == View.VISIBLE);
            assertNull(AccountManager.get(app).peekAuthToken(account, PICASA_SCOPE));

            // Both the URL and the token are set before the retry, so the login click loads the
            // feed from the working server.
            PicasaGridFragment.FEED_URL = server.feedUrl();
            AccountManager.get(app).setAuthToken(account, PICASA_SCOPE, "new token");
            picasa.loginButton.performClick();
            await(() -> picasa.fragment.items.size() == 1);
        } finally {
            server.stop();
        }
    }

    @Test
    public void instagramPrintComposedAndPrinted() throws Exception {
        // The backgrounds are unpacked into the cache before the screen opens.
        Utils.unpackZipToCache(app, app.getAssets().open("backgrounds.zip"), app.getCacheDir() + "/backgrounds");
        File photo = picture(new File(app.getFilesDir(), "photo.png"), Color.RED);
        File profile = picture(new File(app.getFilesDir(), "profile.png"), Color.GREEN);
        Intent extras = new Intent(app, InstagramPrintWithMessage.class)
                .putExtra(Constants.CAMERA_CAPTURE_FILE_URI, photo.getPath())
                .putExtra(Constants.DATETIME, "1447148280").putExtra(Constants.LIKES, "12 likes")
                .putExtra(Constants.MESSAGE, "Hi").putExtra(Constants.PROFILE_PIC, Uri.fromFile(profile).toString());
        InstagramPrintWithMessage insta = Robolectric.buildActivity(InstagramPrintWithMessage.class, extras).setup().get();
        // Waits for the progress bar to hide, two children in the scroll layout and the profile
        // picture to load.
        await(() -> insta.progressBar.getVisibility() == View.GONE && insta.scrollLayout.getChildCount() == 2
                && insta.profileView.getDrawable() != null);
        assertTrue(insta.dateTimeTextView.getText().toString().matches(".*/15 .*:38.*"));
        assertEquals("12 likes", insta.likesTextView.getText().toString());
        insta.messageTextView.performClick();
        // The message click opens a dialog; the latest dialog is that editor.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.ed_instagram_dialog)).setText("Hello from the test");
        dialog.findViewById(R.id.btn_ok).performClick();
        assertEquals("Hello from the test", insta.messageTextView.getText().toString());

        insta.applyButton.performClick();
        await(() -> shadowOf(insta).peekNextStartedActivity() != null);
        Intent previewIntent = shadowOf(insta).getNextStartedActivity();
        Bitmap page = BitmapFactory.decodeFile(previewIntent.getStringExtra(Constants.CAMERA_CAPTURE_FILE_URI));
        // The page is composed at the print layout's width, so view positions on screen match the
        // page.
        assertEquals(insta.printLayout.getWidth(), page.getWidth());
        assertColor(Color.RED, centre(page, insta.imageView));
        assertColor(Color.GREEN, centre(page, insta.profileView));

        File received = new File(app.getFilesDir(), "printer");
        // The printer writes what it receives into files/printer.
        StandInPrinter printer = new StandInPrinter(received);
        printer.start();
        ServiceController<PrintService> service = Robolectric.buildService(PrintService.class).create();
        // PrinterDevice is an inner class, so it needs a P2PService instance; the loopback address
        // reaches the local printer.
        P2PService.PrinterDevice device = new P2PService().new PrinterDevice();
        device.address = InetAddress.getLoopbackAddress();
        try {
            PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, previewIntent).setup().get();
            // What a scan that finds the printer does: the list holds it and the screens are told.
            P2PService.resetDevices();
            P2PService.availableDevices.add(device);
            // The print button turns on once the list holds a device.
            await(() -> preview.findViewById(R.id.btn_preview_print).isEnabled());
            preview.findViewById(R.id.btn_preview_print).performClick();
            // The printer records an event once it has written print-1.jpg.
            await(() -> printer.events.contains("printed print-1.jpg"));
            Bitmap print = BitmapFactory.decodeFile(new File(received, "print-1.jpg").getPath());
            // Maps page coordinates to the print: a page 500 wide printed 1000 wide gives scale 2,
            // so an image centre at x 100 is read at x 200.
            float scale = (float) print.getWidth() / page.getWidth();
            assertColor(Color.RED, print.getPixel((int) (scale * (insta.imageView.getLeft() + insta.imageView.getWidth() / 2)),
                    (int) (scale * (insta.imageView.getTop() + insta.imageView.getHeight() / 2))));
        } finally {
            // Cleanup empties the jobs and the static device list, so later tests start with no
            // printer, then stops the service and the printer.
            PrintService.purgeAllJobs();
            service.destroy();
            P2PService.availableDevices.clear();
            printer.stop();
        }
    }
}

/*
 * Drives the video gallery, bucket and player screens over empty files in a temporary DCIM folder.
 * The screens reach these files through a folder-backed media provider registered under the
 * MediaStore authority. Robolectric's media shadows stand in for decoding: the player's media info
 * gives every clip 12 s, and one clip gets a duration and solid frames from the metadata
 * retriever. Each started controller is kept in a list and torn down after the test. Helpers read
 * texts and thumbnail centre colours from the view tree, using the find and until methods shared
 * from the gallery tests.
 */
package com.calravio.pickitcommon.video;

import static com.pelratia.gallery.GalleryFragmentsTest.find;
import static com.pelratia.gallery.GalleryFragmentsTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.TextureView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.calravio.pickitcommon.R;
import com.calravio.pickitcommon.common.Constants;
import com.calravio.pickitcommon.gallery.VideoGalleryActivity;
import com.calravio.pickitcommon.gallery.VideoGalleryBucketActivity;
import com.calravio.pickitcommon.preview.PreviewActivity;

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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import mediastore.FolderMediaProvider;

/** The video gallery and player over made videos: Camera (5 and 12 March 2024) and Trips (12 March). */
@RunWith(RobolectricTestRunner.class)
public class VideoScreensTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    final List<ActivityController<?>> started = new ArrayList<>();
    File root;

    @Before
    public void makeVideos() throws Exception {
        root = tmp.newFolder("DCIM");
        // Two clips share the later day, one in each folder, so the date view shows two headers
        // and the month view shows one.
        video("Camera/a.mp4", 5);
        video("Camera/b.mp4", 12);
        video("Trips/c.mp4", 12);
        ContentProviderController.of(new FolderMediaProvider(root)).create(MediaStore.AUTHORITY);
        // The player's decoder: every made video plays for 12 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(12000, 0));
    }

    @After
    public void close() {
        for (ActivityController<?> c : started) c.pause().stop().destroy();
    }

    void video(String name, int day) throws Exception {
        File f = new File(root, name);
        // Creates folders as needed. The file stays empty, since only the shadows decode it.
        f.getParentFile().mkdirs();
        f.createNewFile();
        // The month argument 2 is the third month, because GregorianCalendar counts months from 0.
        // The time is 10:00 local.
        f.setLastModified(new GregorianCalendar(2024, 2, day, 10, 0).getTimeInMillis());
    }

    <T extends android.app.Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        // Kept so that close tears it down after the test.
        started.add(c);
        return c.get();
    }

    static Set<String> texts(View root, int id) {
        // A TreeSet drops repeated labels, and through Set equality it compares with Set.of
        // regardless of order.
        Set<String> texts = new TreeSet<>();
        for (View v : find(root, id)) texts.add(((TextView) v).getText().toString());
        return texts;
    }

    /** The centre colour of each thumbnail shown (a placeholder's until its frame comes). */
    static List<Integer> thumbnails(View root) {
        List<Integer> colors = new ArrayList<>();
        // Colours are collected in the order find returns the views, so the list can be compared
        // with the frame colours in strip order.
        for (View v : find(root, R.id.imageview_thumbnail)) {
            Bitmap b = ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap();
            colors.add(b.getPixel(b.getWidth() / 2, b.getHeight() / 2));
        }
        return colors;
    }

    static Bitmap frame(int color) {
        Bitmap b = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    @Test
    public void galleryListsVideosByFolderDateAndMonth() throws Exception {
        VideoGalleryActivity gallery = start(VideoGalleryActivity.class, null);
        View shown = gallery.findViewById(R.id.gallery_placeholder);
        until(() -> texts(shown, R.id.text_item).equals(Set.of("Camera", "Trips")));
        gallery.findViewById(R.id.radio_date).performClick();
        until(() -> texts(shown, R.id.headerText).equals(Set.of("2024. 03. 12", "2024. 03. 05")));
        gallery.findViewById(R.id.radio_month).performClick();
        until(() -> texts(shown, R.id.headerText).equals(Set.of("2024. 03")));
    }

    @Test
    public void videoPlaysWithItsFrameStripAndPrintsTheCurrentFrame() throws Exception {
        String clip = new File(root, "Camera/b.mp4").getPath();
        List<Integer> colors = List.of(Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW);
        // Tells the retriever the clip is 12 s long, which matches the player's media info.
        ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_DURATION, "12000");
        // A black frame at 1 µs, near the start, which must not appear in the strip.
        ShadowMediaMetadataRetriever.addFrame(clip, 1, frame(Color.BLACK));
        // Frame times are in microseconds. The strip is expected to take its four frames at 2.4,
        // 4.8, 7.2 and 9.6 s, which splits the 12 s clip into fifths.
        for (int i = 0; i < 4; i++) ShadowMediaMetadataRetriever.addFrame(clip, 2400000L * (i + 1), frame(colors.get(i)));

        Intent day = new Intent().putExtra("load_type", 2).putExtra("load_parameter", "2024-03-12").putExtra("Video_Or_Images", true);
        VideoGalleryBucketActivity bucket = start(VideoGalleryBucketActivity.class, day);
        AdapterView<?> grid = bucket.findViewById(R.id.gallery_gridview_layout_bucket_grid);
        // The grid fills with both clips from the later day.
        until(() -> find(grid, R.id.Rl_square).size() == 2);
        View first = find(grid, R.id.Rl_square).get(0);
        grid.performItemClick(first, grid.getPositionForView(first), 0);
        Intent opened = shadowOf(bucket).getNextStartedActivity();
        // The first grid item is Camera/b.mp4.
        assertEquals(clip, opened.getStringExtra("Path"));

        VideoViewActivity player = start(VideoViewActivity.class, opened);
        View strip = player.findViewById(R.id.video_scroll_frames);
        // Each placeholder must be replaced by its frame's colour, in order.
        until(() -> thumbnails(strip).equals(colors));

        // The host's part: the screen's surface, which Robolectric does not make for a TextureView.
        TextureView view = player.findViewById(R.id.video_player_view);
        assertEquals(0.75, view.getHeight() / (double) view.getWidth(), 0.01);
        SurfaceTexture surface = new SurfaceTexture(false);
        view.setSurfaceTexture(surface);
        // Calls the listener directly, as the platform would once the surface exists.
        player.onSurfaceTextureAvailable(surface, view.getWidth(), view.getHeight());
        shadowOf(Looper.getMainLooper()).idle();
        player.findViewById(R.id.btn_preview_print).performClick();
        // The capture ends asynchronously, so the test waits until the preview screen has been
        // started.
        until(() -> shadowOf(player).peekNextStartedActivity() != null);
        Intent preview = shadowOf(player).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(clip, preview.getStringExtra("VideoPath"));
        // The still is saved to the file named in the intent and has the same size as the player
        // view.
        Bitmap still = BitmapFactory.decodeFile(preview.getStringExtra(Constants.CAMERA_CAPTURE_FILE_URI));
        assertEquals(view.getWidth(), still.getWidth());
        assertEquals(view.getHeight(), still.getHeight());
    }

    @Test
    public void galleryShowsItsModeAgainWhenRecreated() throws Exception {
        ActivityController<VideoGalleryActivity> c = Robolectric.buildActivity(VideoGalleryActivity.class).setup();
        started.add(c);
        until(() -> texts(c.get().findViewById(R.id.gallery_placeholder), R.id.text_item).equals(Set.of("Camera", "Trips")));
        // A swipe moves the gallery out of folder mode. After the recreate, the date headers, the
        // title and the radio indicators show that the mode was restored.
        c.get().SwipeDetected(3);
        c.recreate();
        VideoGalleryActivity gallery = c.get();
        until(() -> texts(gallery.findViewById(R.id.gallery_placeholder), R.id.headerText).equals(Set.of("2024. 03. 12", "2024. 03. 05")));
        assertEquals(gallery.getString(R.string.gallery_title_date), ((TextView) gallery.findViewById(R.id.textview_titlebar_text)).getText().toString());
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.radio_View2).getVisibility());
        assertEquals(View.INVISIBLE, gallery.findViewById(R.id.radio_View1).getVisibility());
    }

    @Test
    public void playersAreReleasedAndThePollingEndsWithThePlayer() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Records the shadow of each MediaPlayer made, in creation order.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Intent day = new Intent().putExtra("load_type", 2).putExtra("load_parameter", "2024-03-12").putExtra("Video_Or_Images", true);
        VideoGalleryBucketActivity bucket = start(VideoGalleryBucketActivity.class, day);
        AdapterView<?> grid = bucket.findViewById(R.id.gallery_gridview_layout_bucket_grid);
        until(() -> find(grid, R.id.Rl_square).size() == 2);
        View first = find(grid, R.id.Rl_square).get(0);
        grid.performItemClick(first, grid.getPositionForView(first), 0);
        // The player made by the bucket screen must be released (END) once an item is opened.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());

        ActivityController<VideoViewActivity> c = Robolectric.buildActivity(VideoViewActivity.class, shadowOf(bucket).getNextStartedActivity()).setup();
        VideoViewActivity player = c.get();
        player.onSurfaceTextureAvailable(new SurfaceTexture(false), 320, 240);
        // A second surface replaces the player, and the player made for the first surface must be
        // released.
        player.onSurfaceTextureAvailable(new SurfaceTexture(false), 320, 240);
        assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());
        c.pause().stop().destroy();
        // No polling message with what 0 may be left on the handler after the screen is destroyed.
        assertFalse(player.handler.hasMessages(0));
    }
}


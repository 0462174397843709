/*
 * Runs the app under Robolectric much as a device would. The constructor wires up the media
 * provider, loopback Wi-Fi, granted permissions, the store page and a printer that writes to a
 * temporary folder. launch and next open screens, and run and runUntil pump the main looper in 50
 * ms steps. On each step, serveServices turns each started or stopped service intent into a
 * created, started or destroyed ServiceController. close belongs at the end: it waits for print
 * sessions, tears down services and screens, waits for print and discovery threads, stops the
 * printer and store, and empties FileProvider's cache.
 */
package com.calravio.pickit;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calravio.pickit.common.Utils;
import com.calravio.pickitcommon.print.ppvp.P2PService;
import com.calravio.pickitcommon.print.ppvp.PrintController;
import com.calravio.pickitcommon.print.ppvp.PrintService;
import com.calravio.pickitcommon.print.ppvp.WiFiHandlerTest;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ContentProviderController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import mediastore.FolderMediaProvider;
import printer.StandInPrinter;
import standin.StorePage;

/**
 * The host's part around the app under Robolectric: it creates the services the app starts, serves
 * the media store from a folder of pictures, puts Wi-Fi on loopback, runs the stand-in printer
 * (which writes what it prints to {@link #printed}) and store page, and runs the main looper while
 * the app's own threads work.
 */
public class Host {
    /**
     * The application Robolectric made for this test; its shadow holds the queues of started and
     * stopped services that serveServices drains.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Temporary folder the printer writes into; printedCount counts the .jpg files in it.
     */
    public final File printed;
    public final StandInPrinter printer;
    final StorePage store;
    /**
     * Keyed by component, so a second start of a running service reuses its controller instead of
     * creating the service again; an entry is removed when the service is stopped.
     */
    final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Incremented before each startCommand, so the first start gets id 1 and every later start a
     * new, higher id.
     */
    int startId;
    /** Launched screens, destroyed on close so their gallery loader threads stop. */
    final List<ActivityController<?>> activities = new ArrayList<>();

    public Host(File pictures, String storeVersion) throws IOException {
        // Answers the MediaStore authority with a provider over the given folder, so the app's
        // media queries read those picture files.
        ContentProviderController.of(new FolderMediaProvider(pictures)).create(MediaStore.AUTHORITY);
        WiFiHandlerTest.loopbackWifi();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        store = new StorePage(app.getPackageName(), storeVersion);
        // A static field, so every screen in the process links to the local store page from here
        // on.
        Utils.STORE_URL = store.url();
        printed = Files.createTempDirectory("printed").toFile();
        printer = new StandInPrinter(printed);
        printer.battery = 775;
        // The battery level is set before the printer starts.
        printer.start();
    }

    public <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup() runs create, start, resume and makes the screen visible; the controller is kept
        // so close can destroy the screen.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        activities.add(controller);
        T activity = controller.get();
        // Gives posted work and any services the screen started 300 ms to run before the caller
        // looks at it.
        run(300);
        return activity;
    }

    /** Launches the activity that the given one started last. */
    @SuppressWarnings("unchecked")
    public Activity next(Activity from) throws ClassNotFoundException {
        // getNextStartedActivity consumes the intent, so a second call for the same screen sees
        // the start after it; if nothing was started, the intent is null and this throws.
        Intent intent = shadowOf(from).getNextStartedActivity();
        return launch((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent);
    }

    public void run(long millis) {
        // The condition never holds, so this always pumps for the whole time.
        runUntil(() -> false, millis);
    }

    /** Runs the app until done holds or the time is up; tells whether done held. */
    public boolean runUntil(BooleanSupplier done, long millis) {
        // The end is wall-clock time. The loop runs at least once even for 0 ms, and each round
        // sleeps 50 ms, so run(300) makes at most six rounds.
        long end = System.currentTimeMillis() + millis;
        do {
            serveServices();
            // Moves the paused main looper's clock forward 50 ms and runs every message due by
            // then, so delayed posts fire as time passes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.getAsBoolean()) {
                return true;
            }
            try {
                // Real time for the app's own threads to work between rounds.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt ends the wait at once, reporting false without a last check.
                return false;
            }
        } while (System.currentTimeMillis() < end);
        // One last check, since the condition may have come true during the final sleep.
        return done.getAsBoolean();
    }

    /** Creates each service the app starts (once) and hands it the intent; destroys stopped ones. */
    @SuppressWarnings("unchecked")
    void serveServices() {
        Intent intent;
        // Started intents are drained before stopped ones, so a service started and stopped
        // between two rounds is created, started and then destroyed.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ServiceController<? extends Service> service = services.get(intent.getComponent());
            if (service == null) {
                try {
                    // The class is loaded by the name in the intent's component; an unknown class
                    // ends the run with IllegalStateException.
                    service = Robolectric.buildService((Class<Service>) Class.forName(intent.getComponent().getClassName()), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                services.put(intent.getComponent(), service);
            }
            // Each start hands the service this intent, with flags 0 and the next start id.
            service.withIntent(intent).startCommand(0, ++startId);
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            // remove returns null for a service this host never created; such stops are ignored,
            // and a later start creates a fresh service.
            ServiceController<? extends Service> service = services.remove(intent.getComponent());
            if (service != null) {
                service.destroy();
            }
        }
    }

    public void close() throws Exception {
        // Lets a running print session finish, so the stand-in printer sees it end before it stops.
        runUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof PrintController), 60000);
        // Any service still running is destroyed, and the map is emptied.
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        services.clear();
        for (ActivityController<?> activity : activities) {
            // Each launched screen is taken down in lifecycle order.
            activity.pause().stop().destroy();
        }
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Waits at most 10 s for each such thread and does not fail if one is still alive;
            // this happens before the printer and store are stopped.
            if (t instanceof PrintService.PrintThread || t instanceof P2PService.DeviceDiscoveryThread) {
                t.join(10000);
            }
        }
        printer.stop();
        store.stop();
        // FileProvider keeps each authority's folders for the process; Robolectric gives each test new ones.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    public int printedCount() {
        // list returns null if the folder cannot be read, which counts as 0; only .jpg names
        // count.
        String[] names = printed.list((dir, name) -> name.endsWith(".jpg"));
        return names == null ? 0 : names.length;
    }

    /** The texts the view shows, one line each. */
    public static String screen(View view) {
        // A TextView (or subclass, such as a Button) with text adds a line such as "Button: OK\n";
        // a view with no text adds nothing of its own.
        String shown = view instanceof TextView && ((TextView) view).length() > 0
                ? view.getClass().getSimpleName() + ": " + ((TextView) view).getText() + "\n" : "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            shown += screen(((ViewGroup) view).getChildAt(i));
        }
        // Checked after the children are collected, so a view that is not shown drops its whole
        // subtree.
        return view.isShown() ? shown : "";
    }

    public static void screenshot(Activity activity, File png) throws IOException {
        View decor = activity.getWindow().getDecorView();
        // Sized to the decor view, which must already be laid out: a zero width or height makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Makes four photo-like pictures, big enough to print without a warning, in two folders and months. */
    public static File makePictures(File folder) throws IOException {
        // Pairs of folder and day; each pair of pictures shares a folder.
        String[][] pictures = {{"Beach", "2024-07-14"}, {"Beach", "2024-07-14"}, {"Garden", "2024-08-02"}, {"Garden", "2024-08-20"}};
        for (int i = 0; i < pictures.length; i++) {
            File dir = new File(folder, pictures[i][0]);
            // mkdirs is harmless when the folder exists, as it does for the second picture of each
            // pair.
            dir.mkdirs();
            // Even indexes give portrait 1280x1920; odd ones swap the sides: for i = 1, 1280 + 640
            // = 1920 wide and 1920 - 640 = 1280 high.
            Bitmap bitmap = Bitmap.createBitmap(1280 + 640 * (i % 2), 1920 - 640 * (i % 2), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // The colour changes with i, so no two pictures are alike.
            canvas.drawColor(Color.rgb(110 + 30 * i, 170, 230 - 20 * i));
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.rgb(60, 140 - 20 * i, 60));
            // A hill whose centre lies below the bottom edge: for height 1920, the centre is at y
            // 2688 with radius 1536, so it rises to y 1152.
            canvas.drawCircle(bitmap.getWidth() / 2f, bitmap.getHeight() * 1.4f, bitmap.getHeight() * 0.8f, paint);
            paint.setColor(Color.rgb(255, 215, 80));
            // The sun moves right with each picture, at 0.2, 0.4, 0.6 and 0.8 of the width.
            canvas.drawCircle(bitmap.getWidth() * (0.2f + 0.2f * i), bitmap.getHeight() * 0.2f, 120, paint);
            File file = new File(dir, "IMG_" + i + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
            }
            // The hour is "1" followed by the index, so 10 to 13 for the four pictures; the file
            // times give the gallery its grouping by month.
            file.setLastModified(java.sql.Timestamp.valueOf(pictures[i][1] + " 1" + i + ":00:00").getTime());
        }
        return folder;
    }
}

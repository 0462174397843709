package com.calravio.pickit;

import android.content.Intent;

import com.calravio.pickitcommon.print.ppvp.P2PService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

/**
 * Starts the app from LandingActivity with its host (see Host), lets it run until it finds the
 * stand-in printer, prints what the screen shows and saves a screenshot. Not part of the test
 * suite (its name matches no test pattern); run it with
 * mvn test -Dtest=StartApp [-Dpictures=FOLDER] [-Dscreenshot=FILE.png]
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        String pictures = System.getProperty("pictures");
        // Without -Dpictures, the four pictures are written to target/pictures on each run.
        Host host = new Host(pictures != null ? new File(pictures) : Host.makePictures(new File("target/pictures")), "1.0");
        LandingActivity home = host.launch(LandingActivity.class, new Intent(Intent.ACTION_MAIN));
        // The result is printed, not asserted, so the screen text and screenshot are saved either
        // way.
        boolean found = host.runUntil(() -> !P2PService.availableDevices.isEmpty(), 30000);
        System.out.println(found ? "Printer found: " + P2PService.availableDevices.get(0).deviceName
                + ", battery " + P2PService.availableDevices.get(0).batteryLevel : "No printer found");
        System.out.print(Host.screen(home.getWindow().getDecorView()));
        File png = new File(System.getProperty("screenshot", "target/start.png"));
        Host.screenshot(home, png);
        System.out.println("Screenshot: " + png.getAbsolutePath());
        host.close();
    }
}

package com.fentalio.simaid;

import android.app.Activity;

import com.fentalio.simaid.ui.CoverActivity;
import com.fentalio.simaid.ui.H5CallActivity;
import com.fentalio.simaid.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import static org.junit.Assert.assertNotNull;

/**
 * The start: runs the app as a launcher would (MyApplication from the manifest, H5CallActivity, then each activity
 * it starts) with the film-card and server stand-ins on this machine (their data files: the system properties
 * filmcard.data and vendorserver.data, else stubs/data/). Prints what each screen shows, writes
 * target/main-screen.png and keeps the app's log file in target/. Run it with build/start.sh.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        AppDriver driver = new AppDriver(System.getProperty("filmcard.data"), System.getProperty("vendorserver.data"));
        try {
            H5CallActivity launcher = Robolectric.buildActivity(H5CallActivity.class).setup().get();
            show(launcher);
            CoverActivity cover = AppDriver.next(launcher, CoverActivity.class);
            show(cover);
            MainActivity main = AppDriver.awaitNext(cover, MainActivity.class);
            assertNotNull("CoverActivity did not open MainActivity", main);
            AppDriver.idle(3000);
            show(main);
            System.out.println("dialog: " + AppDriver.dialogTexts());
            AppDriver.screenshot(main, "target/main-screen.png");
            System.out.println("wrote target/main-screen.png");
            // the app's log file lives in Robolectric's temporary folders, which go when the run ends: kept in target/
            File log = AppDriver.awaitLog(main, "iccid");
            assertNotNull("the app's log file holds no iccid line", log);
            Files.copy(log.toPath(), Paths.get("target", log.getName()), StandardCopyOption.REPLACE_EXISTING);
            System.out.println("app log " + log + ", kept as target/" + log.getName() + "; the app's own lines:");
            for (String line : Files.readAllLines(log.toPath())) {
                if (line.contains("/SimAid")) {
                    System.out.println("   " + line);
                }
            }
        } finally {
            driver.stop();
        }
    }

    private static void show(Activity activity) {
        AppDriver.idle(200);
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + AppDriver.visibleTexts(activity.getWindow().getDecorView()));
        System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
    }
}

/*
 * Boots the app under Robolectric as a launcher would, and asserts nothing. The launcher activity
 * is found through the package manager and loaded by name, so whichever activity the manifest
 * marks is the one started. The service is then built from whatever intent that activity queued.
 * Ten rounds of one real second plus one looper second let both sleeping threads and posted work
 * run. The log is printed in a finally block, so it appears even when startup throws.
 */
package www.TenScripture.com;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

/**
 * The start, not a test of a job: README's start command runs it. It does the host's part as a
 * phone does when the app's icon is tapped: starts the launcher activity that the packaged manifest
 * names, creates and starts the service that the activity asked for, runs about ten seconds of the
 * app's time and prints the app's log.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        // The chant files play for the 1 s that each placeholder tone lasts.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Application app = RuntimeEnvironment.getApplication();
        try {
            // getLaunchIntentForPackage resolves the activity that has the MAIN action and
            // LAUNCHER category in the packaged manifest.
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                    .asSubclass(Activity.class), launch).setup();
            Intent serviceIntent = shadowOf(app).getNextStartedService();
            Robolectric.buildService(Class.forName(serviceIntent.getComponent().getClassName())
                    .asSubclass(Service.class), serviceIntent).create().startCommand(0, 1);
            // Real seconds too, for the app's own threads that sleep before they post.
            for (int second = 0; second < 10; second++) {
                Thread.sleep(1000);
                // With 1 s tones, ten rounds cover roughly ten passes of the first chant.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            }
        } finally {
            System.out.println("---- the app's log ----");
            // ShadowLog has collected every android.util.Log call, including the lines the SDK
            // stubs write.
            for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                System.out.println(item.tag + ": " + item.msg);
            }
        }
    }
}

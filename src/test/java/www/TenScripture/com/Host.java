/*
 * Supplies the host behaviour the tests need around the app: newProcess must run before launch,
 * since it resets the activity's statics and installs the MediaPlayer hooks that launch and the
 * service then use. launch drives the activity through its full setup, which queues the service
 * intent that startRequestedService then consumes. The static player field is shared with the
 * tests and is filled by the create listener, so it always holds the most recently created
 * MediaPlayer. The touch helpers and run advance the main looper's clock, and shownImage, imageOf,
 * text and chant read back what the app shows and plays.
 */
package www.TenScripture.com;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * The host's part that Robolectric leaves undone, for the tests: a process start, the service
 * that the app asked for, chant files of a known length, a finger on the screen.
 */
final class Host {
    /**
     * How long one pass of a chant plays: well over the 1 s text fades, since the host runs a view
     * animation to its end, clock and all, whenever it lets the looper run.
     */
    static final int PASS_MS = 10_000;
    /** The service's player, caught as it is created. */
    static MediaPlayer player;

    private Host() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * A new process: the activity's static fields as class loading leaves them; every chant file
     * plays PASS_MS and is known by its place in the package.
     */
    static void newProcess() throws Exception {
        // Robolectric can keep a loaded class between tests, so these statics would carry the
        // previous test's index and counts unless they are put back here. The arrays are sized
        // from mMusicNames, so every chant gets a slot.
        TenScriptureActivity.mCurIndex = 0;
        TenScriptureActivity.timesOfThisRound = new int[TenScriptureActivity.mMusicNames.length];
        TenScriptureActivity.timesOfAll = new int[TenScriptureActivity.mMusicNames.length];
        // The field is reached by reflection and set with setInt, so it has to stay a static int
        // under this exact name, or every setUp fails.
        Field started = TenScriptureActivity.class.getDeclaredField("isComingBackFromNotifiction");
        started.setAccessible(true);
        started.setInt(null, 0);
        // Each open of a raw resource gives a new descriptor object, so data sources are keyed by
        // offset instead. Opening R.raw.m1 twice yields the same "raw@" key both times, and that
        // is what lets chant() equal what the player holds.
        DataSource.setFileDescriptorTransform((fd, offset) -> "raw@" + offset);
        // Every source reports a length of PASS_MS and no preparation delay, so prepare finishes
        // at once and each pass ends exactly PASS_MS after it starts.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(PASS_MS, 0));
        // If the service creates another player, this field moves to the new one.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
    }

    static ActivityController<TenScriptureActivity> launch() {
        return launch(new Intent(app(), TenScriptureActivity.class));
    }

    static ActivityController<TenScriptureActivity> launch(Intent intent) {
        // setup runs create, start, post-create, resume and visible, so when this returns the
        // activity is on screen and its startService call is already queued.
        return Robolectric.buildActivity(TenScriptureActivity.class, intent).setup();
    }

    /** Creates and starts the service from the intent that the app passed to startService. */
    static ServiceController<PlayMusicService> startRequestedService() {
        // getNextStartedService removes the intent from the queue, so a second call sees the next
        // request rather than the same one.
        Intent intent = shadowOf(app()).getNextStartedService();
        // Flags 0 and start id 1, as for a first start.
        return Robolectric.buildService(PlayMusicService.class, intent).create().startCommand(0, 1);
    }

    /** Lets the app's main looper run for the given time. */
    static void run(long millis) {
        // The clock moves forward by this much, and every task that falls due within it runs,
        // including animation frames and the player's completion callbacks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void fling(Activity activity, float fromX, float toX) {
        // Sends down, move and up events 20 ms apart along y = 500. For example, fling(activity,
        // 400, 200) covers 200 px leftward in 40 ms. The final run(0) lets anything the gesture
        // posted run before the caller checks.
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, 500, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 500, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_UP, toX, 500, 0));
        run(0);
    }

    static void longPress(Activity activity) {
        long down = SystemClock.uptimeMillis();
        // The finger stays down for 1000 ms with the looper running, which is long enough for the
        // long-press timeout to fire. The 1500 ms after lifting lets the 1 s text fade finish.
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 300, 500, 0));
        run(1000);
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 1000, MotionEvent.ACTION_UP, 300, 500, 0));
        run(1500);
    }

    /**
     * The image that the switcher was last given: Robolectric's ViewAnimator shadow leaves the
     * displayed child at 0, so the next view is the one that setImageResource last filled.
     */
    static int shownImage(Activity activity) {
        ImageSwitcher switcher = activity.findViewById(R.id.IMAGE_PANEL);
        return imageOf((ImageView) switcher.getNextView());
    }

    /** The drawable resource that an image view shows. */
    static int imageOf(ImageView view) {
        // Robolectric records which resource id a drawable was loaded from, and this returns that
        // id.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    static TextView text(Activity activity) {
        return activity.findViewById(R.id.music_name);
    }

    /** The chant file that the player was given, in the form the player holds it. */
    static DataSource chant(int rawId) {
        // Builds the data source the same way the player's own is built. With the transform from
        // newProcess, both come out as "raw@" plus the start offset, so they compare equal.
        AssetFileDescriptor afd = app().getResources().openRawResourceFd(rawId);
        return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
    }
}

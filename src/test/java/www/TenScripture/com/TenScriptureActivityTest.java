/*
 * Exercises the main screen as a user would: launch, swipes, long presses, the back key and its
 * dialog, the menu, and a return through the notification. Each test starts from Host.newProcess,
 * builds the activity, and builds the service where a test needs it. Many checks read the
 * activity's static fields directly, so the tests rely on setUp resetting them. The private
 * helpers at the end press back, click dialog buttons, pick menu items and search the log.
 */
package www.TenScripture.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static www.TenScripture.com.Host.app;
import static www.TenScripture.com.Host.chant;
import static www.TenScripture.com.Host.fling;
import static www.TenScripture.com.Host.launch;
import static www.TenScripture.com.Host.longPress;
import static www.TenScripture.com.Host.run;
import static www.TenScripture.com.Host.shownImage;
import static www.TenScripture.com.Host.startRequestedService;
import static www.TenScripture.com.Host.text;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class TenScriptureActivityTest {
    @Before
    public void setUp() throws Exception {
        Host.newProcess();
    }

    @Test
    public void firstLaunchOpensFullScreenOnFirstChantWithHelpAndLaterAnalytics() throws Exception {
        TenScriptureActivity activity = launch().get();

        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        // Index 0 shows image l1.
        assertEquals(R.drawable.l1, shownImage(activity));
        assertEquals("如意宝轮陀罗尼\n本次唱诵0遍\n累计唱诵0遍", text(activity).getText().toString());
        assertEquals(PlayMusicService.class.getName(),
                shadowOf(app()).getNextStartedService().getComponent().getClassName());
        // Only a first start in a fresh process opens the help screen; the restore test below
        // checks that a later start does not.
        assertEquals(helpTIP.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Right after launch the analytics update has not been called yet.
        assertFalse(logged("MobclickAgent", "update"));

        // The call comes after a wait in wall time, so the test sleeps 8.5 real seconds. idle()
        // then runs whatever was posted back to the main thread.
        Thread.sleep(8500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(logged("MobclickAgent", "update"));
        assertTrue(logged("UMFeedbackService", "enableNewReplyNotification AlertDialog"));
    }

    @Test
    public void swipeStepsImageChantAndTextBothWaysWithWrap() throws Exception {
        TenScriptureActivity activity = launch().get();
        startRequestedService();

        // A 200 px leftward swipe moves to index 1, and the image, the chant and the text all
        // follow.
        fling(activity, 400, 200);
        assertEquals(1, TenScriptureActivity.mCurIndex);
        assertEquals(R.drawable.l2, shownImage(activity));
        assertEquals(chant(R.raw.m2), shadowOf(Host.player).getDataSource());
        assertEquals("消灾吉祥神呪\n本次唱诵0遍\n累计唱诵0遍", text(activity).getText().toString());

        fling(activity, 200, 400);
        // Two rightward swipes from index 1 go to 0 and then wrap to the last page, whose image is
        // lad and whose text is empty.
        fling(activity, 200, 400);
        assertEquals(R.drawable.lad, shownImage(activity));
        assertEquals("", text(activity).getText().toString());

        // A leftward swipe from the last page wraps forward to index 0 and its chant.
        fling(activity, 400, 200);
        assertEquals(R.drawable.l1, shownImage(activity));
        assertEquals(chant(R.raw.m1), shadowOf(Host.player).getDataSource());

        // 100 px in 40 ms moves nothing, while 200 px turns the page, so the threshold lies
        // somewhere between the two.
        fling(activity, 300, 200);
        assertEquals(0, TenScriptureActivity.mCurIndex);
    }

    @Test
    public void longPressHidesTextAndShowsItAgainWithCurrentCounts() throws Exception {
        TenScriptureActivity activity = launch().get();
        run(2000);

        // The first long press hides the text.
        longPress(activity);
        assertEquals(View.INVISIBLE, text(activity).getVisibility());

        // The total is changed while the text is hidden, so showing it again must rebuild the text
        // from the statics rather than restore the old string.
        TenScriptureActivity.timesOfAll[0] = 5;
        longPress(activity);
        assertEquals(View.VISIBLE, text(activity).getVisibility());
        assertEquals("如意宝轮陀罗尼\n本次唱诵0遍\n累计唱诵5遍", text(activity).getText().toString());

        // On the last page, a long press leaves the text visible.
        fling(activity, 200, 400);
        longPress(activity);
        assertEquals(View.VISIBLE, text(activity).getVisibility());
    }

    @Test
    public void launchInNewProcessRestoresSavedTotalsAndPositionWithoutHelp() throws Exception {
        ActivityController<TenScriptureActivity> first = launch();
        // Takes the help intent off the queue, so the assertNull at the end sees only what the
        // second launch started.
        shadowOf(first.get()).getNextStartedActivity();
        fling(first.get(), 400, 200);
        TenScriptureActivity.timesOfAll[1] = 7;
        TenScriptureActivity.timesOfThisRound[1] = 2;
        TenScriptureActivity.timesOfAll[9] = 3;
        TenScriptureActivity.timesOfAll[10] = 1;
        // Pausing saves the position and the totals.
        first.pause();

        // Resets the statics as a restart would, so every value checked below must come from
        // storage.
        Host.newProcess();
        TenScriptureActivity second = launch().get();
        assertEquals(1, TenScriptureActivity.mCurIndex);
        assertEquals(R.drawable.l2, shownImage(second));
        assertEquals(7, TenScriptureActivity.timesOfAll[1]);
        // The round count starts again at 0, while the total is restored.
        assertEquals(0, TenScriptureActivity.timesOfThisRound[1]);
        // Indices 9 and 10 check that entries past the first few are saved as well.
        assertEquals(3, TenScriptureActivity.timesOfAll[9]);
        assertEquals(1, TenScriptureActivity.timesOfAll[10]);
        assertNull(shadowOf(second).getNextStartedActivity());
    }

    @Test
    public void savedPositionBeyondLastPageStartsOnFirst() {
        // Activity.getPreferences opens a file named after the activity's local class name, so
        // this writes the same file the activity reads. The value mImageIds.length is one past the
        // last valid page.
        app().getSharedPreferences("TenScriptureActivity", Activity.MODE_PRIVATE).edit()
                .putInt("上次播放位置", TenScriptureActivity.mImageIds.length).commit();
        TenScriptureActivity activity = launch().get();
        assertEquals(0, TenScriptureActivity.mCurIndex);
        assertEquals(R.drawable.l1, shownImage(activity));
    }

    @Test
    public void backSavesThenRunsInBackgroundOrClosesAppAndService() throws Exception {
        TenScriptureActivity activity = launch().get();
        ServiceController<PlayMusicService> service = startRequestedService();
        shadowOf(activity).getNextStartedActivity();
        NotificationManager notifications = app().getSystemService(NotificationManager.class);

        TenScriptureActivity.timesOfAll[0] = 4;
        // Pressing back saves the totals before the dialog opens, so 4 is already stored while the
        // dialog is still up.
        AlertDialog dialog = pressBack(activity);
        assertEquals("请选择", shadowOf(dialog).getTitle());
        assertEquals(4, activity.getPreferences(Activity.MODE_PRIVATE).getInt("如意宝轮陀罗尼", 0));
        // The positive button sends the app home and leaves the service playing, so one more pass
        // raises the total to 5.
        clickButton(dialog, DialogInterface.BUTTON_POSITIVE, "后台运行");
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        run(Host.PASS_MS);
        assertEquals(5, TenScriptureActivity.timesOfAll[0]);

        clickButton(pressBack(activity), DialogInterface.BUTTON_NEGATIVE, "关闭应用");
        assertEquals(PlayMusicService.class.getName(),
                shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        // Robolectric only records stopService, so the test destroys the service itself. The
        // service's teardown must then cancel its notification.
        service.destroy();
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        // ShadowProcess records a killProcess call on the app's own pid.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void notificationBringsMainScreenBackWithoutRereadingSettingsOrRestartingService() {
        ActivityController<TenScriptureActivity> first = launch();
        startRequestedService();
        fling(first.get(), 400, 200);
        // Two passes plus 100 ms on index 1 give a round count of 2.
        run(2 * Host.PASS_MS + 100);
        first.pause().stop();

        Notification notification = shadowOf(app().getSystemService(NotificationManager.class))
                .getNotification(PlayMusicService.NOTIFICATION_ID);
        // The notification's PendingIntent keeps the intent it wraps, and the activity is
        // relaunched with exactly that intent.
        TenScriptureActivity back = launch(shadowOf(notification.contentIntent).getSavedIntent()).get();
        assertNull(shadowOf(app()).getNextStartedService());
        assertEquals(R.drawable.l2, shownImage(back));
        // The round count is still 2, so returning this way neither resets nor reloads the
        // statics.
        assertEquals(2, TenScriptureActivity.timesOfThisRound[1]);
        run(Host.PASS_MS);
        // The next pass is counted on the same chant, so both the round and the total show 3.
        assertEquals("消灾吉祥神呪\n本次唱诵3遍\n累计唱诵3遍", text(back).getText().toString());
    }

    @Test
    public void menuFeedbackOpensFeedbackSdk() {
        TenScriptureActivity activity = launch().get();
        // The feedback item reaches the feedback SDK, which writes a log line that the test can
        // find.
        selectMenuItem(activity, "反馈");
        assertTrue(logged("UMFeedbackService", "openUmengFeedbackSDK"));
    }

    @Test
    public void menuAboutOpensAboutScreenThatBackCloses() {
        TenScriptureActivity activity = launch().get();
        shadowOf(activity).getNextStartedActivity();
        selectMenuItem(activity, "关于");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(aboutme.class.getName(), intent.getComponent().getClassName());

        aboutme about = Robolectric.buildActivity(aboutme.class, intent).setup().get();
        assertEquals(R.drawable.aboutme, Host.imageOf(about.findViewById(R.id.aboutImage)));
        // Only key down is sent, so the about screen must finish on down.
        about.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(about.isFinishing());
    }

    private static AlertDialog pressBack(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Returns the dialog shown most recently, which is the one the back key opened.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void clickButton(AlertDialog dialog, int which, String label) {
        Button button = dialog.getButton(which);
        // The label is checked before the click, so swapped buttons fail here instead of causing
        // the wrong action.
        assertEquals(label, button.getText().toString());
        button.performClick();
        // run(0) lets the click's posted work finish before the test checks its effects.
        run(0);
    }

    /** The window's part: builds the options menu through the activity and picks an item. */
    private static void selectMenuItem(Activity activity, String title) {
        // onCreatePanelMenu fills the RoboMenu through the activity's own options-menu code.
        Menu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        for (int i = 0; i < menu.size(); i++) {
            // Titles are CharSequence, so they are compared with contentEquals.
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(i));
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    private static boolean logged(String tag, String message) {
        // The message must match exactly; a prefix or substring is not enough.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.equals(message));
    }
}

/*
 * Tests PlayMusicService running beside a launched main screen. setUp resets the process, launches
 * the activity and starts the service it requested, so each test begins with the first chant
 * loaded and playing. The tests then advance the looper by whole or half passes of PASS_MS and
 * read the activity's static counters, the on-screen text and the ongoing notification.
 */
package www.TenScripture.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static www.TenScripture.com.Host.PASS_MS;
import static www.TenScripture.com.Host.app;
import static www.TenScripture.com.Host.chant;
import static www.TenScripture.com.Host.launch;
import static www.TenScripture.com.Host.run;
import static www.TenScripture.com.Host.startRequestedService;
import static www.TenScripture.com.Host.text;

import android.app.NotificationManager;
import android.content.Intent;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotification;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class PlayMusicServiceTest {
    private TenScriptureActivity activity;

    @Before
    public void setUp() throws Exception {
        Host.newProcess();
        activity = launch().get();
        startRequestedService();
    }

    @Test
    public void readyServiceLoopsCurrentChantAndCountsEachPassOnScreenAndInNotification() {
        // This equality holds only because Host keys every data source by its offset.
        assertEquals(chant(R.raw.m1), shadowOf(Host.player).getDataSource());
        // Three passes of 10 s each: the player loops, so it is still playing and both counters
        // reach 3.
        run(3 * PASS_MS);
        assertTrue(Host.player.isPlaying());
        assertEquals(3, TenScriptureActivity.timesOfAll[0]);
        assertEquals(3, TenScriptureActivity.timesOfThisRound[0]);
        // The screen shows three lines: the name, then timesOfThisRound, then timesOfAll.
        assertEquals("如意宝轮陀罗尼\n本次唱诵3遍\n累计唱诵3遍", text(activity).getText().toString());
        ShadowNotification notification = shadowOf(shadowOf(app().getSystemService(
                NotificationManager.class)).getNotification(PlayMusicService.NOTIFICATION_ID));
        assertTrue(notification.isOngoing());
        assertEquals("如意宝轮陀罗尼", notification.getContentTitle());
        // The notification puts the total first and the round second, the reverse of the screen's
        // order.
        assertEquals("累计唱诵3遍    本轮唱诵3遍", notification.getContentText());
    }

    @Test
    public void broadcastsWithoutExtrasReplayChantAndRefreshScreen() {
        // Half a pass leaves the position away from 0, so the replay below can be seen to restart
        // it.
        run(PASS_MS / 2);
        app().sendBroadcast(new Intent("android.intent.action.PlayMusicServiceReceiver"));
        // The total is set directly between the two broadcasts, so the second broadcast must
        // redraw the text from the statics. No pass has to finish for the screen to show 0 and 2.
        TenScriptureActivity.timesOfAll[0] = 2;
        app().sendBroadcast(new Intent("android.intent.action.UpdateActivityText"));
        // The broadcasts are delivered on the main looper, so nothing happens until it runs.
        run(0);
        assertEquals(0, Host.player.getCurrentPosition());
        assertEquals("如意宝轮陀罗尼\n本次唱诵0遍\n累计唱诵2遍", text(activity).getText().toString());
    }

    @Test
    public void ringingStopsChantAndIdlePlaysItAgainFromStart() {
        run(PASS_MS / 2);
        ShadowTelephonyManager phone = shadowOf(app().getSystemService(TelephonyManager.class));
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        run(0);
        assertFalse(Host.player.isPlaying());
        // Three passes go by while the call rings, and none of them is counted.
        run(3 * PASS_MS);
        assertEquals(0, TenScriptureActivity.timesOfAll[0]);

        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        run(0);
        assertTrue(Host.player.isPlaying());
        // Back at idle, the chant starts again from position 0 rather than resuming from the
        // middle.
        assertEquals(0, Host.player.getCurrentPosition());
        run(PASS_MS);
        assertEquals(1, TenScriptureActivity.timesOfAll[0]);
    }
}

/*
 * Opens the help screen from the exact intent the main screen starts on first launch, so any
 * change to that intent shows up here. It then checks the image, the timed close and the back key.
 */
package www.TenScripture.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class helpTIPTest {
    private helpTIP help;

    /** Opens the help screen from the intent that a first launch of the main screen starts. */
    @Before
    public void setUp() throws Exception {
        Host.newProcess();
        Intent intent = shadowOf(Host.launch().get()).getNextStartedActivity();
        help = Robolectric.buildActivity(helpTIP.class, intent).setup().get();
    }

    @Test
    public void showsTipAndClosesItselfAfterSevenSeconds() throws Exception {
        assertEquals(R.drawable.tip, Host.imageOf(help.findViewById(R.id.helpTipImage)));
        // The test sleeps in wall time without running the looper, so the close must be driven by
        // real seconds. 6 s and 7.5 s bracket the seven-second limit.
        Thread.sleep(6000);
        assertFalse(help.isFinishing());
        Thread.sleep(1500);
        assertTrue(help.isFinishing());
    }

    @Test
    public void backClosesItAtOnce() {
        // Only key down is sent, so finishing at once shows the screen acts on the press itself.
        help.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(help.isFinishing());
    }
}

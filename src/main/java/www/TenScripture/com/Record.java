/*
 * Declares an activity that adds no members to Activity.
 */
package www.TenScripture.com;

import android.app.Activity;

public class Record extends Activity {
}

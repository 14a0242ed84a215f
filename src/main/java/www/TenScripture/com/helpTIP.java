/*
 * Shows the help tip image and closes itself after seven seconds from a background thread, or
 * earlier when back is pressed.
 */
package www.TenScripture.com;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ImageView;

public class helpTIP extends Activity {
    private ImageView imageview;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.helptip);
        imageview = (ImageView) this.findViewById(R.id.helpTipImage);
        imageview.setImageResource(R.drawable.tip);
        
        // finish is called from this background thread once the sleep ends; an interrupt skips it
        // and only logs.
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(7000);
                    goBackToMain();
                    } catch (InterruptedException e) {
                    e.printStackTrace();
                    }
                }
            }).start();
    }

    public void onDestroy() {
        super.onDestroy();
        imageview = null;
    }

    /**
     * Back is consumed and closes the tip at once; other keys get the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {    
        if(keyCode==KeyEvent.KEYCODE_BACK) {        
             goBackToMain();
             return true; 
        }
        return super.onKeyDown(keyCode, event);
    }// onKeyDown
    
    private void goBackToMain() {
    	helpTIP.this.finish();
    }
}

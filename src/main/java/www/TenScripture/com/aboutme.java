/*
 * Shows a single about image from the aboutme layout, and the back key finishes the activity to
 * return to the screen beneath.
 */
package www.TenScripture.com;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

public class aboutme extends Activity {
	private AdView mAdView;
	private ImageView imageview;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.aboutme);
        imageview = (ImageView) this.findViewById(R.id.aboutImage);
        imageview.setImageResource(R.drawable.aboutme);
    }

    /**
     * Back is consumed here; other keys get the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {    
        if(keyCode==KeyEvent.KEYCODE_BACK)    {        
        	goBackToMain();
            return true; 
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    }

    /**
     * Ad callback listener whose five handlers all do nothing.
     */
    private class MyAdListener implements AdListener {
        public void onReceiveAd(Ad ad) {
        }// onReceiveAd

        public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {
        }// onFailedToReceiveAd

        public void onPresentScreen(Ad ad) {
        }// onPresentScreen

        public void onDismissScreen(Ad ad) {
        }// onDismissScreen

        public void onLeaveApplication(Ad ad) {
        }// onLeaveApplication
    }//class MyAdListener

    private void goBackToMain() {
    	aboutme.this.finish();
    }
}

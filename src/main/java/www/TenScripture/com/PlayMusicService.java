/*
 * Plays the track picked by TenScriptureActivity's shared static index in the background, and
 * keeps the screen and a notification told of its loop counts. onCreate registers a
 * permission-guarded receiver, a call-state listener, a partial wake lock and an ongoing
 * notification. A broadcast to the receiver triggers playMusic, which loads the raw resource and
 * starts it. On each completion, playMusic's listener restarts the track and bumps both counters
 * for the current index. onDestroy undoes each setup step and broadcasts that the service is gone.
 */
package www.TenScripture.com;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.io.IOException;

public class PlayMusicService extends Service{
	public static final int NOTIFICATION_ID = 12342234;
	/**
	 * A signature permission, declared and requested in the manifest: the screen's and the
	 * player's receivers take broadcasts only from senders that hold it, that is, from this app.
	 */
	public static final String RECEIVER_PERMISSION = "www.TenScripture.com.permission.RECEIVER";
	private static final String TAG = "PlayMusicService";
	private Context mContext = this;
	private MediaPlayer mMediaPlayer = new MediaPlayer();
	private TelephonyManager mTeleManager;
	private PowerManager.WakeLock mWakeLock;
	PlayMusicServiceReceiver serviceReceiver;
	private Notification mNotification;
	private NotificationManager mNotificationManager;
	private KeyguardManager mKeyguardManager;
	/**
	 * Set to 1 by playMusic once preparation succeeds and reset to 0 in onDestroy; the call
	 * listener acts only while it is 1.
	 */
	int play = 0;
	
	  /**
	   * Stops playback while a call rings or is active, and once the line is idle again reloads
	   * the current track through playMusic, since a stopped player needs a reset before it can
	   * start.
	   */
	  private final PhoneStateListener mPhoneStateListener = new PhoneStateListener() {  
          public void onCallStateChanged(int state, String incomingNumber) {
                  switch (state) {
                  case TelephonyManager.CALL_STATE_IDLE: {
                          			if(mMediaPlayer != null && 1 == play){
                          				playMusic(TenScriptureActivity.mMusicIds[TenScriptureActivity.mCurIndex]);
                          			}
                                    break;
                            }
                  // Every non-idle state, ringing or off-hook, takes this branch.
                  default: {
                	  				if(mMediaPlayer != null && 1 == play){
                                        mMediaPlayer.stop();
                	  				}
                          		   break;
                          		}
                  }
          }
  };
	
	@Override
	public IBinder onBind(Intent intent) {
	    // Binding yields no interface; the service is driven by start requests and broadcasts.
	    return null;
	}
	@Override	
	public void onCreate(){
		// The notification reads the activity's static name and count arrays at mCurIndex, so
		// those must already be filled when the service is created.
		super.onCreate();
		SetupPlayMusicServiceReceiver();
		SetupPhoneStateListener();
		SetupWakeLock();
		setUpNotification();
	}

	public void SetupPlayMusicServiceReceiver(){
		serviceReceiver = new PlayMusicServiceReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.intent.action.PlayMusicServiceReceiver");
		// The permission argument limits delivery to senders that hold it.
		registerReceiver(serviceReceiver,intentFilter,RECEIVER_PERMISSION,null);
	}
	
	public void SetupPhoneStateListener(){
    	mTeleManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);  
    	mTeleManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	public void SetupWakeLock(){
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// A partial lock keeps the CPU running with the screen off so looping playback continues;
		// it is acquired in onStart and released in onDestroy only if held.
		mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SoundRecorder");
	}
	
	@Override	
	public void onDestroy(){
		// The listener is detached before the player is released, so a late call-state change
		// can't reach it.
		mTeleManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		if (mWakeLock.isHeld())
			mWakeLock.release();
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
		}
		unregisterReceiver(serviceReceiver);
	    mNotificationManager.cancel(NOTIFICATION_ID);
		play = 0;
		tellActivityIamGone();
		super.onDestroy();

	}

	@Override
	public void onStart(Intent i, int startid){
		// Holding begins with the start request, not creation; the activity is then signalled with
		// the IamReady extra.
		mWakeLock.acquire();
		tellActivityIamReady();
	}
	
	private void tellActivityIamReady(){
		Intent intent = new Intent();
		intent.setAction("android.intent.action.UpdateActivityText");
		intent.putExtra("IamReady",1);
		sendBroadcast(intent);
	}
	
	private void tellActivityIamGone(){
		Intent intent = new Intent();
		intent.setAction("android.intent.action.UpdateActivityText");
		intent.putExtra("IamGone",1);
		sendBroadcast(intent);
	}
	
	  private Handler handler = new Handler() {
	        public void handleMessage(Message msg) {
                // The handler rebuilds the notification on the thread that created it, so updates
                // requested from player callbacks are applied there, with the current name, total
                // count and this-round count.
                Intent intent = new Intent(mContext, TenScriptureActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                // FLAG_UPDATE_CURRENT with request code 0 reuses one pending intent and replaces
                // its extras, so repeated updates don't create new ones.
                PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                mNotification.setLatestEventInfo(mContext,TenScriptureActivity.mMusicNames[TenScriptureActivity.mCurIndex],"累计唱诵" + TenScriptureActivity.timesOfAll[TenScriptureActivity.mCurIndex] + "遍    " + "本轮唱诵"+TenScriptureActivity.timesOfThisRound[TenScriptureActivity.mCurIndex] + "遍", contentIntent);
                mNotificationManager.notify(NOTIFICATION_ID,mNotification);
                super.handleMessage(msg);
        }
	  };

	  private void setUpNotification(){
          int icon = R.drawable.ic_launcher;
          CharSequence tickerText = "十小咒";
          long when = System.currentTimeMillis();

          mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
          mNotification = new Notification(icon,tickerText,when);

          CharSequence contentTitle = TenScriptureActivity.mMusicNames[TenScriptureActivity.mCurIndex];
          CharSequence contentText = "累计唱诵" + TenScriptureActivity.timesOfAll[TenScriptureActivity.mCurIndex] + "遍";

          // The ongoing flag keeps the notification from being swiped away; onDestroy removes it
          // with cancel.
          mNotification.flags = Notification.FLAG_ONGOING_EVENT;
          Intent notificationIntent = new Intent(this, TenScriptureActivity.class);
          notificationIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

          PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
          mNotification.setLatestEventInfo(this, contentTitle, contentText, contentIntent);
          mNotificationManager.notify(NOTIFICATION_ID,mNotification);
	  }

	  
	  private void playMusic(int musicRID)
	  {
	    	try {
	    		AssetFileDescriptor afd =  getResources().openRawResourceFd(musicRID);
	    		// reset returns the player to idle so a new source can be set whether it was
	    		// playing, stopped or fresh.
	    		mMediaPlayer.reset();  
                mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());  
                // The player holds its own copy of the descriptor once setDataSource returns.
                afd.close();
                mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                    public void onPrepared(MediaPlayer mp) {	                             
                          	mp.start(); 
                          	UpdateActivityText();
                          	UpdateNotificationText();
	                    }  
	                });
                // An IOException from opening, setting the source or preparing skips the rest, so
                // play stays as it was and no completion listener is set.
                mMediaPlayer.prepare();
                // restart on completion so the track loops, counting each pass
                mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mp) {
                    	try{
                    		// Restarting from the completed state replays from the beginning; an
                    		// IllegalStateException is swallowed so the counts below still
                    		// advance.
                    		mp.start();
                    	}catch(IllegalStateException e){
                    		
                    	}
                    	// Example: with mCurIndex 2 and counts 5 and 1, one finished pass makes
                    	// them 6 and 2, then both displays refresh.
                    	TenScriptureActivity.timesOfAll[TenScriptureActivity.mCurIndex]++;
                    	TenScriptureActivity.timesOfThisRound[TenScriptureActivity.mCurIndex]++;
                        UpdateActivityText();
                        UpdateNotificationText();
                    }
                  });
                play =1;
			} catch (IOException e) {
			}
	  }
	  private void UpdateNotificationText(){	
  			// The handler reads neither what nor arg1; only the arrival of a message matters.
  			Message msg = handler.obtainMessage();
  			msg.what = 1;
  			msg.arg1 = 0;
  			handler.sendMessage(msg);
	  }
	  private void UpdateActivityText(){
  		Intent intent = new Intent();
	    	intent.setAction("android.intent.action.UpdateActivityText");
	    	// The activity can tell this update from the ready and gone signals by the extra's
	    	// name; the value 0 is fixed.
	    	intent.putExtra("UpdateActivityTextIntent", 0);
	    	sendBroadcast(intent);
	  }
	// 通过BroadcastReceiver来接受消息，自动播放MP3
	  private class PlayMusicServiceReceiver extends BroadcastReceiver{
		  @Override
		  public void onReceive(Context context, Intent intent) 
		  {
			  // The extra is read and discarded; every broadcast plays the track at the current
			  // index.
			  intent.getIntExtra("PlayMusicServiceIntent", 0);
			  playMusic(TenScriptureActivity.mMusicIds[TenScriptureActivity.mCurIndex]);
		  }
	  }
}

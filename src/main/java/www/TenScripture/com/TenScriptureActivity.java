/*
 * Runs a full-screen, portrait pager of chant images. Horizontal flings move a shared index
 * through eleven pages: ten chants plus a final ad page. Each page change asks the playback
 * service, by broadcast, to play, and fades in the chant name with this session's and the lifetime
 * recitation counts. Counts, last position and a first-run flag live in activity preferences; they
 * are loaded once per process in onCreate and saved on pause, stop, destroy and back press. A
 * static flag starts the service only once per process and skips the settings read and service
 * start on later creations. A permission-protected receiver lets the service trigger song resume,
 * process exit and a text refresh, while analytics setup waits eight seconds on a background
 * thread and then runs on the main thread.
 */
package www.TenScripture.com;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.mobclick.android.MobclickAgent;
import com.umeng.fb.NotificationType;
import com.umeng.fb.UMFeedbackService;

import java.util.Calendar;

public class TenScriptureActivity extends Activity implements ViewSwitcher.ViewFactory,
        GestureDetector.OnGestureListener {
    private static final String LOGTag = "TenScripture";
    /**
     * Message code posted by the delayed startup thread so that analytics setup runs on the main
     * thread.
     */
    public static final int MSG_InitializeOnCreate = 10001;

    /**
     * Page table of eleven images, the last being the ad page; mMusicIds and mMusicNames are
     * parallel arrays of the same length, so mCurIndex indexes all three, and the ad page reuses
     * the tenth track and name.
     */
    public static final int[] mImageIds = {R.drawable.l1, R.drawable.l2,
            R.drawable.l3, R.drawable.l4, R.drawable.l5, R.drawable.l6,
            R.drawable.l7, R.drawable.l8, R.drawable.l9, R.drawable.l10,
            R.drawable.lad };
    public static final int[] mMusicIds = {R.raw.m1, R.raw.m2, R.raw.m3,
            R.raw.m4, R.raw.m5, R.raw.m6, R.raw.m7, R.raw.m8, R.raw.m9,
            R.raw.m10, R.raw.m10 };
    public static final String[] mMusicNames = { "如意宝轮陀罗尼",
            "消灾吉祥神呪", "功德宝山神呪",
            "准提神呪", "圣无量寿决定光明王陀罗尼",
            "药师灌顶真言", "观音灵感真言", "七佛灭罪真言", "往生呪", "大吉祥天女呪",
            "大吉祥天女呪" };

    /**
     * Timestamp of the previous getLogTimerGap call, so each log line reports the time spent since
     * the prior step.
     */
    static long baseTimeMil = 0L;
    /**
     * Current page, from 0 to mImageIds.length - 1; static so it survives activity recreation
     * within the process, and persisted under lastposition.
     */
    public static int mCurIndex = 0;
    /**
     * Per-page counters: this round's are zeroed in readSettings, lifetime ones are loaded from
     * and written back to preferences.
     */
    public static int[] timesOfThisRound = new int[mMusicNames.length];
    public static int[] timesOfAll = new int[mMusicNames.length];
    /**
     * Stays 0 until the playback service has been started in this process, then 1; it gates the
     * settings read and service start in onCreate and the song resume in onResume.
     */
    private static int isComingBackFromNotifiction = 0;
    private GestureDetector detector;
    
    RecitorReceiver recitorReceiver;
    /**
     * Menu item ids, also used as the case labels in onOptionsItemSelected.
     */
    final int menu_feedback = 0;
    final int menu_about = 1;

    /**
     * Preference keys; the counters are keyed by their chant names instead, but the ad page's,
     * whose name repeats the tenth's, by adPageCount.
     */
    final String lastposition = "上次播放位置";
    final String silentMode = "silentMode";
    final String adPageCount = "adPageCount";

    private ImageSwitcher mSwitcher = null;
    private TextView text_view = null;
    /**
     * 1 while the counter text is shown; a long press toggles it, and both text updaters do
     * nothing while it is 0.
     */
    private int bShowText = 1;
    /**
     * Fades for the counter text; their listeners, set in setupAnimation, make the view visible as
     * the fade-in starts and invisible after the fade-out ends.
     */
    final Animation out = new AlphaAnimation(1.0f, 0.0f);
    final Animation in = new AlphaAnimation(0.0f, 1.0f);

    private Handler handler = null;

    /**
     * While false, onCreate opens the help tip at its end; readSettings defaults it to false and
     * writeSettings always stores true, so the tip appears until settings have first been written.
     */
    private boolean silent = true;

    /**
     * Logs the milliseconds since baseTimeMil under funTag and resets the base, e.g. base 1000 and
     * now 1250 logs 250 and moves the base to 1250.
     */
    void getLogTimerGap(String funTag) {
        Log.d(LOGTag,
                funTag
                        + " "
                        + (Calendar.getInstance().getTimeInMillis() - baseTimeMil));
        baseTimeMil = Calendar.getInstance().getTimeInMillis();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(LOGTag, "onCreate");

        // Resetting the base first makes the first gap near zero and every later gap the cost of
        // the step just before it.
        baseTimeMil = Calendar.getInstance().getTimeInMillis();

        getLogTimerGap("onCreate");

        MakeFullScreen();
        getLogTimerGap("MakeFullScreen");

        setContentView(R.layout.main);
        getLogTimerGap("setContentView");

        SetUpImagePanel();
        getLogTimerGap("SetUpImagePanel");

        // Only on the first creation in this process; later creations keep the in-memory counters
        // and index, which may be newer than what is stored.
        if (isComingBackFromNotifiction == 0) {
            readSettings();
            getLogTimerGap("readSettings");
        }

        SetupCounterText();
        getLogTimerGap("SetupCounterText");
        setupAnimation();
        getLogTimerGap("setupAnimation");
        setupMenu();
        getLogTimerGap("setupMenu");
        setupRecitorReceiver();
        getLogTimerGap("setupRecitorReceiver");

        // The activity itself is the gesture listener and receives the fling and long-press
        // callbacks through onTouchEvent.
        detector = new GestureDetector(this);
        // StartPlayMusicService sets the flag to 1, so the service is started from here at most
        // once per process.
        if (isComingBackFromNotifiction == 0) {
            StartPlayMusicService();
            getLogTimerGap("StartPlayMusicService");
        }

        // Created on the main thread, so handleMessage runs there; it must exist before the thread
        // below calls SendInitializeMSG.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case MSG_InitializeOnCreate:
                    finishInitializeOnCreate();
                    break;
                default:
                    break;
                }// switch
                super.handleMessage(msg);
            }// handleMessage(Message msg)
        };// handler

        // Defers analytics setup by eight seconds; an interrupt only logs and the message is still
        // sent.
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    Thread.sleep(8000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                SendInitializeMSG();
            }// run
        }).start();

        // silent keeps its field default of true unless readSettings ran and found no stored flag.
        if (silent == false) startHelpTIP();
    }// onCreate

    public void finishInitializeOnCreate() {
        UMAnalyticsSDKSetup();
    }

    // 消息的来源放到任务栈中，然后到主程序处理函数执行响应动作
    private void SendInitializeMSG() {
        Message msg = handler.obtainMessage();
        msg.what = MSG_InitializeOnCreate; // Message类型
        msg.arg1 = 0;
        handler.sendMessage(msg);
    }

    private void StartPlayMusicService() {
        startService(new Intent(TenScriptureActivity.this,
                PlayMusicService.class));
        // The flag is only ever set here, so it stays 1 for the rest of the process's life.
        isComingBackFromNotifiction = 1;
    }

    private void SetupCounterText() {
        text_view = (TextView) findViewById(R.id.music_name);
    }

    private void setupRecitorReceiver() {
        recitorReceiver = new RecitorReceiver();
        IntentFilter intentFilter = new IntentFilter();
        // Only broadcasts with this action, from senders holding the service's receiver
        // permission, reach RecitorReceiver; it is unregistered in onDestroy.
        intentFilter.addAction("android.intent.action.UpdateActivityText");
        registerReceiver(recitorReceiver, intentFilter, PlayMusicService.RECEIVER_PERMISSION, null);
    }

    private void UMAnalyticsSDKSetup() {
        // Runs on the main thread through the handler, about eight seconds after onCreate.
        MobclickAgent.update(this);
        MobclickAgent.onError(this);
        MobclickAgent.updateOnlineConfig(this);
        UMFeedbackService.enableNewReplyNotification(this,
                NotificationType.AlertDialog);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(LOGTag, "onStop");

        writeSettings();
        // Views are dropped while stopped; onStart looks the switcher up again and reinstalls the
        // factory.
        mSwitcher.removeAllViews();
        mSwitcher = null;
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(LOGTag, "onStart");
        // The switcher is still set on the first start after onCreate, so the lookup only happens
        // after a stop.
        if (mSwitcher == null) {
            mSwitcher = (ImageSwitcher) findViewById(R.id.IMAGE_PANEL);
            mSwitcher.setFactory(this);
        }
    }

    /**
     * Requests the current page's track; the receiver calls this when the service sends IamReady.
     */
    protected void resumeTheSong() {
        playMusic(mMusicIds[mCurIndex]);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(LOGTag, "onResume");
        MobclickAgent.onResume(this);
        if (isComingBackFromNotifiction == 0) {
            resumeTheSong();
        }
        resumeImageAndText();
    }

    private void doClearMemory() {
    }// doClearMemory

    /**
     * Redisplays the current page after resume; the ad page gets its image but no name fade.
     */
    private void resumeImageAndText() {
        doClearMemory();
        mSwitcher.setImageResource(mImageIds[mCurIndex]);
        // The last index is the ad page, which has no chant name or counts.
        if (mCurIndex != mImageIds.length - 1) {
            showMusicNameFadeInFadeOut();
        }
        Log.d(LOGTag, "resumeImageAndText " + mCurIndex);
    }// resumeImageAndText

    /**
     * Recycles the bitmap of the switcher's hidden next view and requests garbage collection; the
     * casts rely on makeView's ImageView children holding a BitmapDrawable.
     */
    public void test() {
        BitmapDrawable bd = null;
        ImageView v = (ImageView) mSwitcher.getNextView();
        if (v != null) {
            bd = (BitmapDrawable) v.getDrawable();
        }

        if (bd != null) {
            Bitmap b = bd.getBitmap();
            b.recycle();
        }
        System.gc();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(LOGTag, "onPause");
        MobclickAgent.onPause(this);

        // Saved on every pause so counts and position persist even if the process is later killed
        // in the background.
        writeSettings();
    }

    @Override
    protected void onDestroy() {
        Log.d(LOGTag, "onDestroy");
        unregisterReceiver(recitorReceiver);
        writeSettings();
        text_view = null;
        recitorReceiver = null;
        detector = null;

        // onStop may already have released the switcher
        if (mSwitcher != null) {
            mSwitcher.removeAllViews();
            mSwitcher = null;
        }

        System.gc();
        super.onDestroy();
    }// onDestroy

    private void setupAnimation() {
        // in reveals the text as it starts and out hides it once finished, so a faded-out view
        // stays invisible.
        in.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
                text_view.setVisibility(View.VISIBLE);
            }
        });// in
        out.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                text_view.setVisibility(View.INVISIBLE);
            }// hidden already

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        });// out
        in.setDuration(1000);
        out.setDuration(1000);
    }

    private void MakeFullScreen() {
        // ----- 设置全屏 -------------函数调用需要在setContentView之前 -----------------
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // ------- 设置屏幕为竖屏----------函数调用需要在setContentView之前----------------
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    private void SetUpImagePanel() {
        mSwitcher = (ImageSwitcher) findViewById(R.id.IMAGE_PANEL);
        mSwitcher.setFactory(this);
    }

    /**
     * Advances with wrap-around, e.g. index 10 becomes (10 + 1) % 11 = 0; the slide animations are
     * reloaded on every call because doPrevImage installs the opposite ones.
     */
    private void doNextImage() {
        mSwitcher.setInAnimation(AnimationUtils.loadAnimation(
                getApplicationContext(), R.anim.slide_in_right));
        mSwitcher.setOutAnimation(AnimationUtils.loadAnimation(
                getApplicationContext(), R.anim.slide_out_left));
        mCurIndex = (mCurIndex + 1) % mImageIds.length;
        mSwitcher.setImageResource(mImageIds[mCurIndex]);
        Log.d(LOGTag, "doNextImage " + mCurIndex);
    }

    private void doPrevImage() {
        mSwitcher.setInAnimation(AnimationUtils.loadAnimation(
                getApplicationContext(), android.R.anim.slide_in_left));
        mSwitcher.setOutAnimation(AnimationUtils.loadAnimation(
                getApplicationContext(), android.R.anim.slide_out_right));
        // Wraps backwards, from 0 to the ad page at 10.
        if (mCurIndex <= 0) {
            mCurIndex = mImageIds.length - 1;
        } else {
            mCurIndex--;
        }
        mSwitcher.setImageResource(mImageIds[mCurIndex]);
        Log.d(LOGTag, "doPrevImage " + mCurIndex);
    }

    /**
     * Factory the ImageSwitcher calls to build its child views: a black ImageView that fills the
     * frame and stretches the image with FIT_XY.
     */
    @Override
    public View makeView() {
        ImageView i = new ImageView(getApplicationContext());
        i.setBackgroundColor(Color.BLACK);
        i.setScaleType(ImageView.ScaleType.FIT_XY);
        i.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
        return i;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch goes through the gesture detector, which calls back onFling and onLongPress.
        return detector.onTouchEvent(event);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Changes page first, because the playback request and the name display both read the updated
     * mCurIndex.
     */
    public void doNext() {
        doNextImage();
        playMusic(mMusicIds[mCurIndex]);
        showMusicNameFadeInFadeOut();
    }

    public void doPrev() {
        doPrevImage();
        playMusic(mMusicIds[mCurIndex]);
        showMusicNameFadeInFadeOut();
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
        // Needs more than 120 pixels of horizontal travel: start x 400 and end x 200 give 200, a
        // left swipe to the next page, while the reverse gives -200 and goes back; shorter flings
        // change nothing but are still consumed.
        if (e1.getX() - e2.getX() > 120) {
            doNext();
        } else if (e1.getX() - e2.getX() < -120) {
            doPrev();
        }
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        // Ignored on the ad page; otherwise it refreshes the text and toggles bShowText, fading
        // the text out when shown and in when hidden.
        if (mCurIndex != mImageIds.length - 1) {
            String str = mMusicNames[mCurIndex] + "\n" + "本次唱诵"
                    + timesOfThisRound[mCurIndex] + "遍" + "\n" + "累计唱诵"
                    + timesOfAll[mCurIndex] + "遍";
            text_view.setText(str);
            if (1 == bShowText) {
                bShowText = 0;
                text_view.startAnimation(out);
            } else {
                bShowText = 1;
                text_view.startAnimation(in);
            }
        }
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
            float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    /**
     * Requests playback by broadcasting the PlayMusicServiceReceiver action with
     * PlayMusicServiceIntent set to 0.
     */
    private void playMusic(int musicRID) {
        Intent i = new Intent();
        i.setAction("android.intent.action.PlayMusicServiceReceiver");
        i.putExtra("PlayMusicServiceIntent", 0);
        sendBroadcast(i);
    }

    /**
     * Fades in the name and counts for mCurIndex only while text display is on; the ad page gets
     * an empty string.
     */
    private void showMusicNameFadeInFadeOut() {
        if (1 == bShowText) {
            String str;
            if (mCurIndex == mImageIds.length - 1) {
                str = "";
            } else {
                str = mMusicNames[mCurIndex] + "\n" + "本次唱诵"
                        + timesOfThisRound[mCurIndex] + "遍" + "\n" + "累计唱诵"
                        + timesOfAll[mCurIndex] + "遍";
            }// not ad
            text_view.startAnimation(out);
            text_view.setText(str);
            text_view.startAnimation(in);
        }
    }

    /**
     * Sets the text without animation; it runs on every RecitorReceiver broadcast, so the shown
     * counts are re-read each time the service signals.
     */
    private void UpdateMusicName() {
        if (1 == bShowText) {
            String str;
            if (mCurIndex == mImageIds.length - 1) {
                str = "";
            } else {
                str = mMusicNames[mCurIndex] + "\n" + "本次唱诵"
                        + timesOfThisRound[mCurIndex] + "遍" + "\n" + "累计唱诵"
                        + timesOfAll[mCurIndex] + "遍";
            }
            text_view.setText(str);
        }// show
    }

    private void readSettings() {
        // Restore preferences
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        // Each lifetime count is read under its counter key and defaults to 0 when absent; session
        // counts start at 0.
        for (int i = 0; i < mMusicNames.length; ++i) {
            timesOfAll[i] = settings.getInt(counterKey(i), 0);
            timesOfThisRound[i] = 0;
        }
        mCurIndex = settings.getInt(lastposition, 0);
        // Falls back to the first page when the stored index is past the end of the page table.
        if (mCurIndex >= mImageIds.length) {
            mCurIndex = 0;
        }
        silent = settings.getBoolean(silentMode, false);
    }

    /** Chant names double as counter keys, but the ad page's name repeats the tenth's. */
    private String counterKey(int i) {
        // E.g. i = 10 maps to adPageCount, so it does not share index 9's key.
        return i == mImageIds.length - 1 ? adPageCount : mMusicNames[i];
    }

    private void writeSettings() {
        SharedPreferences uiState = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = uiState.edit();
        for (int i = 0; i < mMusicNames.length; ++i) {
            editor.putInt(counterKey(i), timesOfAll[i]);
        }
        editor.putInt(lastposition, mCurIndex);
        // Always stores true, which stops the help tip on later launches.
        editor.putBoolean(silentMode, true);
        // commit writes synchronously before returning.
        editor.commit();
    }

    @Override
    public void onBackPressed() {
        // Neither choice finishes the activity; both send the user to the home screen.
        AlertDialog.Builder mDialog = new AlertDialog.Builder(
                TenScriptureActivity.this).setIcon(R.drawable.ic_launcher)
                .setTitle("请选择");

        mDialog.setPositiveButton("后台运行",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        GoHome();
                    }
                });
        // Closing stops the service before leaving, while the background choice leaves it running.
        mDialog.setNegativeButton("关闭应用",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        stopService(new Intent(TenScriptureActivity.this,
                                PlayMusicService.class));
                        GoHome();
                    }
                });
        // Saved before the dialog appears, since either button leaves the app.
        writeSettings();
        mDialog.show();
    }// onBackPressed

    /**
     * Launches the home screen as a new task, moving this task to the background without finishing
     * it.
     */
    public void GoHome() {
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
    }

    /**
     * Called when the service reports IamGone; it shows the home screen and then ends the whole
     * process, so nothing after killProcess runs.
     */
    public void exitProgrames() {
        // dismiss this activity
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
        // kill process
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    private void setupMenu() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The third argument sets the display order: feedback first, about second.
        menu.add(Menu.NONE, menu_feedback, 1, "反馈").setIcon(R.drawable.feedback);
        menu.add(Menu.NONE, menu_about, 2, "关于").setIcon(R.drawable.about);
        return true;
    }

    private void startHelpTIP() {
        Intent intent = new Intent();
        intent.setClass(TenScriptureActivity.this, helpTIP.class);
        startActivity(intent);
    }

    private void startAboutMe() {
        Intent intent = new Intent();
        intent.setClass(TenScriptureActivity.this, aboutme.class);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case menu_feedback:
            // Shows the feedback screen with its back button visible.
            UMFeedbackService.setGoBackButtonVisible();
            UMFeedbackService.openUmengFeedbackSDK(TenScriptureActivity.this);
            break;
        case menu_about:
            startAboutMe();
            break;
        default:
            break;
        }
        return true;
    }

    /**
     * Handles service broadcasts on the main thread; one intent may carry both IamReady and
     * IamGone, each defaulting to 0, and the name text is refreshed on every broadcast unless the
     * process has exited.
     */
    private class RecitorReceiver extends BroadcastReceiver {
        private int serviceReady = 0;
        private int serviceGone = 0;

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(LOGTag, "RecitorReceiver.onReceive");
            serviceReady = intent.getIntExtra("IamReady", 0);
            if (1 == serviceReady) {
                resumeTheSong();
            }

            serviceGone = intent.getIntExtra("IamGone", 0);
            if (1 == serviceGone) {
                // The process ends here, so UpdateMusicName below is not reached.
                exitProgrames();
            }

            UpdateMusicName();
        }// onReceive
    }// RecitorReceiver

}// ---------TenScriptureActivity end--------

/*
 * Sets up the app-wide helpers when the process starts, offers static checks for network and
 * foreground state, and creates notification channels. It also plays the alarm alert. playSound
 * first calls stop, then keeps a looping MediaPlayer in mPlayer and posts mStopRunnable on
 * mHandler so that stop runs after the configured alert time. stop removes that pending post
 * before it releases the player, so a new alert or a manual stop never leaves an old timer behind
 * to cut the next sound short.
 */
package incredible.apps.applock;

import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import incredible.apps.applock.notification.NotificationHandler;
import incredible.apps.applock.theme.LockThemeUtils;
import incredible.apps.applock.ui.AdHelper;
import incredible.apps.applock.util.AppIconLoader;
import incredible.apps.applock.util.PreferenceSettings;

import java.util.List;

public class IncAppLockApp extends Application {

    private MediaPlayer mPlayer;
    /**
     * Bound to the main looper, so the timed stop runs on the UI thread whichever thread called
     * playSound.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mStopRunnable = new Runnable() {
        @Override
        public void run() {
            stop();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs once per process, before any activity or service is created, and hands each helper
        // the application context.
        PreferenceSettings.init(this);
        AppIconLoader.init(this);
        NotificationHandler.initNotificationHandler(this);
        LockThemeUtils.getInstance().init(this);
        AdHelper.init(this);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Returns false only when a process at foreground importance lists this package. A missing
     * ActivityManager or process list counts as background.
     */
    public static boolean isAppIsInBackground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes == null) return true;
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // Skips processes below foreground importance and processes with no package list.
            if (process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND || process.pkgList == null)
                continue;
            for (String pkg : process.pkgList) {
                if (pkg.equals(context.getPackageName())) return false;
            }
        }
        return true;
    }

    /**
     * On Android O and later this registers a low-importance channel under the given id and name.
     * Older versions have no channels, so the id is just passed back for the notification builder.
     */
    public static String createNotificationChannelId(Context context, String id, String name) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.createNotificationChannel(new NotificationChannel(id, name, NotificationManager.IMPORTANCE_LOW));
        }
        return id;
    }

    /**
     * Repeats the default alarm sound at loudness 1 to 3 (a third of full volume each) for
     * PreferenceSettings.getAlertTime() seconds. Failures leave the alert silent.
     */
    public void playSound(int loudness) {
        // Stops and releases any alert that is still playing and cancels its pending stop, so only
        // one player exists at a time.
        stop();
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
            player.setAudioStreamType(AudioManager.STREAM_ALARM);
            // Seeks back to the start each time the sound completes, so it loops until stop runs.
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.seekTo(0);
                    mp.start();
                }
            });
            // Clamps loudness to 1..3 and divides by 3. A loudness of 0 or 1 gives about 0.33, 2
            // gives about 0.67, and 5 gives 1.0.
            float volume = Math.max(1, Math.min(3, loudness)) / 3f;
            player.setVolume(volume, volume);
            player.prepare();
            player.start();
        } catch (Exception e) {
            // The failed player is released and never stored, so mPlayer stays null and no stop is
            // scheduled.
            player.release();
            return;
        }
        mPlayer = player;
        // The alert time is in seconds, so 10 gives a 10000 ms delay. The long literal keeps the
        // product from overflowing an int.
        mHandler.postDelayed(mStopRunnable, PreferenceSettings.getAlertTime() * 1000L);
    }

    public void stop() {
        mHandler.removeCallbacks(mStopRunnable);
        if (mPlayer != null) {
            // MediaPlayer.stop throws IllegalStateException in states where stopping is not
            // allowed. That exception is swallowed so that release still runs.
            try {
                mPlayer.stop();
            } catch (Exception e) {
            }
            mPlayer.release();
            mPlayer = null;
        }
    }
}

/*
 * Runs one reminder sync per burst of starts: onStartCommand makes the service foreground, arms a
 * 60-second watchdog and opens a hidden page that evaluates window.rythSyncAlarms(). The page sets
 * alarms through the inherited AlarmBridge calls and calls onSyncDone when it is finished. That
 * callback, the watchdog and a system timeout all lead to finish, which removes the watchdog,
 * destroys the page and stops the service. The WebView and the watchdog are only touched on the
 * main thread.
 */
package app.sylator.assistant;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * Sets the reminders again after a reboot: the web app's own code runs in a hidden WebView and
 * sets each alarm through the bridge, inside a foreground service.
 */
public class AlarmSyncService extends Service {
    private static final String TAG = "AlarmSyncService";
    private static final int NOTIFICATION_ID = 7302;
    /**
     * The test advances the main looper by exactly this much to see a silent page stopped.
     */
    private static final long SYNC_TIMEOUT_MS = 60_000;

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Non-null only while a sync page is open; it is also the guard against opening a second page.
     */
    private WebView webView;

    private final Runnable noAnswer = () -> {
        Log.e(TAG, "The hidden page did not finish setting the reminders");
        finish();
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // From Android 14 a foreground type is passed; the short-service type has a limited run
        // time, and when it runs out the system calls onTimeout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                NOTIFICATION_ID,
                ReminderNotifications.syncing(this),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE);
        } else {
            startForeground(
                NOTIFICATION_ID,
                ReminderNotifications.syncing(this));
        }

        // A repeated start while the page runs opens no second page.
        if (webView == null) {
            // Posted before the page opens, so a page that never loads still ends the service
            // after the timeout.
            main.postDelayed(noAnswer, SYNC_TIMEOUT_MS);
            webView = HiddenPage.open(this, new Bridge(), "window.rythSyncAlarms();");
        }
        // Not sticky: if the process is killed, Android does not restart the service with a null
        // intent.
        return START_NOT_STICKY;
    }

    /**
     * The watchdog is removed first so it cannot call finish again; close ignores a page that is
     * already null.
     */
    private void finish() {
        main.removeCallbacks(noAnswer);
        HiddenPage.close(webView);
        webView = null;
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    /**
     * Both onTimeout overloads are called by the system when the time-limited foreground service
     * runs out, and either one ends the sync.
     */
    @Override
    public void onTimeout(int startId) {
        finish();
    }

    @Override
    public void onTimeout(int startId, int fgsType) {
        finish();
    }

    /**
     * Repeats the teardown without stopping, for when the service is destroyed before finish ran.
     */
    @Override
    public void onDestroy() {
        main.removeCallbacks(noAnswer);
        HiddenPage.close(webView);
        webView = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private final class Bridge extends HiddenPage.AlarmBridge {
        Bridge() {
            super(AlarmSyncService.this);
        }

        /** Called by the page once every alarm is set. */
        @JavascriptInterface
        public void onSyncDone() {
            // JavaScript interface methods run on a WebView background thread, so finish is posted
            // to the main looper, where the WebView and the handler live.
            main.post(AlarmSyncService.this::finish);
        }
    }
}

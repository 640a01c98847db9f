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

import androidx.core.app.NotificationManagerCompat;

import java.util.ArrayDeque;

import org.json.JSONObject;

/**
 * Marks a reminder's task done from the "Erledigt" notification action.
 *
 * The marking itself is done by the JS side: this service loads a hidden
 * WebView (see {@link HiddenPage}) and calls one bridge method,
 * {@code rythMarkDone(taskId, date, timeId)}.
 *
 * A {@link ArrayDeque} rather than a single slot: several
 * "Erledigt" actions can be tapped in quick succession and each must not
 * silently drop the previous one.
 */
public class NotificationDoneService extends Service {
    private static final String TAG = "NotificationDoneService";
    private static final int NOTIFICATION_ID = 7303;
    private static final long DONE_TIMEOUT_MS = 30_000;

    public static final String EXTRA_TASK_ID = "ryth_done_task_id";
    public static final String EXTRA_DATE = "ryth_done_date";
    public static final String EXTRA_TIME_ID = "ryth_done_time_id";
    public static final String EXTRA_NOTIFICATION_ID = "ryth_done_notification_id";

    private static final class Job {
        final int taskId;
        final String date;
        final int timeId;

        Job(int taskId, String date, int timeId) {
            this.taskId = taskId;
            this.date = date;
            this.timeId = timeId;
        }
    }

    private final ArrayDeque<Job> queue = new ArrayDeque<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private WebView webView;
    /** Guards Bridge.onDoneDone() against acting for an older job. */
    private int jobSeq = 0;

    private final Runnable timeout = () -> {
        Log.e(TAG, "The hidden page did not finish marking the task done");
        next();
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                NOTIFICATION_ID,
                ReminderNotifications.markingDone(this),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE);
        } else {
            startForeground(
                NOTIFICATION_ID,
                ReminderNotifications.markingDone(this));
        }
        if (intent != null) {
            // Dismiss the reminder notification that carried this action.
            int notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, -1);
            if (notificationId != -1) {
                NotificationManagerCompat.from(this).cancel(notificationId);
            }
            int taskId = intent.getIntExtra(EXTRA_TASK_ID, -1);
            String date = intent.getStringExtra(EXTRA_DATE);
            // Without a positive task id and a date nothing is queued. The reminder is still
            // dismissed, and next() stops the service if the queue is empty.
            if (taskId > 0 && date != null) {
                queue.add(new Job(
                    taskId,
                    date,
                    intent.getIntExtra(EXTRA_TIME_ID, 0)));
            }

        }

        // A null webView means no job is running. Otherwise the new job waits until the current
        // one calls next().
        if (webView == null) {
            next();
        }
        return START_NOT_STICKY;
    }

    /**
     * Only one page exists at a time. The previous page is always closed before the next job opens
     * one, and an empty queue stops the service.
     */
    private void next() {
        main.removeCallbacks(timeout);
        HiddenPage.close(webView);
        webView = null;

        Job job = queue.poll();
        if (job == null) {
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            return;
        }
        // Each page gets its own number, so a late onDoneDone from an older page cannot advance
        // the queue a second time.
        jobSeq++;
        // Each job has its own 30 s limit. On timeout the next job starts, not the whole service.
        main.postDelayed(timeout, DONE_TIMEOUT_MS);
        webView = HiddenPage.open(
            this,
            new Bridge(jobSeq),
            "window.rythMarkDone("
                + job.taskId + ", "
                + JSONObject.quote(job.date) + ", "
                + job.timeId
                + ");");
    }

    @Override
    public void onTimeout(int startId) {
        stopEverything();
    }

    @Override
    public void onTimeout(int startId, int fgsType) {
        stopEverything();
    }

    /**
     * With the queue cleared, next() only closes the page and stops the service.
     */
    private void stopEverything() {
        queue.clear();
        next();
    }

    @Override
    public void onDestroy() {
        main.removeCallbacks(timeout);
        HiddenPage.close(webView);
        webView = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private final class Bridge extends HiddenPage.AlarmBridge {
        private final int seq;

        Bridge(int seq) {
            super(NotificationDoneService.this);
            this.seq = seq;
        }

        /** Called by the page when marking is done; no payload needed. */
        @JavascriptInterface
        public void onDoneDone() {
            // Bridge calls arrive on a WebView thread. The check and next() run on the main
            // looper, where jobSeq and the queue are used.
            main.post(() -> {
                if (seq != jobSeq) return; /* stale, ignore */
                next();
            });
        }
    }
}

/*
 * Answers text typed into a notification's reply field. Each start refreshes the foreground
 * progress notification and resets the service deadline, queues the trimmed reply if it is
 * non-empty, and calls answerNext only when no reply is being answered. answerNext takes one reply
 * at a time, opens a hidden page with its text, task id, answer window, kind and time id, and arms
 * noAnswer. The page's result comes back through Bridge.onReplyDone on the main thread and goes
 * through finishCurrent, which posts the answer, closes the page and moves on; an empty queue
 * stops the service. The platform's timeout calls giveUp, which drops every pending reply after
 * posting one failure answer.
 */
package app.sylator.assistant;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;

import java.util.ArrayDeque;

import org.json.JSONObject;

/**
 * Answers a notification reply in a hidden WebView while the app's
 * WebView is not in the foreground.
 */
public class NotificationReplyService extends Service {
    private static final String TAG = "NotificationReplyService";
    /**
     * Used as the foreground id only when the start intent carries no notification id.
     */
    private static final int PROGRESS_NOTIFICATION_ID = 7301;

    /** Extra wait for the page after the answer window before giving up. */
    private static final long NO_ANSWER_GRACE_MS = 20_000;
    /** Time reserved for finishing the answer and notification. */
    private static final long GUARD_BEFORE_END_MS = 3_000;
    /** Time kept free at the end of the service for the answer. */
    private static final long SERVICE_END_MARGIN_MS = 30_000;
    /** Android gives a short foreground service only about this much. */
    private static final long SHORT_SERVICE_MS = 180_000;
    /** Upper bound of the agent wait inside the page. */
    private static final long REPLY_TIMEOUT_MS = 150_000;

    /**
     * Read through RemoteInput.getResultsFromIntent; a result under another key gives empty text,
     * and that reply is not queued.
     */
    public static final String REMOTE_INPUT_KEY = "ryth_reply_text";
    public static final String EXTRA_TASK_ID = "ryth_task_id";
    public static final String EXTRA_KIND = "ryth_kind";
    public static final String EXTRA_TIME_ID = "ryth_time_id";
    public static final String EXTRA_NOTIFICATION_ID = "ryth_notification_id";

    private static final class Reply {
        final String text;
        final int taskId;
        final String kind;
        final int timeId;

        Reply(String text, int taskId, String kind, int timeId) {
            this.text = text;
            this.taskId = taskId;
            // An absent kind becomes an empty string, so JSONObject.quote and the equals checks
            // never see null.
            this.kind = kind == null ? "" : kind;
            this.timeId = timeId;
        }
    }

    /** Replies occupy the hidden WebView one by one. */
    private final ArrayDeque<Reply> queue = new ArrayDeque<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Non-null while the page is answering a reply; onStartCommand uses it to decide whether a new
     * reply must wait in the queue.
     */
    private Reply current;
    private WebView webView;
    /** Deadline of the latest service start. */
    private long serviceEnd;
    /**
     * -1 means no foreground notification has been shown yet.
     */
    private int foregroundId = -1;

    private final Runnable noAnswer = () -> finishCurrent(
        ReminderNotifications.assistantTitle(),
        ReminderNotifications.noAnswerText(),
        answerKind());

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int notificationId = intent != null
            ? intent.getIntExtra(EXTRA_NOTIFICATION_ID, -1)
            : -1;
        // Reusing the reply's own notification id replaces that reminder with the progress
        // notification instead of adding a second one.
        showProgress(notificationId != -1
            ? notificationId
            : PROGRESS_NOTIFICATION_ID);

        if (intent != null) {
            Bundle results = RemoteInput.getResultsFromIntent(intent);
            CharSequence input = results == null
                ? null
                : results.getCharSequence(REMOTE_INPUT_KEY);
            String text = input != null ? input.toString().trim() : "";
            if (!text.isEmpty()) {
                queue.add(new Reply(
                    text,
                    intent.getIntExtra(EXTRA_TASK_ID, -1),
                    intent.getStringExtra(EXTRA_KIND),
                    intent.getIntExtra(EXTRA_TIME_ID, 0)));
            }
        }

        // With an empty queue and no current reply, answerNext stops the service at once, for
        // example when the typed text was only whitespace.
        if (current == null) answerNext();
        return START_NOT_STICKY;
    }

    private void showProgress(int notificationId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                notificationId,
                ReminderNotifications.progress(this),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE);
        } else {
            startForeground(
                notificationId,
                ReminderNotifications.progress(this));
        }
        // Recomputed on every start, so answer windows for later replies are measured from the
        // latest start.
        serviceEnd = SystemClock.elapsedRealtime() + SHORT_SERVICE_MS;
        // When the id changes, the previous progress notification is cancelled so only the newest
        // one remains visible.
        if (foregroundId != -1 && foregroundId != notificationId) {
            NotificationManagerCompat.from(this).cancel(foregroundId);
        }
        foregroundId = notificationId;
    }

    private void answerNext() {
        current = queue.poll();
        if (current == null) {
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            return;
        }

        // Fit the answer wait into the time left for this service start.
        long remaining = serviceEnd - SystemClock.elapsedRealtime();
        // Example: right after a start, remaining is 180 000, giving min(150 000, 150 000) = 150
        // 000 and a noAnswer delay of min(170 000, 177 000) = 170 000. With 100 000 left, the
        // window is 70 000 and the delay is 90 000. With 20 000 left, the window is clamped to 0
        // and the delay is 17 000.
        long maxAnswerWindow = Math.min(REPLY_TIMEOUT_MS, remaining - SERVICE_END_MARGIN_MS);
        long answerWindow = Math.max(0, maxAnswerWindow);
        main.postDelayed(
            noAnswer,
            Math.max(0, Math.min(
                NO_ANSWER_GRACE_MS + answerWindow,
                remaining - GUARD_BEFORE_END_MS)));
        // JSONObject.quote turns the text and kind into escaped JavaScript string literals, so
        // quotes or line breaks in a reply cannot break the call.
        webView = HiddenPage.open(
            this,
            new Bridge(),
            "window.rythAnswerReply("
                + JSONObject.quote(current.text) + ", "
                + current.taskId + ", "
                + answerWindow
                + ", " + JSONObject.quote(current.kind)
                + ", " + current.timeId
                + ");");
    }

    private String answerKind() {
        // Only the planning kind is passed on to postAnswer; every other kind becomes null.
        return current != null && ReminderNotifications.KIND_PLANNING.equals(current.kind)
            ? ReminderNotifications.KIND_PLANNING
            : null;
    }

    /** Ignored when no reply is being answered. */
    private void finishCurrent(String title, String body, String kind) {
        // A callback that arrives after giveUp has cleared current therefore posts nothing.
        if (current == null) return;
        main.removeCallbacks(noAnswer);
        ReminderNotifications.postAnswer(this, title, body, kind);
        closePage();
        answerNext();
    }

    private void closePage() {
        HiddenPage.close(webView);
        webView = null;
    }

    @Override
    public void onTimeout(int startId) {
        giveUp();
    }

    @Override
    public void onTimeout(int startId, int fgsType) {
        giveUp();
    }

    /**
     * The platform is about to stop this start. If any reply is pending,
     * one failure answer is posted; then all pending replies are dropped.
     */
    private void giveUp() {
        main.removeCallbacks(noAnswer);
        // One failure answer covers the current reply and all queued ones; the queued replies get
        // no answer of their own.
        if (current != null || !queue.isEmpty()) {
            ReminderNotifications.postAnswer(
                this,
                ReminderNotifications.assistantTitle(),
                ReminderNotifications.noAnswerText(),
                answerKind());
        }
        queue.clear();
        current = null;
        closePage();
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // Unlike giveUp, destruction posts no failure answer and leaves the queue as it is.
        main.removeCallbacks(noAnswer);
        closePage();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private final class Bridge extends HiddenPage.AlarmBridge {
        Bridge() {
            super(NotificationReplyService.this);
        }

        /** Called by the page with the answer as JSON. */
        @JavascriptInterface
        public void onReplyDone(String json) {
            main.post(() -> {
                try {
                    // A null or malformed payload throws here and falls into the catch, which
                    // posts the failure answer.
                    JSONObject result = new JSONObject(json);
                    String kind = ReminderNotifications.KIND_PLANNING.equals(result.optString("kind"))
                        ? ReminderNotifications.KIND_PLANNING
                        : null;
                    // The page's title and body win; missing fields fall back to the assistant
                    // title and the no-answer text.
                    finishCurrent(
                        result.optString("title", ReminderNotifications.assistantTitle()),
                        result.optString("body", ReminderNotifications.noAnswerText()),
                        kind);
                } catch (Exception e) {
                    Log.e(TAG, "Unreadable answer", e);
                    finishCurrent(
                        ReminderNotifications.assistantTitle(),
                        ReminderNotifications.noAnswerText(),
                        answerKind());
                }
            });
        }

    }
}

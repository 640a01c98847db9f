/*
 * Runs one morning-planning step in the background: each start shows a foreground "planning"
 * notification, and the first start opens a hidden WebView page through HiddenPage and calls the
 * page's morning-plan function with the plan timeout. The page answers through
 * Bridge.onMorningDone, which moves the result onto the main thread and into finish. finish posts
 * the plan notification only when there is a title and the activity is not on screen, then closes
 * the page and stops the service. The delayed noAnswer runnable and both onTimeout callbacks call
 * finish with no result, so none of them posts a notification.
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

import org.json.JSONObject;

/**
 * Service that runs the morning plan headlessly in a hidden WebView
 * inside a foreground service.
 */
public class MorningPlanService extends Service {
    private static final String TAG = "MorningPlanService";
    private static final int NOTIFICATION_ID = 7305;

    /** Extra wait beyond the page's own plan timeout. */
    private static final long GRACE_MS = 20_000;
    /**
     * Passed to the page as its own limit and added to GRACE_MS for the native fallback, so
     * noAnswer fires after 150 000 + 20 000 = 170 000 ms.
     */
    private static final long PLAN_TIMEOUT_MS = 150_000;

    /**
     * JavascriptInterface methods run on a WebView background thread, so bridge results are posted
     * here before they touch webView or stop the service.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private WebView webView;

    private final Runnable noAnswer = () -> {
        Log.e(TAG, "The hidden page did not finish the morning plan");
        finish(null, null);
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                NOTIFICATION_ID,
                ReminderNotifications.planningDay(this),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE);
        } else {
            startForeground(
                NOTIFICATION_ID,
                ReminderNotifications.planningDay(this));
        }

        // Only a start with no open page arms the timer and opens the page; a repeated start while
        // a plan is running only refreshes the foreground notification.
        if (webView == null) {
            main.postDelayed(noAnswer, PLAN_TIMEOUT_MS + GRACE_MS);
            webView = HiddenPage.open(
                this,
                new Bridge(),
                "window.rythMorningPlan(" + PLAN_TIMEOUT_MS + ");");
        }

        return START_NOT_STICKY;
    }

    private void finish(String title, String body) {
        // Cancelling the fallback first keeps noAnswer from calling finish again after the page
        // has already answered.
        main.removeCallbacks(noAnswer);
        // Only notify when the app is not on screen.
        if (title != null && !MainActivity.isOnScreen()) {
            ReminderNotifications.postMorningPlan(this, title, body);
        }
        HiddenPage.close(webView);
        // Clearing the field lets a later start open a fresh page instead of treating the closed
        // one as still running.
        webView = null;
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    @Override
    public void onTimeout(int startId) {
        // The platform's short-service time limit has run out, so the service ends without a plan.
        finish(null, null);
    }

    @Override
    public void onTimeout(int startId, int fgsType) {
        finish(null, null);
    }

    @Override
    public void onDestroy() {
        // Also covers stops that bypass finish, so no fallback fires and no page stays open after
        // destruction.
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
            super(MorningPlanService.this);
        }

        @JavascriptInterface
        public void onMorningDone(String json) {
            main.post(() -> {
                try {
                    // A JavaScript null may arrive as a Java null or as the text "null"; both mean
                    // no plan and post nothing.
                    if (json == null || "null".equals(json)) {
                        finish(null, null);
                        return;
                    }
                    JSONObject answer = new JSONObject(json);
                    // A missing title becomes null, which makes finish skip the notification; a
                    // missing body becomes an empty string.
                    finish(
                        answer.optString("title", null),
                        answer.optString("body", ""));
                } catch (Exception e) {
                    Log.e(TAG, "Unreadable morning plan", e);
                    finish(null, null);
                }
            });
        }
    }
}

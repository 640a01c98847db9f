/*
 * Drives MainActivity under Robolectric the way the page would. The constructor builds and resumes
 * the activity and keeps its bridge WebView. call posts a plugin message through that WebView's
 * registered JavaScript interface, drains the loopers, and reads back the script the bridge
 * evaluated. Static helpers read alarms, notifications and saved PendingIntent intents from the
 * application's shadowed system services.
 */
package app.sylator.assistant;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Plays the web app: starts MainActivity and posts messages to Capacitor's bridge as the page does. */
final class WebApp {
    final ActivityController<MainActivity> controller;
    final WebView webView;
    /**
     * Incremented before each message, so the first call sends callbackId 1 and each later call
     * sends a fresh id.
     */
    private int callbackId = 0;

    WebApp(Intent intent) {
        // Robolectric's host has no WebView package, which Capacitor's Bridge reads.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0";
        // This must run before the activity is built, because the Bridge reads the package during
        // setup.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        webView = controller.get().getBridge().getWebView();
    }

    /** Calls a NativeNotification method and returns the script that answered the page. */
    String call(String methodName, String options) {
        MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        // options is spliced in unquoted, so it must already be JSON text such as {}, while
        // methodName goes inside quotes.
        handler.postMessage("{\"type\":\"message\",\"callbackId\":\"" + ++callbackId + "\",\"pluginId\":\"NativeNotification"
            + "\",\"methodName\":\"" + methodName + "\",\"options\":" + options + "}");
        // Idling first lets the plugin answer, so the last evaluated script is that answer; if no
        // answer came, it is whatever script ran before.
        idle();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    /** Runs the plugin thread and then the main looper until both are idle. */
    static void idle() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
        }
        // The main looper goes last, so work that the other loopers posted back to it also runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf(context().getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    static NotificationManager notifications() {
        return context().getSystemService(NotificationManager.class);
    }

    static Notification notification(int id) {
        return shadowOf(notifications()).getNotification(id);
    }

    /** The intent that a notification's or an alarm's PendingIntent would deliver. */
    static Intent intentOf(PendingIntent pending) {
        return shadowOf(pending).getSavedIntent();
    }

    static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    void close() {
        // Walks the activity back through pause, stop and destroy, since setup left it resumed.
        controller.pause().stop().destroy();
    }
}

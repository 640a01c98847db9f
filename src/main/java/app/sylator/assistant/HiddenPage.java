/*
 * Builds a WebView that is never shown, serves the packaged web app to it from the assets, exposes
 * an AlarmBridge object to its scripts and evaluates a script given by the caller after each load.
 * Services call open, keep the returned WebView and pass it to close when they are done.
 * AlarmBridge forwards the page's alarm calls to ReminderAlarms and AlarmSyncReceiver, and
 * subclasses add their own completion callbacks.
 */
package app.sylator.assistant;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.webkit.WebViewAssetLoader;

import org.json.JSONObject;

/**
 * Runs the web app's own code in a WebView that is never shown, so background services can use
 * it while the app is closed. The page answers through the bridge added under {@link #BRIDGE}.
 */
public final class HiddenPage {
    private static final String TAG = "HiddenPage";
    /** The name under which the page finds its bridge: window.RythNative. */
    static final String BRIDGE = "RythNative";
    /** Capacitor's own origin, so the page shares the app's storage. */
    private static final String ORIGIN = "https://localhost/";

    private HiddenPage() {
    }

    /** Loads the app's index.html and evaluates script once the page has finished loading. */
    @SuppressLint("SetJavaScriptEnabled")
    public static WebView open(Context context, AlarmBridge bridge, String script) {
        WebView page = new WebView(context);
        page.getSettings().setJavaScriptEnabled(true);
        page.getSettings().setDomStorageEnabled(true);
        // Added before loadUrl because an injected object becomes visible to scripts only from the
        // next page load on.
        page.addJavascriptInterface(bridge, BRIDGE);
        // Capacitor copies the web app into assets/public.
        WebViewAssetLoader.AssetsPathHandler assets = new WebViewAssetLoader.AssetsPathHandler(context);
        WebViewAssetLoader loader = new WebViewAssetLoader.Builder()
            .addPathHandler("/", path -> assets.handle("public/" + path))
            .build();
        page.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // A null result for requests the loader does not handle lets the WebView fetch
                // them normally.
                return loader.shouldInterceptRequest(request.getUrl());
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs after every finished load, including any later navigation; the result is
                // dropped, and the page answers only through the bridge.
                view.evaluateJavascript(script, null);
            }
        });
        page.loadUrl(ORIGIN + "index.html");
        return page;
    }

    /** Destroys the page; null is ignored. */
    public static void close(WebView page) {
        if (page != null) page.destroy();
    }

    /** The plugin's alarm calls for a page that has no Capacitor bridge. */
    public static class AlarmBridge {
        /**
         * The owning service's context; every alarm call below runs against it.
         */
        private final Context context;

        public AlarmBridge(Context context) {
            this.context = context;
        }

        /** Takes the same JSON as the plugin's scheduleAlarm; false when it was not set. */
        @JavascriptInterface
        public boolean scheduleAlarm(String json) {
            // Bad JSON or any throw inside ReminderAlarms.schedule is logged and turned into
            // false, so no exception goes back to the page.
            try {
                return ReminderAlarms.schedule(context, new JSONObject(json));
            } catch (Exception e) {
                Log.e(TAG, "scheduleAlarm failed", e);
                return false;
            }
        }

        @JavascriptInterface
        public void cancelAlarm(int notifId) {
            ReminderAlarms.cancel(context, notifId);
        }

        /**
         * A trigger time of 0 or less from the page disarms the morning alarm instead of arming
         * it.
         */
        @JavascriptInterface
        public void setMorningAlarm(long triggerAtMillis) {
            AlarmSyncReceiver.scheduleMorning(context, triggerAtMillis);
        }
    }
}

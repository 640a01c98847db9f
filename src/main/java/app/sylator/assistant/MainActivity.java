/*
 * Capacitor activity that registers NativeNotificationPlugin, asks for the notification permission
 * on creation when it is missing, and keeps a static flag telling other classes whether it is in
 * the foreground.
 */
package app.sylator.assistant;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;

/** Hosts the web app in Capacitor's WebView, with the NativeNotification plugin registered. */
public class MainActivity extends BridgeActivity {
    private static final int NOTIFICATION_PERMISSION_REQUEST = 7300;

    /** Written on the main thread, read by services and the plugin. */
    private static volatile boolean onScreen = false;

    /** True while the activity is resumed. */
    public static boolean isOnScreen() {
        return onScreen;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before the bridge is created in super.onCreate.
        registerPlugin(NativeNotificationPlugin.class);
        super.onCreate(savedInstanceState);
        // From Android 13 every notification needs this runtime permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            // No result callback is handled here; until the user grants the permission,
            // notifications are not shown.
            ActivityCompat.requestPermissions(
                this,
                new String[] {Manifest.permission.POST_NOTIFICATIONS},
                NOTIFICATION_PERMISSION_REQUEST);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        onScreen = true;
    }

    @Override
    public void onPause() {
        // Cleared before super.onPause and set after super.onResume, so the flag is true only
        // inside the resumed window.
        onScreen = false;
        super.onPause();
    }
}

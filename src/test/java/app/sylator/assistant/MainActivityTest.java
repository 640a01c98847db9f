/*
 * Launches MainActivity through WebApp and checks that the plugin is registered under the name
 * NativeNotification, that the notification permission is requested, and that isOnScreen follows
 * resume and pause.
 */
package app.sylator.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startShowsTheBridgeWithThePluginAndFollowsResumeAndPause() {
        WebApp app = new WebApp(new Intent(Intent.ACTION_MAIN));
        MainActivity activity = app.controller.get();
        assertNotNull(activity.getBridge().getPlugin("NativeNotification"));
        assertEquals(
            Manifest.permission.POST_NOTIFICATIONS,
            shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The controller leaves the activity resumed, which is what sets the flag.
        assertTrue(MainActivity.isOnScreen());
        app.controller.pause();
        assertFalse(MainActivity.isOnScreen());
        // Ended explicitly so the activity does not outlive the test.
        app.controller.stop().destroy();
    }
}

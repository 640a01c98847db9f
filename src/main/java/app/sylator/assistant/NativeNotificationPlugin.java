package app.sylator.assistant;

import android.content.Intent;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Plugin fuer direkte Android-Notifications.
 *
 * - scheduleAlarm(notifId, triggerAtMillis, title, body, taskId):
 *   Plant einen exakten Alarm per AlarmManager, der eine schlafende App weckt
 *
 * - cancelAlarm(notifId): Storniert einen geplanten Alarm
 *
 * - sendNotification(title, body, taskId): Feuert sofort eine Notification
 *
 * Notification-Taps werden per notifyListeners an JS gemeldet.
 */
@CapacitorPlugin(name = "NativeNotification")
public class NativeNotificationPlugin extends Plugin {

    private static final String TAG = "NativeNotifPlugin";

    public static final String EXTRA_OPEN_TASK_ID = "ryth_open_task_id";
    public static final String EXTRA_OPEN_DATE    = "ryth_open_date";

    /**
     * Volatile because it is written from plugin calls and read through the static getter from
     * other components.
     */
    private static volatile boolean chatTurnRunning = false;

    public static boolean isChatTurnRunning() {
        return chatTurnRunning;
    }

    /**
     * Covers a tap that launched the activity. handleOnNewIntent covers taps while it is already
     * running.
     */
    @Override
    public void load() {
        if (getActivity() != null) {
            handleOpened(getActivity().getIntent());
        }
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        super.handleOnNewIntent(intent);
        handleOpened(intent);
    }

    private void handleOpened(Intent intent) {
        if (intent != null && intent.hasExtra(EXTRA_OPEN_TASK_ID)) {
            JSObject data = new JSObject();
            // The value is -1 when the extra is present but not an int.
            data.put("taskId", intent.getIntExtra(EXTRA_OPEN_TASK_ID, -1));
            data.put("date", intent.getStringExtra(EXTRA_OPEN_DATE));
            // The extras are removed so that the same activity intent, seen again by load or a
            // later pass, does not report the tap twice.
            intent.removeExtra(EXTRA_OPEN_TASK_ID);
            intent.removeExtra(EXTRA_OPEN_DATE);
            // notifyListeners queues the event until JS registers 'notificationOpened',
            // so a tap before listener setup is not lost.
            notifyListeners("notificationOpened", data, true);
        }
    }

    /**
     * Plant einen exakten Alarm per AlarmManager.
     * Params: { notifId: number, triggerAtMillis: number, title: string, body: string, taskId: number, date: string | null }
     * Resolve: {}
     */
    @PluginMethod
    public void scheduleAlarm(PluginCall call) {
        try {
            // A JSON value without notifId or triggerAtMillis throws and ends in the catch below.
            // False means the trigger time was not in the future or no AlarmManager was available.
            // Both cases get the same rejection text.
            boolean scheduled = ReminderAlarms.schedule(getContext(), call.getData());
            if (scheduled) call.resolve();
            else call.reject("triggerAtMillis must be in the future");
        } catch (Exception e) {
            Log.e(TAG, "scheduleAlarm failed", e);
            call.reject("scheduleAlarm failed: " + e.getMessage());
        }
    }

    /**
     * Storniert einen geplanten Alarm.
     * Params: { notifId: number }
     * Resolve: {}
     */
    @PluginMethod
    public void cancelAlarm(PluginCall call) {
        try {
            int notifId = call.getInt("notifId", -1);
            // A missing notifId yields -1. Every negative id is rejected the same way.
            if (notifId < 0) {
                call.reject("notifId is required");
                return;
            }
            ReminderAlarms.cancel(getContext(), notifId);
            call.resolve();
        } catch (Exception e) {
            Log.e(TAG, "cancelAlarm failed", e);
            call.reject("cancelAlarm failed: " + e.getMessage());
        }
    }

    /**
     * Arms the morning planning alarm.
     * Params: { triggerAtMillis: number }
     */
    @PluginMethod
    public void setMorningAlarm(PluginCall call) {
        try {
            // A missing triggerAtMillis is passed on as 0.
            AlarmSyncReceiver.scheduleMorning(
                getContext(),
                call.getData().optLong("triggerAtMillis", 0)
            );
            call.resolve();
        } catch (Exception e) {
            Log.e(TAG, "setMorningAlarm failed", e);
            call.reject("setMorningAlarm failed: " + e.getMessage());
        }
    }

    /**
     * Feuert die morgendliche Planungsnachricht, wenn die App nicht sichtbar ist.
     * Params: { title: string, body: string }
     * Resolve: {}
     */
    @PluginMethod
    public void showMorningPlan(PluginCall call) {
        // No notification while the app itself is on screen.
        if (!MainActivity.isOnScreen()) {
            ReminderNotifications.postMorningPlan(
                getContext(),
                call.getString("title", "Ryth"),
                call.getString("body", ""));
        }
        // Resolves even when nothing was posted because the app was on screen.
        call.resolve();
    }

    /**
     * Feuert sofort eine Notification.
     * Params: { title: string, body: string, taskId: number }
     * Resolve: {}
     */
    @PluginMethod
    public void sendNotification(PluginCall call) {
        try {
            String title = call.getString("title", "Ryth");
            String body  = call.getString("body", "");
            int taskId   = call.getInt("taskId", -1);
            // An immediate notification carries only a task id, with no date, done date, time id
            // or kind.
            ReminderNotifications.postReminder(
                getContext(),
                title,
                body,
                ReminderNotifications.newId(),
                taskId,
                null,
                null,
                0,
                null);
            call.resolve();
        } catch (Exception e) {
            Log.e(TAG, "sendNotification failed", e);
            call.reject("sendNotification failed: " + e.getMessage());
        }
    }

    @PluginMethod
    public void setChatTurnRunning(PluginCall call) {
        // getBoolean can return null. Boolean.TRUE.equals turns null into false.
        chatTurnRunning = Boolean.TRUE.equals(call.getBoolean("running", false));
        call.resolve();
    }
}

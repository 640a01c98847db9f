/*
 * Turns a JSON value into an exact alarm aimed at NotificationAlarmReceiver, or cancels one.
 * notifId is both the PendingIntent request code and the key that cancel uses. Because
 * FLAG_UPDATE_CURRENT is set, scheduling again with the same notifId replaces the earlier alarm's
 * extras and time instead of adding a second alarm.
 */
package app.sylator.assistant;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

/** Schedules and cancels exact reminder alarms. */
public final class ReminderAlarms {
    private ReminderAlarms() {
    }

    public static boolean schedule(Context context, JSONObject value)
        throws JSONException {
        // getInt and getLong throw JSONException when notifId or triggerAtMillis is missing; the
        // caller turns that into a rejection.
        int notificationId = value.getInt("notifId");
        long triggerAtMillis = value.getLong("triggerAtMillis");
        // A time at or before now schedules nothing and returns false.
        if (triggerAtMillis <= System.currentTimeMillis()) return false;

        Intent alarm = new Intent(context, NotificationAlarmReceiver.class);
        alarm.putExtra(NotificationAlarmReceiver.EXTRA_TITLE,
            value.optString("title", "Ryth"));
        alarm.putExtra(NotificationAlarmReceiver.EXTRA_BODY,
            value.optString("body", ""));
        alarm.putExtra(NotificationAlarmReceiver.EXTRA_TASK_ID,
            value.optInt("taskId", -1));
        alarm.putExtra(NotificationAlarmReceiver.EXTRA_NOTIFICATION_ID,
            notificationId);
        // Without a postId the alarm posts under notifId, so the notification id matches the alarm
        // id.
        alarm.putExtra(NotificationAlarmReceiver.EXTRA_POST_ID,
            value.optInt("postId", notificationId));
        alarm.putExtra(NotificationAlarmReceiver.EXTRA_DATE, optText(value, "date"));
        alarm.putExtra(
            NotificationAlarmReceiver.EXTRA_DONE_DATE,
            optText(value, "doneDate")
        );
        alarm.putExtra(NotificationAlarmReceiver.EXTRA_TIME_ID,
            value.optInt("timeId", 0));
        alarm.putExtra(NotificationAlarmReceiver.EXTRA_KIND,
            optText(value, "kind"));
        // From Android 12 a PendingIntent must state its mutability; the extras are fixed here, so
        // it is immutable.
        PendingIntent intent = PendingIntent.getBroadcast(
            context,
            notificationId,
            alarm,
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                : PendingIntent.FLAG_UPDATE_CURRENT
        );

        AlarmManager alarms =
            (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarms == null) return false;
        // RTC_WAKEUP with the allow-while-idle variant makes the alarm fire at wall-clock time
        // even in device idle mode.
        alarms.setExactAndAllowWhileIdle(
            AlarmManager.RTC_WAKEUP,
            triggerAtMillis,
            intent
        );
        return true;
    }

    private static String optText(JSONObject value, String key) {
        // isNull is true for a missing key and for JSON null, so both give Java null rather than
        // the text "null".
        return value.isNull(key) ? null : value.optString(key, null);
    }

    public static void cancel(Context context, int notificationId) {
        // Matching ignores extras, so a bare intent with the same receiver and request code finds
        // the scheduled PendingIntent. FLAG_NO_CREATE returns null when no alarm exists, and then
        // nothing is done.
        PendingIntent intent = PendingIntent.getBroadcast(
            context,
            notificationId,
            new Intent(context, NotificationAlarmReceiver.class),
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE
                : PendingIntent.FLAG_NO_CREATE
        );
        AlarmManager alarms =
            (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (intent != null && alarms != null) {
            alarms.cancel(intent);
            // Cancelling the PendingIntent as well means a later lookup with FLAG_NO_CREATE
            // returns null instead of a stale entry.
            intent.cancel();
        }
    }
}

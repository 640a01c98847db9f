/*
 * Receives the alarms that ReminderAlarms.schedule registers, reads the extras it wrote, fills in
 * defaults for missing title and body, and passes everything to
 * ReminderNotifications.postReminder.
 */
package app.sylator.assistant;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Alarm receiver for Ryth notifications.
 * Posts the reminder notification when a scheduled alarm fires.
 */
public class NotificationAlarmReceiver extends BroadcastReceiver {

    private static final String TAG = "NotifAlarmReceiver";

    // Extra keys — must match ReminderAlarms.schedule()
    public static final String EXTRA_TITLE    = "ryth_alarm_title";
    public static final String EXTRA_BODY     = "ryth_alarm_body";
    public static final String EXTRA_TASK_ID  = "ryth_alarm_task_id";
    public static final String EXTRA_NOTIFICATION_ID = "ryth_alarm_notif_id";
    public static final String EXTRA_POST_ID = "ryth_alarm_post_id";
    public static final String EXTRA_DATE = "ryth_alarm_date";
    public static final String EXTRA_DONE_DATE = "ryth_alarm_done_date";
    public static final String EXTRA_TIME_ID = "ryth_alarm_time_id";
    public static final String EXTRA_KIND = "ryth_alarm_kind";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;

        String title  = intent.getStringExtra(EXTRA_TITLE);
        String body   = intent.getStringExtra(EXTRA_BODY);
        int    taskId = intent.getIntExtra(EXTRA_TASK_ID, -1);
        // The post id comes from EXTRA_POST_ID, then EXTRA_NOTIFICATION_ID, and only then from the
        // clock. ReminderAlarms.schedule writes both extras, so the clock value is used only for
        // intents that carry neither; the modulo keeps it non-negative and within int range.
        int postId = intent.getIntExtra(EXTRA_POST_ID,
            intent.getIntExtra(EXTRA_NOTIFICATION_ID,
                (int) (System.currentTimeMillis() % Integer.MAX_VALUE)));

        if (title == null) title = "Ryth";
        // Defaults apply only when an extra is absent or null; an empty body written by schedule
        // stays empty.
        if (body == null) body = "Erinnerung";

        Log.d(TAG, "Alarm fired: title=" + title + ", taskId=" + taskId);

        ReminderNotifications.postReminder(
            context, title, body, postId, taskId,
            intent.getStringExtra(EXTRA_DATE),
            intent.getStringExtra(EXTRA_DONE_DATE),
            intent.getIntExtra(EXTRA_TIME_ID, 0),
            intent.getStringExtra(EXTRA_KIND));
    }
}

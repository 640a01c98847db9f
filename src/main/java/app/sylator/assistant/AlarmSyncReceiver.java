/*
 * Arms, replaces or clears one exact morning alarm and turns the two broadcasts it handles into
 * foreground service starts: its own morning action starts MorningPlanService, and a completed
 * boot starts AlarmSyncService. scheduleMorning is reached from the hidden page through the
 * bridge's setMorningAlarm, and the PendingIntent it builds is the one that later arrives in
 * onReceive.
 */
package app.sylator.assistant;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

/**
 * Holds the morning planning alarm, starts the morning plan when it fires, and after a reboot
 * starts AlarmSyncService, which sets the reminders again.
 */
public class AlarmSyncReceiver extends BroadcastReceiver {
    static final String ACTION_MORNING = "app.sylator.assistant.MORNING_PLAN";
    /** One request code, so a later morning alarm replaces the earlier one. */
    private static final int MORNING_REQUEST_CODE = 7304;

    /** Arms the morning alarm at triggerAtMillis; 0 or less disarms it. */
    public static void scheduleMorning(Context context, long triggerAtMillis) {
        // The same request code, component and action each time make getBroadcast return the
        // earlier PendingIntent, and AlarmManager replaces an alarm set with an equal
        // PendingIntent, so arming at t minus 1000 and then at t leaves one alarm at t.
        PendingIntent morning = PendingIntent.getBroadcast(
            context,
            MORNING_REQUEST_CODE,
            new Intent(context, AlarmSyncReceiver.class).setAction(ACTION_MORNING),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarms =
            (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarms == null) return;
        // Zero or negative clears the alarm and also cancels the PendingIntent itself.
        if (triggerAtMillis <= 0) {
            alarms.cancel(morning);
            morning.cancel();
            return;
        }
        // RTC_WAKEUP wakes the device at the wall-clock time, and the exact while-idle form still
        // fires in Doze.
        alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, morning);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        if (ACTION_MORNING.equals(intent.getAction())) {
            // A receiver must return quickly, so both branches hand the work to a foreground
            // service, which must then call startForeground promptly.
            ContextCompat.startForegroundService(
                context, new Intent(context, MorningPlanService.class));
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            // Alarms do not survive a reboot.
            ContextCompat.startForegroundService(
                context, new Intent(context, AlarmSyncService.class));
        }
    }
}

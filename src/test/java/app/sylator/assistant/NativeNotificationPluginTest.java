/*
 * Exercises NativeNotificationPlugin through WebApp.call, which passes a method name and JSON
 * options as the web app would and returns the plugin's answer as text. The tests then check the
 * alarms, notifications and intents those calls left behind. Alarms are fired by sending their
 * PendingIntent and idling the looper, so the receivers run as they do in the app. A test that
 * starts the app keeps it in the app field so that closeApp can end it.
 */
package app.sylator.assistant;

import static app.sylator.assistant.WebApp.alarms;
import static app.sylator.assistant.WebApp.context;
import static app.sylator.assistant.WebApp.intentOf;
import static app.sylator.assistant.WebApp.notification;
import static app.sylator.assistant.WebApp.notifications;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** The plugin's jobs, called as the web app calls them through Capacitor's bridge. */
@RunWith(RobolectricTestRunner.class)
public class NativeNotificationPluginTest {
    /**
     * The app started by the current test, or null; closeApp ends it after every test.
     */
    private WebApp app;

    @After
    public void closeApp() {
        if (app != null) app.close();
    }

    private WebApp start() {
        app = new WebApp(new Intent(Intent.ACTION_MAIN));
        return app;
    }

    /**
     * Always one minute after now, so the plugin's future-time check passes.
     */
    private static long inAMinute() {
        return System.currentTimeMillis() + 60_000;
    }

    /**
     * Sending the PendingIntent delivers the broadcast; after idling, the reminder with the given
     * id should be posted.
     */
    private static Notification fire(ShadowAlarmManager.ScheduledAlarm alarm, int id) throws Exception {
        alarm.operation.send();
        WebApp.idle();
        return notification(id);
    }

    @Test
    public void scheduleAlarmPostsTheReminderWithReplyDoneAndOpenIntentWhenItFires() throws Exception {
        long at = inAMinute();
        String answer = start().call("scheduleAlarm", "{\"notifId\":42,\"triggerAtMillis\":" + at
            + ",\"title\":\"Tea\",\"body\":\"Brew it\",\"taskId\":7,\"date\":\"2026-12-15\","
            + "\"doneDate\":\"2026-12-15\"}");
        // The answer is checked as text, and the full answer is the failure message.
        assertTrue(answer, answer.contains("\"success\":true"));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(at, alarm.triggerAtTime);
        // The alarm must be the wake-up wall-clock type, allowed while idle and set at exactly the
        // requested time.
        assertTrue(alarm.allowWhileIdle);

        Notification posted = fire(alarm, 42);
        assertEquals("Tea", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Brew it", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Reply", posted.actions[0].title);
        assertNotNull(posted.actions[0].getRemoteInputs());
        assertEquals("Done", posted.actions[1].title);
        // Tapping the notification opens MainActivity with the task id and date as extras.
        Intent open = intentOf(posted.contentIntent);
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(7, open.getIntExtra(NativeNotificationPlugin.EXTRA_OPEN_TASK_ID, -1));
        assertEquals("2026-12-15", open.getStringExtra(NativeNotificationPlugin.EXTRA_OPEN_DATE));
    }

    @Test
    public void scheduleAlarmRejectsAPastTimeAndAMissingId() {
        start();
        // 1000 ms after the epoch is long past, so the call fails with the future-time message.
        String past = app.call("scheduleAlarm", "{\"notifId\":1,\"triggerAtMillis\":1000}");
        assertTrue(past, past.contains("\"success\":false")
            && past.contains("triggerAtMillis must be in the future"));
        String noId = app.call("scheduleAlarm", "{\"triggerAtMillis\":" + inAMinute() + "}");
        // Without notifId the schedule step throws, and the plugin puts the exception's message
        // after the failure prefix; neither call leaves an alarm.
        assertTrue(noId, noId.contains("\"success\":false") && noId.contains("scheduleAlarm failed: "));
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void cancelAlarmRemovesTheAlarmAndNeedsAnId() {
        start().call("scheduleAlarm", "{\"notifId\":5,\"triggerAtMillis\":" + inAMinute() + "}");
        assertEquals(1, alarms().size());
        assertTrue(app.call("cancelAlarm", "{\"notifId\":5}").contains("\"success\":true"));
        assertTrue(alarms().isEmpty());
        // An empty options object fails with the required-id message instead of cancelling
        // anything.
        assertTrue(app.call("cancelAlarm", "{}").contains("notifId is required"));
    }

    @Test
    public void sendNotificationPostsAtOnceWithReplyAndWithoutDone() {
        start().call("sendNotification", "{\"title\":\"Now\",\"body\":\"Hello\",\"taskId\":3}");
        Notification posted = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("Now", posted.extras.getString(Notification.EXTRA_TITLE));
        // A notification posted at once has only Reply; Done is left out.
        assertEquals(1, posted.actions.length);
        assertEquals("Reply", posted.actions[0].title);
    }

    @Test
    public void setMorningAlarmArmsReplacesAndDisarmsTheAlarmThatStartsThePlan() throws Exception {
        long at = inAMinute();
        // Two calls a second apart must leave one alarm at the later time, because the morning
        // alarm always uses the same PendingIntent.
        start().call("setMorningAlarm", "{\"triggerAtMillis\":" + (at - 1000) + "}");
        app.call("setMorningAlarm", "{\"triggerAtMillis\":" + at + "}");
        assertEquals(1, alarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().get(0);
        assertEquals(at, alarm.triggerAtTime);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);

        alarm.operation.send();
        WebApp.idle();
        Intent started = shadowOf(context()).getNextStartedService();
        assertEquals(MorningPlanService.class.getName(), started.getComponent().getClassName());

        // Without triggerAtMillis the call still succeeds and clears the alarm.
        assertTrue(app.call("setMorningAlarm", "{}").contains("\"success\":true"));
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void showMorningPlanPostsOnlyWhileTheAppIsNotOnScreen() {
        NotificationManager manager = notifications();
        String shown = start().call("showMorningPlan", "{\"title\":\"Today\",\"body\":\"Plan\"}");
        assertTrue(shown.contains("\"success\":true"));
        // While the activity is resumed the plan is accepted, but nothing is posted.
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

        // After pause the same call posts the plan with a single Reply of the planning kind.
        app.controller.pause();
        assertTrue(app.call("showMorningPlan", "{\"title\":\"Today\",\"body\":\"Plan\"}")
            .contains("\"success\":true"));
        Notification posted = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Today", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(1, posted.actions.length);
        assertEquals(ReminderNotifications.KIND_PLANNING,
            intentOf(posted.actions[0].actionIntent).getStringExtra(NotificationReplyService.EXTRA_KIND));
    }

    @Test
    public void setChatTurnRunningIsReportedAndFalseWithoutAValue() {
        start().call("setChatTurnRunning", "{\"running\":true}");
        // The flag is static in the plugin, so it can be read without the bridge.
        assertTrue(NativeNotificationPlugin.isChatTurnRunning());
        // A missing running value resets the flag to false.
        app.call("setChatTurnRunning", "{}");
        assertFalse(NativeNotificationPlugin.isChatTurnRunning());
    }

    private static Intent opened(int taskId) {
        // The intent a notification tap delivers to MainActivity.
        return new Intent(context(), MainActivity.class)
            .putExtra(NativeNotificationPlugin.EXTRA_OPEN_TASK_ID, taskId)
            .putExtra(NativeNotificationPlugin.EXTRA_OPEN_DATE, "2026-12-15");
    }

    private String listen() {
        // Registers a listener for notificationOpened and returns what the plugin answered to it.
        return app.call("addListener", "{\"eventName\":\"notificationOpened\"}");
    }

    @Test
    public void notificationOpenedReachesALaterListenerOnceOnAColdStart() {
        // The activity is launched with the tap intent, so the event exists before any listener is
        // registered.
        app = new WebApp(opened(9));
        String event = listen();
        assertTrue(event, event.contains("\"taskId\":9") && event.contains("\"date\":\"2026-12-15\""));
        // Nothing more is sent to a second listener.
        assertEquals(event, listen());
    }

    @Test
    public void notificationOpenedReachesTheWebAppWhileItRuns() {
        // newIntent delivers the tap to the running activity, and idling lets it reach the plugin.
        start().controller.newIntent(opened(11));
        WebApp.idle();
        String event = listen();
        assertTrue(event, event.contains("\"taskId\":11"));
    }

    @Test
    public void textsAreGermanOnlyForTheLanguageDe() {
        // The default locale is global, so it is put back in finally for the other tests.
        Locale before = Locale.getDefault();
        try {
            Locale.setDefault(Locale.GERMANY);
            ReminderNotifications.postReminder(context(), "T", "B", 1, 2, "d", "d", 0, null);
            assertEquals("Antworten", notification(1).actions[0].title);
            assertEquals("Erledigt", notification(1).actions[1].title);
            // A French default falls back to English, so only the German language gets German
            // texts.
            Locale.setDefault(Locale.FRANCE);
            ReminderNotifications.postReminder(context(), "T", "B", 2, 2, "d", "d", 0, null);
            assertEquals("Reply", notification(2).actions[0].title);
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void alarmExtrasFallBackToTheNotifIdAndCarryNoNullText() throws Exception {
        // Scheduled directly through ReminderAlarms, with no title and with date and kind given as
        // JSON null.
        assertTrue(ReminderAlarms.schedule(context(), new org.json.JSONObject("{\"notifId\":77,"
            + "\"triggerAtMillis\":" + inAMinute() + ",\"taskId\":4,\"date\":null,\"kind\":null}")));
        Notification posted = fire(alarms().get(0), 77);
        // Only one action is posted here; the Reply intent falls back to notifId 77 as its
        // notification id, and the null kind and date stay null instead of becoming text.
        assertEquals(1, posted.actions.length);
        Intent reply = intentOf(posted.actions[0].actionIntent);
        assertEquals(77, reply.getIntExtra(NotificationReplyService.EXTRA_NOTIFICATION_ID, -1));
        assertNull(reply.getStringExtra(NotificationReplyService.EXTRA_KIND));
        assertNull(intentOf(posted.contentIntent).getStringExtra(NativeNotificationPlugin.EXTRA_OPEN_DATE));
    }
}

/*
 * Drives each background job end to end under Robolectric. A service is built with the intent
 * Android would deliver, its hidden WebView is read from the service by reflection, and the test
 * finishes the load itself and checks the exact script HiddenPage evaluated. It then calls bridge
 * methods by name and checks notifications, alarms and whether the service stopped itself. WebApp
 * supplies the shared context, managers and looper idling, and the main looper is advanced by hand
 * to fire the service watchdogs.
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
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The background jobs, each started as Android starts it. Robolectric's WebView runs no
 * JavaScript, so the test plays the hidden page: it finishes loading, reads the evaluated script
 * and calls the bridge methods the page would call.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
    /**
     * The reply script expected for the reminder built by reminder(): the typed text with its
     * spaces trimmed, task id 8 and the final 3 passed to postReminder.
     */
    private static final String REPLY = "window.rythAnswerReply(\"Move it to five\", 8, 150000, \"\", 3);";

    /** The hidden page that a service has open, or null. */
    private static WebView page(Service service) {
        // Reads the private field by name, so renaming webView in a service breaks every test
        // here.
        return ReflectionHelpers.getField(service, "webView");
    }

    /** Lets the page finish loading and returns the script HiddenPage evaluated. */
    private static String load(WebView page) {
        String url = shadowOf(page).getLastLoadedUrl();
        // Fails early if HiddenPage loads anything other than the index page on the local origin.
        assertEquals("https://localhost/index.html", url);
        // Calling onPageFinished directly is what makes HiddenPage evaluate its script, since no
        // real load ever completes.
        shadowOf(page).getWebViewClient().onPageFinished(page, url);
        return shadowOf(page).getLastEvaluatedJavascript();
    }

    /** Calls a bridge method as the page's JavaScript does, then runs the main looper. */
    private static Object callBridge(WebView page, String method, ClassParameter<?>... args) {
        // The object registered under HiddenPage.BRIDGE is the same Bridge instance the service
        // created, so the call reaches its state.
        Object bridge = shadowOf(page).getJavascriptInterface(HiddenPage.BRIDGE);
        Object result = ReflectionHelpers.callInstanceMethod(bridge, method, args);
        // Bridge callbacks post their work to the main looper; idling runs it, so the assertions
        // see the finished service.
        WebApp.idle();
        return result;
    }

    private static ClassParameter<String> text(String value) {
        return ClassParameter.from(String.class, value);
    }

    private static Notification postedWithText(String body) {
        for (Notification n : shadowOf(notifications()).getAllNotifications()) {
            // String.valueOf turns a missing text into the word null, which never matches a real
            // body, so notifications without text are skipped.
            if (body.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) return n;
        }
        return null;
    }

    private static String foregroundText(Service service) {
        return shadowOf(service).getLastForegroundNotification().extras
            .getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** Posts a reminder with Reply and Done, as NotificationAlarmReceiver does. */
    private static Notification reminder() {
        // Notification id 50 and task id 8 are what the later assertions and REPLY rely on.
        ReminderNotifications.postReminder(
            context(), "Tea", "Brew it", 50, 8, "2026-12-15", "2026-12-15", 3, null);
        return notification(50);
    }

    /** The Reply action's intent with the typed text put in as RemoteInput results. */
    private static Intent typed(Notification reminder, String reply) {
        // actions[0] is Reply; its RemoteInputs set the key under which the typed text is stored.
        Notification.Action action = reminder.actions[0];
        Intent intent = intentOf(action.actionIntent);
        Bundle results = new Bundle();
        results.putCharSequence(NotificationReplyService.REMOTE_INPUT_KEY, reply);
        // Fills the intent as the system does when the user types into the notification.
        android.app.RemoteInput.addResultsToIntent(action.getRemoteInputs(), intent, results);
        return intent;
    }

    @Test
    public void replyRunsInAHiddenPageAndPostsTheAnswer() {
        // The spaces around the text must be trimmed by the time it reaches the script.
        NotificationReplyService service = Robolectric
            .buildService(NotificationReplyService.class, typed(reminder(), " Move it to five "))
            .create().startCommand(0, 1).get();
        // The foreground notification uses the reminder's id 50, so it takes the reminder's place
        // instead of adding a second notification.
        assertEquals(50, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Ryth is replying …", foregroundText(service));
        WebView page = page(service);
        assertEquals(REPLY, load(page));

        // A title and body in JSON from the page become a posted notification; after that the page
        // is gone and the service has stopped itself.
        callBridge(page, "onReplyDone", text("{\"title\":\"Ryth\",\"body\":\"Moved to five\"}"));
        assertNotNull(postedWithText("Moved to five"));
        assertNull(page(service));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void replyQueuesOneAtATimeAndFailsVisibly() {
        Notification reminder = reminder();
        // A blank reply queues nothing, and with nothing running the service stops.
        NotificationReplyService blank = Robolectric
            .buildService(NotificationReplyService.class, typed(reminder, "  "))
            .create().startCommand(0, 1).get();
        assertNull(page(blank));
        assertTrue(shadowOf(blank).isStoppedBySelf());

        // One controller keeps one service instance, so the later startCommand calls act as
        // repeated starts of a running service.
        var controller = Robolectric
            .buildService(NotificationReplyService.class, typed(reminder, "Move it to five"))
            .create().startCommand(0, 1);
        NotificationReplyService service = controller.get();
        WebView first = page(service);
        // A second reply while the first page runs must wait in the queue, not open another page.
        controller.withIntent(typed(reminder, "And the milk")).startCommand(0, 2);
        assertSame(first, page(service));

        // Unreadable JSON posts the failure text, then the second reply gets its page.
        callBridge(first, "onReplyDone", text("not json"));
        assertNotNull(postedWithText(ReminderNotifications.noAnswerText()));
        // Once the first reply finishes, the queued reply opens a fresh page with its own script.
        assertEquals("window.rythAnswerReply(\"And the milk\", 8, 150000, \"\", 3);", load(page(service)));

        // The timer answers for a page that never does, then the service stops.
        notifications().cancelAll();
        // Advancing 170 seconds fires the reply watchdog for the silent second page, which posts
        // the no-answer text and stops the service with nothing left in the queue.
        ShadowLooper.idleMainLooper(170, TimeUnit.SECONDS);
        assertNotNull(postedWithText(ReminderNotifications.noAnswerText()));
        assertTrue(shadowOf(service).isStoppedBySelf());

        // onTimeout gives up once for all pending replies.
        controller.withIntent(typed(reminder, "One")).startCommand(0, 3);
        controller.withIntent(typed(reminder, "Two")).startCommand(0, 4);
        notifications().cancelAll();
        // Because of the cancelAll just before, the single notification counted is the failure
        // message that the timeout posted.
        service.onTimeout(4, 0);
        assertEquals(1, shadowOf(notifications()).getAllNotifications().size());
        assertNull(page(service));
    }

    @Test
    public void doneDismissesTheReminderAndMarksItInAHiddenPage() {
        // actions[1] is Done.
        Intent done = intentOf(reminder().actions[1].actionIntent);
        NotificationDoneService service = Robolectric
            .buildService(NotificationDoneService.class, done).create().startCommand(0, 1).get();
        // The reminder is dismissed as soon as the service starts, before the page answers.
        assertNull(notification(50));
        WebView page = page(service);
        assertEquals("window.rythMarkDone(8, \"2026-12-15\", 3);", load(page));
        callBridge(page, "onDoneDone");
        assertNull(page(service));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void doneIgnoresALateCallbackAndOnlyDismissesWithoutATask() {
        Intent done = intentOf(reminder().actions[1].actionIntent);
        var controller = Robolectric.buildService(NotificationDoneService.class, done).create().startCommand(0, 1);
        NotificationDoneService service = controller.get();
        WebView first = page(service);
        // A second Done, for task 9, arrives while the page for task 8 is still running.
        controller.withIntent(new Intent(done).putExtra(NotificationDoneService.EXTRA_TASK_ID, 9)).startCommand(0, 2);
        // Finishing the first page opens the queued page for task 9.
        callBridge(first, "onDoneDone");
        WebView second = page(service);
        assertEquals("window.rythMarkDone(9, \"2026-12-15\", 3);", load(second));
        // A repeated callback from the old page must not close the newer one.
        callBridge(first, "onDoneDone");
        assertSame(second, page(service));

        // An intent that carries only a notification id and no task id dismisses the notification
        // and stops without opening a page.
        ReminderNotifications.postReminder(context(), "Tea", "Brew it", 51, 8, null, null, 3, null);
        NotificationDoneService dismiss = Robolectric.buildService(NotificationDoneService.class,
                new Intent(context(), NotificationDoneService.class)
                    .putExtra(NotificationDoneService.EXTRA_NOTIFICATION_ID, 51))
            .create().startCommand(0, 1).get();
        assertNull(notification(51));
        assertNull(page(dismiss));
        assertTrue(shadowOf(dismiss).isStoppedBySelf());
    }

    /** Fires the single alarm held and starts the service that Android was asked to start. */
    private static <T extends Service> T fireAndStart(Class<T> type) throws Exception {
        // Sending the first alarm's PendingIntent delivers its broadcast; idling lets onReceive
        // run and record the service start.
        alarms().get(0).operation.send();
        WebApp.idle();
        Intent started = shadowOf(context()).getNextStartedService();
        assertEquals(type.getName(), started.getComponent().getClassName());
        // Robolectric only records the start request, so the service is built from that intent by
        // hand.
        return Robolectric.buildService(type, started).create().startCommand(0, 1).get();
    }

    @Test
    public void morningAlarmRunsThePlanInAHiddenPageAndPostsIt() throws Exception {
        // Armed a minute ahead so the trigger time is in the future.
        AlarmSyncReceiver.scheduleMorning(context(), System.currentTimeMillis() + 60_000);
        MorningPlanService service = fireAndStart(MorningPlanService.class);
        assertEquals("Ryth is planning your day …", foregroundText(service));
        WebView page = page(service);
        assertEquals("window.rythMorningPlan(150000);", load(page));
        callBridge(page, "onMorningDone", text("{\"title\":\"Today\",\"body\":\"Tea at five\"}"));
        Notification plan = postedWithText("Tea at five");
        // The plan's single action is a Reply tagged with the planning kind.
        assertEquals(ReminderNotifications.KIND_PLANNING,
            intentOf(plan.actions[0].actionIntent).getStringExtra(NotificationReplyService.EXTRA_KIND));
        assertTrue(shadowOf(service).isStoppedBySelf());

        // Started with no intent; a null plan from the page posts nothing, yet the service still
        // stops.
        MorningPlanService nothing = Robolectric.buildService(MorningPlanService.class)
            .create().startCommand(0, 1).get();
        notifications().cancelAll();
        callBridge(page(nothing), "onMorningDone", text("null"));
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
        assertTrue(shadowOf(nothing).isStoppedBySelf());
    }

    @Test
    public void theHiddenPageSetsAndRemovesTheSameAlarmsAsThePlugin() {
        AlarmSyncService service = Robolectric.buildService(AlarmSyncService.class)
            .create().startCommand(0, 1).get();
        WebView page = page(service);
        long at = System.currentTimeMillis() + 60_000;
        // scheduleAlarm returns its boolean through the bridge, and the alarm it sets targets
        // NotificationAlarmReceiver.
        assertEquals(true, callBridge(page, "scheduleAlarm",
            text("{\"notifId\":60,\"triggerAtMillis\":" + at + ",\"title\":\"Tea\",\"taskId\":8}")));
        assertEquals(NotificationAlarmReceiver.class.getName(),
            intentOf(alarms().get(0).operation).getComponent().getClassName());
        // Cancelling by the same notifId removes the alarm the bridge set.
        callBridge(page, "cancelAlarm", ClassParameter.from(int.class, 60));
        assertTrue(alarms().isEmpty());
        // The morning alarm is recognised by the receiver's action and by its exact trigger time.
        callBridge(page, "setMorningAlarm", ClassParameter.from(long.class, at));
        assertEquals(AlarmSyncReceiver.ACTION_MORNING, intentOf(alarms().get(0).operation).getAction());
        assertEquals(at, alarms().get(0).triggerAtTime);
    }

    @Test
    public void afterARebootTheHiddenPageSetsTheRemindersAgain() {
        // The boot broadcast reaches AlarmSyncReceiver, which records the start of
        // AlarmSyncService.
        context().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        WebApp.idle();
        Intent started = shadowOf(context()).getNextStartedService();
        assertEquals(AlarmSyncService.class.getName(), started.getComponent().getClassName());
        AlarmSyncService service = Robolectric.buildService(AlarmSyncService.class, started)
            .create().startCommand(0, 1).get();
        assertEquals("Ryth is setting your reminders …", foregroundText(service));
        WebView page = page(service);
        assertEquals("window.rythSyncAlarms();", load(page));
        // JSON without a title still schedules; onSyncDone then closes the page and stops the
        // service, and that one alarm remains.
        callBridge(page, "scheduleAlarm",
            text("{\"notifId\":61,\"triggerAtMillis\":" + (System.currentTimeMillis() + 60_000) + "}"));
        callBridge(page, "onSyncDone");
        assertEquals(1, alarms().size());
        assertNull(page(service));
        assertTrue(shadowOf(service).isStoppedBySelf());

        // A page that never answers is ended by the timer.
        AlarmSyncService silent = Robolectric.buildService(AlarmSyncService.class, started)
            .create().startCommand(0, 1).get();
        assertFalse(shadowOf(silent).isStoppedBySelf());
        // Exactly SYNC_TIMEOUT_MS of looper time fires the watchdog.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertTrue(shadowOf(silent).isStoppedBySelf());
    }
}

package app.sylator.assistant;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;

import java.util.Locale;

/**
 * Builds and posts Ryth's notifications: reminders and answers with "Reply" and "Done" actions,
 * and the quiet ongoing notifications shown while Ryth works in the background.
 */
public final class ReminderNotifications {

  private static final String CHANNEL_ID = "ryth_notifications";
  // Quiet channel for the ongoing notifications shown while Ryth works in the background.
  private static final String PROGRESS_CHANNEL_ID = "ryth_reply_progress";
  private static final String TAG = "ReminderNotifications";

  /** Kind tag for the morning plan answer. */
  public static final String KIND_PLANNING = "planning";

  private ReminderNotifications() {}

  /**
   * Only the language "de" gets German text; every other locale gets English.
   */
  private static boolean isGerman() {
    return "de".equals(Locale.getDefault().getLanguage());
  }

  /** An id taken from the current time in milliseconds, kept in the positive int range. */
  public static int newId() {
    // Always in 0..Integer.MAX_VALUE - 1, because the millisecond clock is positive. Ids repeat
    // after Integer.MAX_VALUE ms, about 24.8 days. Two calls in the same millisecond give the same
    // id, so the second notification replaces the first.
    return (int) (System.currentTimeMillis() % Integer.MAX_VALUE);
  }

  /** Posts a reminder for a task; a tap opens the app at that task. */
  public static void postReminder(
      Context context,
      String title,
      String message,
      int notificationId,
      int taskId,
      String openDate,
      String doneDate,
      int timeId,
      String kind) {
    post(context, title, message, notificationId, taskId, openDate, doneDate, timeId, kind);
  }

  /** Posts an answer without a task behind it, so it has no "Done" action. */
  public static void postAnswer(Context context, String title, String message, String kind) {
    // -1 as taskId and a null doneDate mark a notification without a task.
    post(context, title, message, newId(), -1, null, null, 0, kind);
  }

  /** Posts the morning day-plan answer. */
  public static void postMorningPlan(Context context, String title, String plan) {
    postAnswer(context, title, plan, KIND_PLANNING);
  }

  private static void post(
      Context context,
      String title,
      String message,
      int notificationId,
      int taskId,
      String openDate,
      String doneDate,
      int timeId,
      String kind) {
    try {
      ensureChannels(context);
      boolean de = isGerman();

      // "Reply" answers the notification without opening the app; a foreground service handles it.
      Intent replyIntent = new Intent(context, NotificationReplyService.class);
      replyIntent.putExtra(NotificationReplyService.EXTRA_NOTIFICATION_ID, notificationId);
      replyIntent.putExtra(NotificationReplyService.EXTRA_TASK_ID, taskId);
      replyIntent.putExtra(NotificationReplyService.EXTRA_KIND, kind);
      replyIntent.putExtra(NotificationReplyService.EXTRA_TIME_ID, timeId);
      // Before Android 12 pending intents are mutable by default, so no extra flag is needed
      // there.
      int replyPendingFlags =
          PendingIntent.FLAG_UPDATE_CURRENT
              | (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S
                  ? PendingIntent.FLAG_MUTABLE  // RemoteInput needs a mutable pending intent
                  : 0);
      // The request code is notificationId, so each notification keeps its own pending intent.
      // FLAG_UPDATE_CURRENT only refreshes the extras of an earlier one with the same id. From
      // Android 8 a background app cannot start a plain service, so a foreground service is
      // started instead.
      PendingIntent replyPendingIntent =
          android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O
              ? PendingIntent.getForegroundService(context, notificationId, replyIntent, replyPendingFlags)
              : PendingIntent.getService(context, notificationId, replyIntent, replyPendingFlags);
      // The typed reply is stored under this key in the intent the service receives.
      RemoteInput remoteInput =
          new RemoteInput.Builder(NotificationReplyService.REMOTE_INPUT_KEY)
              .setLabel(de ? "Antwort an Ryth …" : "Reply to Ryth …")
              .build();
      NotificationCompat.Action replyAction =
          new NotificationCompat.Action.Builder(
                  android.R.drawable.ic_menu_send,
                  de ? "Antworten" : "Reply",
                  replyPendingIntent)
              .addRemoteInput(remoteInput)
              .build();

      Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
      if (launch == null) {
        launch = new Intent(context, MainActivity.class);
      }
      // NEW_TASK is required to start an activity from outside an activity. CLEAR_TOP reuses the
      // running instance instead of stacking a new one.
      launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      // Lets the app open the shown task.
      launch.putExtra(NativeNotificationPlugin.EXTRA_OPEN_TASK_ID, taskId);
      // Null for answers, which have no task date.
      launch.putExtra(NativeNotificationPlugin.EXTRA_OPEN_DATE, openDate);
      int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
      PendingIntent pendingIntent =
          PendingIntent.getActivity(context, notificationId, launch, pendingFlags);

      Bitmap largeIcon =
          BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher_round);

      // Before Android 8 the priority and vibration set here apply. From Android 8 the channel's
      // importance and settings decide instead. The vibration pattern is 0 ms delay, 200 ms on,
      // 100 ms off, 200 ms on.
      NotificationCompat.Builder builder =
          new NotificationCompat.Builder(context, CHANNEL_ID)
              .setSmallIcon(R.drawable.ic_stat_ryth)
              .setLargeIcon(largeIcon)
              .setContentTitle(title)
              .setContentText(message)
              .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
              .setPriority(NotificationCompat.PRIORITY_HIGH)
              .setContentIntent(pendingIntent)
              .addAction(replyAction)
              .setAutoCancel(true)
              .setVibrate(new long[] {0, 200, 100, 200});
      // "Done" checks the task off straight from the notification.
      if (taskId > 0 && doneDate != null) {
        // postAnswer passes -1 and null, so answers never get this action.
        Intent doneIntent = new Intent(context, NotificationDoneService.class);
        doneIntent.putExtra(NotificationDoneService.EXTRA_NOTIFICATION_ID, notificationId);
        doneIntent.putExtra(NotificationDoneService.EXTRA_TASK_ID, taskId);
        doneIntent.putExtra(NotificationDoneService.EXTRA_DATE, doneDate);
        doneIntent.putExtra(NotificationDoneService.EXTRA_TIME_ID, timeId);
        // Shares the request code with the reply intent, but the target service differs, so the
        // two pending intents stay separate. This one can be immutable because nothing is filled
        // into it.
        PendingIntent donePending =
            android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O
                ? PendingIntent.getForegroundService(context, notificationId, doneIntent, pendingFlags)
                : PendingIntent.getService(context, notificationId, doneIntent, pendingFlags);
        builder.addAction(
            new NotificationCompat.Action.Builder(
                    android.R.drawable.checkbox_on_background,
                    de ? "Erledigt" : "Done",
                    donePending)
                .build());
      }
      // Posting again with the same id replaces the earlier notification.
      NotificationManagerCompat.from(context).notify(notificationId, builder.build());
    } catch (SecurityException error) {
      // The runtime notification permission is missing.
      Log.e(TAG, "Notification permission missing", error);
    } catch (Exception error) {
      // Any other failure is only logged.
      Log.e(TAG, "post failed", error);
    }
  }

  /** The ongoing notification shown while a task is being checked off. */
  public static Notification markingDone(Context context) {
    ensureChannels(context);
    boolean de = isGerman();
    // Ongoing and silent, so it cannot be swiped away while its background work runs. Low priority
    // keeps it quiet before Android 8.
    return new NotificationCompat.Builder(context, PROGRESS_CHANNEL_ID)
        .setSmallIcon(R.drawable.ic_stat_ryth)
        .setContentTitle("Ryth")
        .setContentText(de ? "Ryth hakt ab …" : "Ryth is checking it off …")
        .setPriority(NotificationCompat.PRIORITY_LOW)
        .setOngoing(true)
        .setSilent(true)
        .build();
  }

  /** The ongoing notification shown while Ryth replies in the background. */
  public static Notification progress(Context context) {
    ensureChannels(context);
    boolean de = isGerman();
    return new NotificationCompat.Builder(context, PROGRESS_CHANNEL_ID)
        .setSmallIcon(R.drawable.ic_stat_ryth)
        .setContentTitle("Ryth")
        .setContentText(de ? "Ryth antwortet …" : "Ryth is replying …")
        .setPriority(NotificationCompat.PRIORITY_LOW)
        .setOngoing(true)
        .setSilent(true)
        .build();
  }

  /** The ongoing notification shown while Ryth sets the reminders. */
  public static Notification syncing(Context context) {
    ensureChannels(context);
    boolean de = isGerman();
    return new NotificationCompat.Builder(context, PROGRESS_CHANNEL_ID)
        .setSmallIcon(R.drawable.ic_stat_ryth)
        .setContentTitle("Ryth")
        .setContentText(de ? "Ryth stellt deine Erinnerungen …" : "Ryth is setting your reminders …")
        .setPriority(NotificationCompat.PRIORITY_LOW)
        .setOngoing(true)
        .setSilent(true)
        .build();
  }

  /** The ongoing notification shown while Ryth plans the day. */
  public static Notification planningDay(Context context) {
    ensureChannels(context);
    boolean de = isGerman();
    return new NotificationCompat.Builder(context, PROGRESS_CHANNEL_ID)
        .setSmallIcon(R.drawable.ic_stat_ryth)
        .setContentTitle("Ryth")
        .setContentText(de ? "Ryth plant deinen Tag …" : "Ryth is planning your day …")
        .setPriority(NotificationCompat.PRIORITY_LOW)
        .setOngoing(true)
        .setSilent(true)
        .build();
  }

  /** The text shown when no answer could be produced. */
  public static String noAnswerText() {
    return isGerman()
        ? "Ryth konnte gerade nicht antworten. Öffne die App und versuch es dort."
        : "Ryth could not answer just now. Open the app and try there.";
  }

  /** Title of a replied-by-notification message. */
  public static String assistantTitle() {
    return isGerman() ? "Ryth Assistent" : "Ryth Assistant";
  }

  /**
   * Runs on every post. Once a channel exists, re-creating it only updates its name and
   * description; importance, vibration and lights stay as first created or as the user set them.
   * Changing those therefore needs a new channel id.
   */
  private static void ensureChannels(Context context) {
    // Notification channels exist only from Android 8.
    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
      return;
    }
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    if (manager == null) {
      return;
    }
    boolean de = isGerman();
    NotificationChannel channel =
        new NotificationChannel(
            CHANNEL_ID,
            de ? "Ryth Erinnerungen" : "Ryth reminders",
            NotificationManager.IMPORTANCE_HIGH);
    channel.setDescription(
        de ? "Erinnerungen und Antworten von Ryth" : "Reminders and answers from Ryth");
    channel.enableVibration(true);
    channel.enableLights(true);
    manager.createNotificationChannel(channel);

    // Low importance: the background notifications should never buzz or intrude.
    NotificationChannel progress =
        new NotificationChannel(
            PROGRESS_CHANNEL_ID,
            de ? "Ryth im Hintergrund" : "Ryth in the background",
            NotificationManager.IMPORTANCE_LOW);
    progress.setDescription(
        de ? "Solange Ryth im Hintergrund antwortet, etwas abhakt, deine Erinnerungen stellt oder deinen Tag plant"
           : "While Ryth answers in the background, checks something off, sets your reminders or plans your day");
    manager.createNotificationChannel(progress);
  }
}

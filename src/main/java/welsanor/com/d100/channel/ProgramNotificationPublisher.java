/*
 * Posts program notifications from alarms and re-arms them. createPendingIntentFor takes IDs from
 * a Program and delegates to createPendingIntent, which packs notification ID, title, channel
 * number, day and time into a broadcast aimed at this receiver. When that broadcast arrives,
 * onReceive builds a high-priority notification whose tap opens MainActivity at the program's
 * channel, and posts it under the stored notification ID. On API 23 and later it then sets an
 * exact alarm for the next time from AppUtils.nextAlarmTime with a matching PendingIntent, so the
 * alarm keeps repeating.
 */
package welsanor.com.d100.channel;

import model.Program;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadata;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import welsanor.com.d100.activities.MainActivity;

import hk.d100.R;

import java.util.Calendar;

import util.AppUtils;

import t.l_2;

public class ProgramNotificationPublisher extends BroadcastReceiver {

    /**
     * Used as the notification channel ID, not as an intent extra key.
     */
    public static final String CHANNEL_ID_EXTRA = ProgramNotificationPublisher.class.getName() + ":PROGRAM_NOTIF_CHANNEL_ID";

    public static PendingIntent createPendingIntent(Context context, int notificationId, String notificationTitle, long trackNumber, int dayDigit, String programTime) {
        String uriString = "";
        uriString += dayDigit + programTime;
        Intent receiverIntent = new Intent(context, ProgramNotificationPublisher.class);
        // PendingIntent matching compares the data URI but not extras, so putting day and time in
        // the URI keeps alarms for the same program on different days or times distinct. Day 3 and
        // time 20:00 give the URI Every when: 320:00.
        receiverIntent.setData(Uri.parse("Every when: " + uriString));
        receiverIntent.putExtra("welsanor.com.d100.channel.ProgramNotificationPublisher.NOTIFICATION_ID", notificationId);
        receiverIntent.putExtra("welsanor.com.d100.channel.ProgramNotificationPublisher.PROGRAM_NAME", notificationTitle);
        receiverIntent.putExtra("welsanor.com.d100.channel.ProgramNotificationPublisher.CHANNEL_INDEX", trackNumber);
        receiverIntent.putExtra("welsanor.com.d100.channel.ProgramNotificationPublisher.ALARM_DAY_OF_WEEK", dayDigit);
        receiverIntent.putExtra("welsanor.com.d100.channel.ProgramNotificationPublisher.ALARM_TIME", programTime);

        // With the notification ID as request code and FLAG_UPDATE_CURRENT, a later call with the
        // same ID and URI reuses the existing PendingIntent and replaces its extras.
        int requestCode = notificationId;
        final int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getBroadcast(context, requestCode, receiverIntent, flags);
    }

    public static PendingIntent createPendingIntentFor(Context context, Program program, int dayDigit, String programTime) {
        // Program and channel IDs must be numeric strings; parseInt and parseLong throw
        // NumberFormatException otherwise.
        int notificationId = Integer.parseInt(program.getId());
        String notificationTitle = program.getName();
        long trackNumber = Long.parseLong(program.getChannel().getId());
        return createPendingIntent(context, notificationId, notificationTitle, trackNumber, dayDigit, programTime);
    }

    public final Notification buildNotification(Context context, String notificationTitle, long trackNumber) {
        Intent notificationIntent = new Intent(context, MainActivity.class);
        // The extra carries the channel number minus one, so channel 5 opens at track number 4.
        notificationIntent.putExtra(MediaMetadata.METADATA_KEY_TRACK_NUMBER, trackNumber - 1);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        final int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // The request code is the channel id, so each channel keeps its own PendingIntent and
        // its own extras.
        PendingIntent pi = PendingIntent.getActivity(context, (int) trackNumber, notificationIntent, flags);

        l_2.e_2 builder = new l_2.e_2(context, CHANNEL_ID_EXTRA);
        builder.p(context.getString(R.string.notification_playing, notificationTitle));
        builder.D(context.getString(R.string.notification_playing, notificationTitle));
        builder.n(pi);
        builder.o(context.getString(R.string.touch_to_open_app));
        builder.A(R.drawable.ic_stat_d100);

        builder.y(Notification.PRIORITY_HIGH);

        builder.B(Uri
                .parse("android.resource://" + context.getPackageName() + "/" + R.raw.activity_alert));
        builder.q(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);

        return builder.c();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        String notificationTitle = intent.getStringExtra("welsanor.com.d100.channel.ProgramNotificationPublisher.PROGRAM_NAME");
        // A missing channel extra reads as 0, which becomes -1 in the tap intent.
        long trackNumber = intent.getLongExtra("welsanor.com.d100.channel.ProgramNotificationPublisher.CHANNEL_INDEX", 0);

        Notification notification = buildNotification(context, notificationTitle, trackNumber);

        int sdkVersion = Build.VERSION.SDK_INT;
        // Notification channels exist only from API 26; creating one again with the same ID does
        // not change an existing channel's importance.
        if (sdkVersion >= Build.VERSION_CODES.O && notificationManager != null) {
            String channelId = CHANNEL_ID_EXTRA;
            notificationManager.createNotificationChannel(new NotificationChannel(channelId,
                    "FrsipMessagingService", NotificationManager.IMPORTANCE_HIGH));
        }

        // Tapping the notification dismisses it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        int notificationId = intent.getIntExtra("welsanor.com.d100.channel.ProgramNotificationPublisher.NOTIFICATION_ID", 0);
        notificationManager.notify(notificationId, notification);

        // schedule the alarm again
        if (sdkVersion >= Build.VERSION_CODES.M) {
            // Re-arming happens only from API 23, where setExactAndAllowWhileIdle exists; below
            // that the alarm is not set again here.
            AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            String programTime = intent.getStringExtra("welsanor.com.d100.channel.ProgramNotificationPublisher.ALARM_TIME");

            int dayDigit = intent.getIntExtra("welsanor.com.d100.channel.ProgramNotificationPublisher.ALARM_DAY_OF_WEEK", 0);

            Calendar c = AppUtils.nextAlarmTime(dayDigit, programTime);
            // Same request code and URI as the alarm that fired, so setting it replaces that alarm
            // rather than adding a second one.
            PendingIntent alarmIntent = createPendingIntent(context, notificationId,
                    notificationTitle, trackNumber, dayDigit,
                    programTime);

            // RTC_WAKEUP uses wall-clock time and wakes the device; the allow-while-idle variant
            // also fires during Doze.
            alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(),
                    alarmIntent);
            Log.d("FavoriteProgramAlarm", "Setting alarm again.");
        }
    }
}

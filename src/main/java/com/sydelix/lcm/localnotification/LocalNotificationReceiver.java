/*
 * Turns each alarm broadcast into a posted notification: the id, title, text and defaults flags
 * come from the intent extras, a channel named after the app is registered, and a tap opens the
 * app's launch activity. The same id keys both the tap PendingIntent and the notification, so a
 * later firing with that id replaces the shown notification instead of adding a second one.
 */
package com.sydelix.lcm.localnotification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Shows the local notification whose alarm LocalNotificationManager set; tapping it opens the app.
 */
public class LocalNotificationReceiver extends BroadcastReceiver {

    static final String EXTRA_ID = "lcm_local_notification_id";
    static final String EXTRA_TITLE = "lcm_local_notification_title";
    static final String EXTRA_TEXT = "lcm_local_notification_text";
    static final String EXTRA_DEFAULTS = "lcm_local_notification_defaults";

    private static final String CHANNEL_ID = "lcm_local_notification";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra falls back to 0, so every broadcast without an id shares notification id
        // 0.
        int id = intent.getIntExtra(EXTRA_ID, 0);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Registering a channel id that already exists does not add a second channel, which is why
        // this can run on every firing.
        nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                context.getApplicationInfo().loadLabel(context.getPackageManager()), NotificationManager.IMPORTANCE_DEFAULT));

        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The notification id doubles as the request code, so each notification gets its own
        // PendingIntent, and FLAG_UPDATE_CURRENT refreshes an existing one for that code.
        PendingIntent contentIntent = PendingIntent.getActivity(context, id, launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(intent.getStringExtra(EXTRA_TITLE))
                .setContentText(intent.getStringExtra(EXTRA_TEXT))
                .setDefaults(intent.getIntExtra(EXTRA_DEFAULTS, 0))
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build();
        nm.notify(id, notification);
    }
}

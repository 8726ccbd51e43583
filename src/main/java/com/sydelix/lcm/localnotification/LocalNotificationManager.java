package com.sydelix.lcm.localnotification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.sydelix.lcm.sdk.LCMLog;

import java.util.Calendar;

/**
 * Schedules local notifications with AlarmManager; LocalNotificationReceiver shows them when the
 * alarm fires. The request code identifies the alarm: scheduling again with the same code
 * replaces the earlier one.
 */
public class LocalNotificationManager {

    private static final String TAG = LocalNotificationManager.class.getSimpleName();

    /**
     * Shows the notification every day at its hour and minute, starting with the next such time.
     */
    public static void setRepeatingEveryDay(Context context, int requestCode, LocalNotification notification) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, notification.getHour());
        calendar.set(Calendar.MINUTE, notification.getMinute());
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        Intent intent = new Intent(context, LocalNotificationReceiver.class);
        intent.putExtra(LocalNotificationReceiver.EXTRA_ID, requestCode);
        intent.putExtra(LocalNotificationReceiver.EXTRA_TITLE, notification.getContentTitle());
        intent.putExtra(LocalNotificationReceiver.EXTRA_TEXT, notification.getContentText());
        intent.putExtra(LocalNotificationReceiver.EXTRA_DEFAULTS, notification.getDefaults());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
        LCMLog.d(TAG, "setRepeatingEveryDay. requestCode=" + requestCode + ", first=" + calendar.getTime());
    }
}

package jp.obtarel.dot;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.sydelix.g10000003.denacn.R;

/**
 * Local notifications asked for by the page (callLocalNotification, cancelLocalNotification) and
 * by pushed messages. Each is an alarm, keyed by its id, that fires this receiver at its time
 * (seconds since the epoch); the receiver shows the notification, and tapping it opens Dot with
 * the message in the extras "message" and "extras" (read by Dot.handleIntent).
 * isRemoveNotify: the notification goes away when tapped; isRemoveAllNotify: tapping it clears all
 * of the app's notifications.
 */
public class LocalNotificationReceiver extends BroadcastReceiver {
	private static final String TAG = "LocalNotificationReceiver";
	private static final String CHANNEL_ID = "local_notification";
	private static final String KEY_ID = "localNotificationId";
	private static final String KEY_TICKER = "localNotificationTicker";
	private static final String KEY_TITLE = "localNotificationTitle";
	private static final String KEY_MESSAGE = "localNotificationMessage";
	private static final String KEY_BADGE = "localNotificationBadge";
	private static final String KEY_REMOVE = "localNotificationRemove";
	private static final String KEY_REMOVE_ALL = "localNotificationRemoveAll";

	public static void callLocalNotification(Context context, long time, int id, String ticker,
			String title, String message, int badgeNumber, boolean isRemoveNotify,
			boolean isRemoveAllNotify) {
		Intent intent = new Intent(context, LocalNotificationReceiver.class);
		intent.putExtra(KEY_ID, id);
		intent.putExtra(KEY_TICKER, ticker);
		intent.putExtra(KEY_TITLE, title);
		intent.putExtra(KEY_MESSAGE, message);
		intent.putExtra(KEY_BADGE, badgeNumber);
		intent.putExtra(KEY_REMOVE, isRemoveNotify);
		intent.putExtra(KEY_REMOVE_ALL, isRemoveAllNotify);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, time * 1000, alarmIntent(context, id, intent));
		DotCrittercism.Log.i(TAG, "scheduled " + id + " at " + time);
	}

	public static void cancelLocalNotification(Dot appController, int id) {
		Intent intent = new Intent(appController, LocalNotificationReceiver.class);
		AlarmManager am = (AlarmManager) appController.getSystemService(Context.ALARM_SERVICE);
		am.cancel(alarmIntent(appController, id, intent));
		((NotificationManager) appController.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
	}

	private static PendingIntent alarmIntent(Context context, int id, Intent intent) {
		return PendingIntent.getBroadcast(context, id, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		int id = intent.getIntExtra(KEY_ID, 0);
		String message = intent.getStringExtra(KEY_MESSAGE);
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "通知",
					NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		Intent open = new Intent(context, Dot.class);
		open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		open.putExtra(KEY_ID, id);
		open.putExtra(KEY_REMOVE_ALL, intent.getBooleanExtra(KEY_REMOVE_ALL, false));
		open.putExtra("message", intent.getStringExtra(KEY_TICKER));
		open.putExtra("extras", message);
		builder.setSmallIcon(R.drawable.ic_launcher)
				.setTicker(intent.getStringExtra(KEY_TICKER))
				.setContentTitle(intent.getStringExtra(KEY_TITLE))
				.setContentText(message)
				.setNumber(intent.getIntExtra(KEY_BADGE, 0))
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(intent.getBooleanExtra(KEY_REMOVE, false))
				.setContentIntent(PendingIntent.getActivity(context, id, open,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		nm.notify(id, builder.build());
	}

	/**
	 * Dot created by a tap on a notification. Returns true when this Dot must close: a tap opened
	 * it over an already running one.
	 */
	public static boolean fromOnCreate(Dot dot) {
		if (!fromNotification(dot, dot.getIntent())) {
			return false;
		}
		return !dot.isTaskRoot();
	}

	/** A tap on a notification brought the running Dot back. */
	public static void fromOnNewIntent(Dot dot, Intent intent) {
		fromNotification(dot, intent);
	}

	private static boolean fromNotification(Context context, Intent intent) {
		if (intent == null || !intent.hasExtra(KEY_ID)) {
			return false;
		}
		DotCrittercism.Log.i(TAG, "opened by notification " + intent.getIntExtra(KEY_ID, 0));
		if (intent.getBooleanExtra(KEY_REMOVE_ALL, false)) {
			((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		}
		return true;
	}
}

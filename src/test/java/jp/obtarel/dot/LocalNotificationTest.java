/*
 * Walks one local notification end to end. The page's callLocalNotification schedules an alarm at
 * the given epoch second, and cancelLocalNotification with the same id removes it. The alarm of a
 * second schedule is then fired by hand to post notification 42. Sending that notification's
 * content intent starts Dot again, and after the new intent getRemoteNotificationLog reports the
 * message as extras.
 */
package jp.obtarel.dot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import support.App;

/** Local notifications: the page schedules and cancels one; it fires; its tap brings Dot back. */
@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {

	/**
	 * A format string: %d takes the trigger time in seconds since the epoch, and the id 42 is the
	 * notification id looked up later.
	 */
	private static final String NOTIFY = "callLocalNotification{\"text\":\"体力已满\",\"title\":\"提醒\","
			+ "\"message\":\"快回来吧\",\"badgeNumber\":\"1\",\"id\":\"42\",\"time\":\"%d\","
			+ "\"isRemoveNotify\":\"true\",\"isRemoveAllNotify\":\"false\"}";

	@Test
	public void scheduleCancelFireAndTap() throws Exception {
		ActivityController<Dot> c = Game.login();
		Dot dot = c.get();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) dot.getSystemService(Context.ALARM_SERVICE));
		// One hour ahead, in seconds, so the alarm stays pending until the test sends it; e.g. a
		// current time of 1000 s gives 4600 s.
		long at = System.currentTimeMillis() / 1000 + 3600;

		Game.nativefn(String.format(NOTIFY, at));
		App.idle(100);
		assertNotNull(alarmAt(alarms, at));
		Game.nativefn("cancelLocalNotification{\"id\":\"42\"}");
		App.idle(100);
		assertEquals(null, alarmAt(alarms, at));

		Game.nativefn(String.format(NOTIFY, at));
		App.idle(100);
		// Sending the alarm's PendingIntent runs what the alarm would run when it fires.
		alarmAt(alarms, at).operation.send();
		App.idle(100);
		Notification n = shadowOf((NotificationManager) dot.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(42);
		assertEquals("提醒", shadowOf(n).getContentTitle().toString());

		n.contentIntent.send();
		App.idle(100);
		Intent tap = shadowOf(dot.getApplication()).getNextStartedActivity();
		assertEquals(Dot.class.getName(), tap.getComponent().getClassName());
		// newIntent hands the tap's intent to the same Dot instance, so the log read next can see
		// the notification's message.
		c.newIntent(tap);
		Game.nativefn("getRemoteNotificationLog{\"callback\":\"11\"}");
		assertTrue(Game.reply(11).contains("\"extras\":\"快回来吧\""));
	}

	private static ShadowAlarmManager.ScheduledAlarm alarmAt(ShadowAlarmManager alarms, long seconds) {
		for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
			// The scheduled trigger is in milliseconds while the page gave seconds, hence the
			// factor 1000; e.g. 4600 s matches 4,600,000 ms.
			if (a.triggerAtTime == seconds * 1000) {
				return a;
			}
		}
		// null means no alarm at that time, as expected after the cancel.
		return null;
	}
}

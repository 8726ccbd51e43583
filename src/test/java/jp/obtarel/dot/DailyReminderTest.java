/*
 * Logs in, then reads every alarm scheduled with AlarmManager, keeps those repeating once a day,
 * and collects their trigger hour in the default time zone. The TreeSet sorts and de-duplicates
 * the hours, so two alarms at the same hour would show as one and fail the check.
 */
package jp.obtarel.dot;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.TreeSet;

/** The first login sets the three daily reminders, at 12:00, 18:00 and 21:00, none replacing another. */
@RunWith(RobolectricTestRunner.class)
public class DailyReminderTest {

	@Test
	public void loginSetsThreeDailyReminders() {
		Dot dot = Game.login().get();
		TreeSet<Integer> hours = new TreeSet<Integer>();
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) dot.getSystemService(Context.ALARM_SERVICE))
				.getScheduledAlarms()) {
			// Alarms with any other interval, one-off ones included, are left out.
			if (a.interval == AlarmManager.INTERVAL_DAY) {
				Calendar at = Calendar.getInstance();
				at.setTimeInMillis(a.triggerAtTime);
				hours.add(at.get(Calendar.HOUR_OF_DAY));
			}
		}
		assertEquals("[12, 18, 21]", hours.toString());
	}
}

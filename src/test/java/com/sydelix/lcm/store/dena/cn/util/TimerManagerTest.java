/*
 * Drives DenaStoreCnTimerManager with a main-looper Handler that records each message it gets as a
 * string, then checks the order the timer posts them. The expected order is numbered tick messages
 * followed by a single closed message. The order must hold both when the countdown runs out and
 * when it is closed early.
 */
package com.sydelix.lcm.store.dena.cn.util;

import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import support.App;

/** The countdown's messages: numbered ticks (what 0, arg1 1..n), then one "closed" (what 1). */
@RunWith(RobolectricTestRunner.class)
public class TimerManagerTest {

	private final List<String> got = new ArrayList<>();
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// what 0 is a tick numbered by arg1; any other what is logged as closed.
			got.add(msg.what == 0 ? "tick" + msg.arg1 : "closed");
		}
	};

	@Test
	public void runsOut() {
		new DenaStoreCnTimerManager(handler, 0, 10, 3).startTimer();
		App.until(() -> got.contains("closed"));
		// Idles a further 100 ms so that any message posted after closed would still be in the
		// list when it is compared.
		App.idle(100);
		assertEquals(List.of("tick1", "tick2", "tick3", "closed"), got);
	}

	@Test
	public void closedEarlyOnce() {
		DenaStoreCnTimerManager timer = new DenaStoreCnTimerManager(handler, 0, 60000, 60);
		timer.startTimer();
		App.until(() -> got.contains("tick1"));
		timer.closeTimer();
		// A second closeTimer must post nothing more; the expected list holds closed once.
		timer.closeTimer();
		App.idle(100);
		assertEquals(List.of("tick1", "closed"), got);
	}
}

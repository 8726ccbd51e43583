package com.sydelix.lcm.sdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import support.App;

@RunWith(RobolectricTestRunner.class)
public class TmpProbeTest {
	private void one() {
		App.server();
		final String[] got = new String[1];
		com.sydelix.lcm.http.LCMStringRequest r = new com.sydelix.lcm.http.LCMStringRequest("https://product-ap-live.example/auth/init?bundleId=x.denacn",
				s -> got[0] = s, e -> got[0] = "err " + e);
		com.sydelix.lcm.http.VolleyManager.getInstance(RuntimeEnvironment.getApplication()).onRunHttp(r);
		try {
			App.until(() -> got[0] != null, 8000);
		} catch (AssertionError e) {
			for (Map.Entry<Thread, StackTraceElement[]> en : Thread.getAllStackTraces().entrySet()) {
				String n = en.getKey().getName();
				if (n.contains("Volley") || n.contains("Thread-")) {
					System.out.println("PROBE " + n + " " + en.getKey().getState() + " alive=" + en.getKey().isAlive());
					for (StackTraceElement st : en.getValue()) System.out.println("PROBE    " + st);
				}
			}
			throw e;
		}
		System.out.println("PROBE got " + got[0]);
	}
	@Test public void a() { one(); }
	@Test public void b() { one(); }
}

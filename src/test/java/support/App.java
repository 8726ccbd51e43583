package support;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.obtarel.msg.MessageMgr;
import com.obtarel.serverlist.ServerListMgr;
import com.ralnevan.android.sphybrid.ViewManager;
import com.sydelix.lcm.pushmessageprovider.PushMessageProvider;

import org.apache.http.impl.client.BasicCookieStore;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import jp.obtarel.dot.Dot;
import jp.obtarel.dot.DotBootController;
import jp.obtarel.dot.DotLoginSession;
import jp.obtarel.dot.PersistentCookie;
import jp.obtarel.dot.PlatformProxyUtil;
import jp.obtarel.platform.LcmPurchaseMgr;
import jp.obtarel.platform.PlatformProxy;
import server.StandInServer;

/** What the host (Android, the device, the servers) does for the tests: shared by every test. */
public final class App {

	private App() {
	}

	public static StandInServer server() {
		return StandInServer.start();
	}

	/**
	 * Runs the main looper while the app's threads work, until cond holds. Its clock keeps pace with
	 * real time, as a device's does, so the app's timers and its network answers keep their order.
	 */
	public static void until(BooleanSupplier cond) {
		until(cond, 15000);
	}

	public static void until(BooleanSupplier cond, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		long last = System.currentTimeMillis();
		while (true) {
			long now = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(10, now - last)));
			last = now;
			if (cond.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in " + timeoutMs + " ms");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Runs the main looper for about ms of real time. */
	public static void idle(long ms) {
		long end = System.currentTimeMillis() + ms;
		try {
			until(() -> System.currentTimeMillis() > end, ms + 5000);
		} catch (AssertionError ignored) {
		}
	}

	/** Sets a scenario switch of the stand-in server through its admin path (null clears it). */
	public static void admin(String key, String value) {
		server();
		try {
			HttpURLConnection c = (HttpURLConnection) new URL("https://product-ap-live.example/admin/" + key).openConnection();
			c.setRequestMethod(value == null ? "DELETE" : "POST");
			if (value != null) {
				c.setDoOutput(true);
				try (OutputStream out = c.getOutputStream()) {
					out.write(value.getBytes(StandardCharsets.UTF_8));
				}
			}
			c.getResponseCode();
			c.disconnect();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * The device's part: OpenGL ES 2.0, as Dot checks before it builds the engine's view; a signing
	 * certificate for the installed app, as every installed package has; the phone-state permission
	 * granted; the device on Wi-Fi.
	 */
	public static void device() {
		Application app = RuntimeEnvironment.getApplication();
		ConfigurationInfo info = new ConfigurationInfo();
		info.reqGlEsVersion = 0x20000;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(info);
		PackageInfo pi = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		if (pi.signatures == null) {
			pi.signatures = new Signature[] {new Signature("30820122300d06092a864886f70d0101")};
		}
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(wifi);
	}

	/**
	 * What a new process starts with: the app keeps its state in statics, which an earlier test of
	 * the same class left behind (no Dot, no game view, no platform, no login session, no request
	 * queues).
	 */
	public static void newProcess() {
		ReflectionHelpers.setStaticField(Dot.class, "gameViewController", null);
		ReflectionHelpers.setStaticField(DotBootController.class, "dotProcessID", 0);
		ReflectionHelpers.setStaticField(DotBootController.class, "dualBootProtectionFlag", false);
		ReflectionHelpers.setStaticField(PlatformProxy.class, "_init", false);
		ReflectionHelpers.setStaticField(PlatformProxyUtil.class, "mWebViewClient", null);
		ReflectionHelpers.setStaticField(PlatformProxyUtil.class, "mPlatformProxy", null);
		ReflectionHelpers.setStaticField(PlatformProxyUtil.class, "timeout", false);
		ReflectionHelpers.setStaticField(DotLoginSession.class, "hasLongLivedSession", false);
		ReflectionHelpers.setStaticField(DotLoginSession.class, "sessionCookieStore", new BasicCookieStore());
		ReflectionHelpers.setStaticField(DotLoginSession.class, "_tryLoginURL", null);
		ReflectionHelpers.setStaticField(PersistentCookie.class, "_init", false);
		ReflectionHelpers.setStaticField(ViewManager.class, "instance", null);
		ReflectionHelpers.setStaticField(ServerListMgr.class, "instance", null);
		ReflectionHelpers.setStaticField(MessageMgr.class, "self", null);
		ReflectionHelpers.setStaticField(LcmPurchaseMgr.class, "instance", null);
		((Map<?, ?>) ReflectionHelpers.getStaticField(PushMessageProvider.class, "insMap")).clear();
		ReflectionHelpers.setStaticField(com.sydelix.lcm.http.VolleyManager.class, "instance", null);
		ReflectionHelpers.setStaticField(com.sydelix.lcm.store.dena.cn.http.VolleyManager.class, "instance", null);
		ReflectionHelpers.setStaticField(com.sydelix.lcm.customerserviceprovider.net.VolleyManager.class, "instance", null);
		ReflectionHelpers.setStaticField(com.sydelix.lcm.socialprovider.cellphone.http.VolleyManager.class, "instance", null);
	}

	/** Starts the app the way the launcher icon does: the server, then Dot created, started, resumed. */
	public static ActivityController<Dot> startDot() {
		newProcess();
		server();
		device();
		return Robolectric.buildActivity(Dot.class).setup();
	}
}

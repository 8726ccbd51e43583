package com.sydelix.lcm.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sydelix.lcm.pushmessageprovider.PushMessageProvider;
import com.sydelix.lcm.store.dena.cn.auth.Login;
import com.sydelix.lcm.store.dena.cn.auth.ui.LoginMethodPickerDialog;
import com.sydelix.lcm.store.dena.cn.auth.ui.impl.OneClickButton;

import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import support.App;

/** An app's activity joined to the SDK, and the steps its user takes to log in. */
final class Sdk {

	private Sdk() {
	}

	/**
	 * The stand-in up and an activity of the app on screen; the device lets it read the phone state,
	 * holds the certificate the app is signed with and is on Wi-Fi.
	 */
	static Activity activity() {
		newProcess();
		App.server();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] {new Signature("3082017a30820123a003020102")};
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(wifi);
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** LCMSDK.init on a new activity, then the one-click login of the store's picker, up to onLoginComplete. */
	static Activity login(Events ev) {
		Activity a = activity();
		LCMSDK.init(a, ev);
		oneClick();
		App.until(() -> ev.token != null, 30000);
		return a;
	}

	/** Taps the picker's one-click button once the picker shows. */
	static void oneClick() {
		App.until(() -> pickerShown() && !Login.find(Login.dialog(LoginMethodPickerDialog.class).getWindow()
				.getDecorView(), OneClickButton.class).isEmpty(), 30000);
		Login.tap(OneClickButton.class);
	}

	/**
	 * Each test is a new process of the app: the request queues an earlier test made (their
	 * threads answer that test's main looper) and the push providers it made are dropped.
	 */
	static void newProcess() {
		((Map<?, ?>) ReflectionHelpers.getStaticField(PushMessageProvider.class, "insMap")).clear();
		ReflectionHelpers.setStaticField(com.sydelix.lcm.http.VolleyManager.class, "instance", null);
		ReflectionHelpers.setStaticField(com.sydelix.lcm.store.dena.cn.http.VolleyManager.class, "instance", null);
	}

	static boolean pickerShown() {
		return Login.dialog(LoginMethodPickerDialog.class) != null;
	}

	/** How many requests "METHOD path" the stand-in got so far. */
	static int count(String request) {
		int n = 0;
		for (String s : App.server().state.log) {
			if (s.equals(request)) {
				n++;
			}
		}
		return n;
	}
}

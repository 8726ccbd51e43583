package com.sydelix.lcm.sdk;

import android.app.Activity;

import com.sydelix.lcm.store.dena.cn.auth.Login;
import com.sydelix.lcm.store.dena.cn.auth.ui.LoginMethodPickerDialog;
import com.sydelix.lcm.store.dena.cn.auth.ui.impl.OneClickButton;

import org.robolectric.Robolectric;

import support.App;

/** An app's activity joined to the SDK, and the steps its user takes to log in. */
final class Sdk {

	private Sdk() {
	}

	/** The stand-in up and an activity of the app on screen, on the device App sets up. */
	static Activity activity() {
		App.newProcess();
		App.server();
		App.device();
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

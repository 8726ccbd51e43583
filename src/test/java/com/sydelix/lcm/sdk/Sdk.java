package com.sydelix.lcm.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.pm.Signature;
import android.view.View;
import android.view.ViewGroup;

import com.sydelix.lcm.store.dena.cn.auth.ui.LoginMethodPickerDialog;
import com.sydelix.lcm.store.dena.cn.auth.ui.impl.OneClickButton;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import support.App;

/** An app's activity joined to the SDK, and the steps its user takes to log in. */
final class Sdk {

	private Sdk() {
	}

	/**
	 * The stand-in up and an activity of the app on screen; the device lets it read the phone state
	 * and holds the certificate the app is signed with.
	 */
	static Activity activity() {
		org.robolectric.shadows.ShadowLog.stream = System.out; // DEBUG
		newProcess();
		App.server();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] {new Signature("3082017a30820123a003020102")};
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
		App.until(LoginMethodPickerDialog::isShown, 30000);
		Dialog picker = ShadowDialog.getLatestDialog();
		find(picker.getWindow().getDecorView(), OneClickButton.class).performClick();
	}

	/**
	 * Each test is a new process of the app: the request queues an earlier test made (their
	 * threads answer that test's main looper) are dropped.
	 */
	static void newProcess() {
		for (Class<?> c : new Class<?>[] {com.sydelix.lcm.http.VolleyManager.class,
				com.sydelix.lcm.store.dena.cn.http.VolleyManager.class}) {
			try {
				Field f = c.getDeclaredField("instance");
				f.setAccessible(true);
				f.set(null, null);
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		}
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

	static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v)) {
			return type.cast(v);
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				T t = find(g.getChildAt(i), type);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}
}

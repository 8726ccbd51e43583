package com.sydelix.lcm.store.dena.cn.auth;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;

import com.sydelix.lcm.sdk.user.User;
import com.sydelix.lcm.store.dena.cn.DenaStoreCnProvider;
import com.sydelix.lcm.store.dena.cn.auth.ui.LoginButton;
import com.sydelix.lcm.store.dena.cn.auth.ui.LoginMethodPickerDialog;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import jp.obtarel.dot.Dot;
import server.State;
import support.App;

/** The app started as a new user starts it, up to the login picker, and what the user then sees. */
public final class Login {

	private Login() {
	}

	/**
	 * Starts the game as installed on a device (allowed to read the phone state, on Wi-Fi)
	 * and waits for the login picker's buttons.
	 */
	public static Dot start() {
		Dot dot = launch();
		App.until(() -> dialog(LoginMethodPickerDialog.class) != null
				&& !find(dialog(LoginMethodPickerDialog.class).getWindow().getDecorView(), LoginButton.class).isEmpty(), 60000);
		return dot;
	}

	/** Starts the game as installed on a device (allowed to read the phone state, on Wi-Fi). */
	public static Dot launch() {
		return App.startDot().get();
	}

	/** The dialog of the given class on screen, the newest first. */
	public static <T extends Dialog> T dialog(Class<T> type) {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (type.isInstance(shown.get(i)) && shown.get(i).isShowing()) {
				return type.cast(shown.get(i));
			}
		}
		return null;
	}

	/** Taps the picker's button of the given class. */
	public static void tap(Class<? extends View> button) {
		find(dialog(LoginMethodPickerDialog.class).getWindow().getDecorView(), button).get(0).performClick();
	}

	/** Waits until the game's onLoginComplete has run; returns the LCM user it got. */
	public static User loggedIn(Dot dot) {
		App.until(() -> dot.getPlatformUser() != null && dot.getPlatformUser().getUser() != null, 30000);
		return dot.getPlatformUser().getUser();
	}

	/** The D-Store account the client is logged in with on the stand-in. */
	public static State.Account account() {
		return App.server().state.accountByToken(DenaStoreCnProvider.mAccessToken);
	}

	/** The stand-in's LCM user (lid) of the D-Store account. */
	public static long lid(State.Account a) {
		return App.server().state.lcmUsersOf("denacn", a.dUid).get(0).userId;
	}

	public static <T extends View> List<T> find(View v, Class<T> type) {
		List<T> out = new ArrayList<>();
		if (type.isInstance(v)) {
			out.add(type.cast(v));
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				out.addAll(find(((ViewGroup) v).getChildAt(i), type));
			}
		}
		return out;
	}
}

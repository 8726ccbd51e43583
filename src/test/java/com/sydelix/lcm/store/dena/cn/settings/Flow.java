package com.sydelix.lcm.store.dena.cn.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.sydelix.g10000003.denacn.R;
import com.sydelix.lcm.store.dena.cn.DenaStoreCnProvider;
import com.sydelix.lcm.store.dena.cn.auth.ui.LoginMethodPickerDialog;
import com.sydelix.lcm.store.dena.cn.auth.ui.impl.OneClickButton;
import com.sydelix.lcm.store.dena.cn.menubar.MenubarButton;
import com.sydelix.lcm.store.dena.cn.menubar.MenubarView;
import com.sydelix.lcm.store.dena.cn.menubar.button.CsMenubarButton;
import com.sydelix.lcm.store.dena.cn.settings.accountinfo.AccountInfoActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import jp.obtarel.dot.Dot;
import server.State;
import support.App;

/** The steps a user takes to reach the account page, and the host's part (results, views). */
final class Flow {

	private Flow() {
	}

	/**
	 * Starts the game and logs in with the picker's one-click button; the menubar then shows. The
	 * device's account starts as a new user's (the stand-in keeps accounts across tests).
	 */
	static Dot login() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		Dot dot = App.startDot().get();
		App.until(() -> LoginMethodPickerDialog.isShown() && !pickerButtons(OneClickButton.class).isEmpty(), 60000);
		pickerButtons(OneClickButton.class).get(0).performClick();
		App.until(() -> menubar(dot) != null, 30000);
		State.Account a = account();
		a.nickname = a.password = a.phone = a.email = null;
		return dot;
	}

	/** The login picker's buttons of that kind. */
	static <T extends View> List<T> pickerButtons(Class<T> type) {
		Dialog picker = ShadowDialog.getLatestDialog();
		return picker == null ? new ArrayList<T>() : find(picker.getWindow().getDecorView(), type);
	}

	/** The account the client is logged in with on the stand-in. */
	static State.Account account() {
		return App.server().state.accountByToken(DenaStoreCnProvider.mAccessToken);
	}

	/** Taps the menubar's account button; the page opens from its intent action and loads. */
	static AccountInfoActivity openPage(Dot dot) {
		menubar(dot).menubarIconOutter.performClick();
		accountButtons(dot).get(0).performClick();
		Intent intent = shadowOf(dot).getNextStartedActivity();
		ResolveInfo ri = dot.getPackageManager().resolveActivity(intent, 0);
		assertEquals(AccountInfoActivity.class.getName(), ri.activityInfo.name);
		AccountInfoActivity page = Robolectric.buildActivity(AccountInfoActivity.class, intent).setup().get();
		App.until(() -> grid(page) != null && grid(page).getAdapter() != null);
		return page;
	}

	/** The menubar on screen, or null. */
	static MenubarView menubar(Activity dot) {
		for (MenubarView v : find(dot.getWindow().getDecorView(), MenubarView.class)) {
			if (v.isShown()) {
				return v;
			}
		}
		return null;
	}

	/** The account buttons of the menubar on screen. */
	static List<MenubarButton> accountButtons(Activity dot) {
		List<MenubarButton> out = new ArrayList<>();
		for (MenubarButton b : find(dot.getWindow().getDecorView(), MenubarButton.class)) {
			if (!(b instanceof CsMenubarButton) && b.isShown()) {
				out.add(b);
			}
		}
		return out;
	}

	static GridView grid(Activity page) {
		return page.findViewById(R.id.account_fun_gridview);
	}

	/** Taps the grid cell whose label is the given text; returns the screen it opened (if expected). */
	static <T extends Activity> T tapCell(AccountInfoActivity page, String label, Class<T> expected) {
		GridView gv = grid(page);
		for (int i = 0; i < gv.getAdapter().getCount(); i++) {
			View cell = gv.getAdapter().getView(i, null, gv);
			if (label.equals(((TextView) cell.findViewById(R.id.btnName)).getText().toString())) {
				gv.performItemClick(cell, i, i);
				if (expected == null) {
					return null;
				}
				Intent next = shadowOf(page).peekNextStartedActivityForResult().intent;
				assertEquals(expected.getName(), next.getComponent().getClassName());
				return Robolectric.buildActivity(expected, next).setup().get();
			}
		}
		throw new AssertionError("no cell " + label);
	}

	/** Android's part when a screen finishes: its result goes back to the page. */
	static void finishInto(AccountInfoActivity page, Activity screen) {
		App.until(screen::isFinishing);
		Intent request = shadowOf(page).getNextStartedActivityForResult().intent;
		shadowOf(page).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void type(Activity a, int id, String s) {
		((TextView) a.findViewById(id)).setText(s);
	}

	/** The code the stand-in mailed to the address (what the user reads in the e-mail). */
	static String mailCode(String email) {
		App.until(() -> App.server().state.emailCodes.containsKey(email));
		return App.server().state.emailCodes.get(email);
	}

	/** The code the stand-in texted to the phone (what the user reads in the SMS). */
	static String smsCode(String phone) {
		App.until(() -> App.server().state.dStorePhoneCodes.containsKey(phone));
		return App.server().state.dStorePhoneCodes.get(phone);
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	static List<String> labels(AccountInfoActivity page) {
		List<String> out = new ArrayList<>();
		GridView gv = grid(page);
		for (int i = 0; i < gv.getAdapter().getCount(); i++) {
			out.add(((TextView) gv.getAdapter().getView(i, null, gv).findViewById(R.id.btnName)).getText().toString());
		}
		return out;
	}

	@SuppressWarnings("unchecked")
	static <T extends View> List<T> find(View v, Class<T> type) {
		List<T> out = new ArrayList<>();
		if (type.isInstance(v)) {
			out.add((T) v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				out.addAll(find(((ViewGroup) v).getChildAt(i), type));
			}
		}
		return out;
	}
}

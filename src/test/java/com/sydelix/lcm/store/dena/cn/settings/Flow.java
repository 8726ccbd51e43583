package com.sydelix.lcm.store.dena.cn.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.obtarel.serverlist.ServerListMgr;
import com.sydelix.g10000003.denacn.R;
import com.sydelix.lcm.store.dena.cn.auth.Login;
import com.sydelix.lcm.store.dena.cn.auth.ui.impl.OneClickButton;
import com.sydelix.lcm.store.dena.cn.menubar.MenubarButton;
import com.sydelix.lcm.store.dena.cn.menubar.MenubarView;
import com.sydelix.lcm.store.dena.cn.menubar.button.CsMenubarButton;
import com.sydelix.lcm.store.dena.cn.settings.accountinfo.AccountInfoActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import jp.obtarel.dot.Dot;
import server.State;
import support.App;

/** The steps a user takes to reach the account page, and the host's part (results, inbox). */
final class Flow {

	private Flow() {
	}

	/**
	 * A returning player starts the game and logs in with the picker's one-click button, up to the
	 * server list with a server chosen. The device's account starts as a new user's (the stand-in
	 * keeps accounts across tests).
	 */
	static Dot login() {
		RuntimeEnvironment.getApplication().getSharedPreferences("server_info", 0).edit()
				.putBoolean("isFirstInstall", true).commit();
		Dot dot = Login.start();
		Login.tap(OneClickButton.class);
		Login.loggedIn(dot);
		App.until(() -> ServerListMgr.shareServerListMgr().getCurrInfo() != null, 60000);
		State.Account a = Login.account();
		a.nickname = a.password = a.phone = a.email = null;
		return dot;
	}

	/** Opens the menubar and taps its account button; the page opens by its intent action. */
	static AccountInfoActivity openPage(Dot dot) {
		menubar(dot).menubarIconOuter.performClick();
		for (MenubarButton b : Login.find(menubar(dot), MenubarButton.class)) {
			if (!(b instanceof CsMenubarButton)) {
				b.performClick();
			}
		}
		Intent intent = shadowOf(dot).getNextStartedActivity();
		ResolveInfo ri = dot.getPackageManager().resolveActivity(intent, 0);
		assertEquals(AccountInfoActivity.class.getName(), ri.activityInfo.name);
		AccountInfoActivity page = Robolectric.buildActivity(AccountInfoActivity.class, intent).setup().get();
		App.until(() -> grid(page).getAdapter() != null);
		return page;
	}

	/** The menubar on screen, or null. */
	static MenubarView menubar(Activity dot) {
		for (MenubarView v : Login.find(dot.getWindow().getDecorView(), MenubarView.class)) {
			if (v.isShown()) {
				return v;
			}
		}
		return null;
	}

	static GridView grid(Activity page) {
		return page.findViewById(R.id.account_fun_gridview);
	}

	static List<String> labels(AccountInfoActivity page) {
		List<String> out = new ArrayList<>();
		GridView gv = grid(page);
		for (int i = 0; i < gv.getAdapter().getCount(); i++) {
			out.add(((TextView) gv.getAdapter().getView(i, null, gv).findViewById(R.id.btnName)).getText().toString());
		}
		return out;
	}

	/** Taps the grid cell with that label; returns the screen it opened (when one is expected). */
	static <T extends Activity> T tapCell(AccountInfoActivity page, String label, Class<T> expected) {
		GridView gv = grid(page);
		int i = labels(page).indexOf(label);
		gv.performItemClick(gv.getAdapter().getView(i, null, gv), i, i);
		if (expected == null) {
			return null;
		}
		Intent next = shadowOf(page).peekNextStartedActivityForResult().intent;
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(expected, next).setup().get();
	}

	/** Android's part when a screen finishes: its result goes back to the page. */
	static void finishInto(AccountInfoActivity page, Activity screen) {
		App.until(screen::isFinishing);
		Intent request = shadowOf(page).getNextStartedActivityForResult().intent;
		shadowOf(page).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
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

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void type(Activity a, int id, String s) {
		((TextView) a.findViewById(id)).setText(s);
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}
}

/*
 * Logs out from the account page's grid and checks that the game returns to login, with the picker
 * shown, the menubar gone and the stored SSO token cleared.
 */
package com.sydelix.lcm.store.dena.cn.settings;

import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.sydelix.lcm.store.dena.cn.auth.ui.LoginMethodPickerDialog;
import com.sydelix.lcm.store.dena.cn.settings.accountinfo.AccountInfoActivity;
import com.sydelix.lcm.store.dena.cn.util.DenaStoreCnPreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.obtarel.dot.Dot;
import support.App;

/** Logout from the account page returns the game to its login, which shows the picker. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

	@Test
	public void logoutShowsPickerAgain() {
		Dot dot = Flow.login();
		AccountInfoActivity page = Flow.openPage(dot);
		// Logout opens a confirm dialog, not a screen, so no activity is expected.
		Flow.tapCell(page, "注销", null);
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Both must hold: the page closes and the login picker is on screen again.
		App.until(() -> page.isFinishing() && LoginMethodPickerDialog.isShown());
		assertNull(Flow.menubar(dot));
		assertNull(DenaStoreCnPreferencesUtil.getInstance(dot).getCommonString("sso_token_dena_store_cn"));
	}
}

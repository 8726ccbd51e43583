/*
 * Sets a password from the account page, checks the server stores its MD5-Base64 form, then
 * modifies it. A wrong old password must be refused and keep the screen open. The test then logs
 * out and signs in through the account login dialog with the phone number and the new password. It
 * ends once the client holds the same account's token.
 */
package com.sydelix.lcm.store.dena.cn.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.sydelix.g10000003.denacn.R;
import com.sydelix.lcm.sdk.LCMSDK;
import com.sydelix.lcm.store.dena.cn.DenaStoreCnProvider;
import com.sydelix.lcm.store.dena.cn.auth.Login;
import com.sydelix.lcm.store.dena.cn.auth.account.AccountLoginDialog;
import com.sydelix.lcm.store.dena.cn.auth.ui.LoginMethodPickerDialog;
import com.sydelix.lcm.store.dena.cn.auth.ui.impl.AccountButton;
import com.sydelix.lcm.store.dena.cn.settings.accountinfo.AccountInfoActivity;
import com.sydelix.lcm.store.dena.cn.settings.setpassword.ModifyPasswordActivity;
import com.sydelix.lcm.store.dena.cn.settings.setpassword.SetPasswordActivity;
import com.sydelix.lcm.store.dena.cn.util.MD5;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.obtarel.dot.Dot;
import server.State;
import support.App;

/** Set the password, modify it (a wrong old password refused), then log in with it. */
@RunWith(RobolectricTestRunner.class)
public class PasswordTest {

	@Test
	public void setModifyThenLoginWithPassword() {
		Dot dot = Flow.login();
		State.Account acc = Login.account();
		// The phone is set beforehand so it can serve as the account name at the final login.
		acc.phone = "13700137000";
		AccountInfoActivity page = Flow.openPage(dot);
		SetPasswordActivity set = Flow.tapCell(page, "设置密码", SetPasswordActivity.class);
		Flow.type(set, R.id.id_settings_set_pwd_input_et, "abc123");
		Flow.type(set, R.id.id_settings_set_pwd_confirm_et, "abc123");
		set.findViewById(R.id.id_settings_set_pwd_confirm_btn).performClick();
		Flow.finishInto(page, set);
		// The server keeps the MD5-Base64 encoding, not the plain text.
		assertEquals(MD5.encode2Base64("abc123"), acc.password);
		// Once a password exists, the first cell switches from set to modify.
		assertEquals("修改密码", Flow.labels(page).get(0));

		ModifyPasswordActivity mod = Flow.tapCell(page, "修改密码", ModifyPasswordActivity.class);
		Flow.type(mod, R.id.id_settings_modify_pwd_old_et, "wrong123");
		Flow.type(mod, R.id.id_settings_modify_pwd_new_et, "xyz789");
		Flow.type(mod, R.id.id_settings_modify_pwd_confirm_et, "xyz789");
		mod.findViewById(R.id.id_settings_modify_pwd_confirm_btn).performClick();
		App.until(() -> "当前密码错误".equals(Flow.toast()));
		// The screen stays open after the refusal so the user can correct only the old password.
		assertFalse(mod.isFinishing());
		// Only the old field is retyped; the new and confirm fields still hold "xyz789".
		Flow.type(mod, R.id.id_settings_modify_pwd_old_et, "abc123");
		mod.findViewById(R.id.id_settings_modify_pwd_confirm_btn).performClick();
		Flow.finishInto(page, mod);
		assertEquals(Activity.RESULT_OK, shadowOf(mod).getResultCode());

		// the account login takes the password set here
		LCMSDK.logout();
		// Waits until the picker is back and has built its account button before tapping it.
		App.until(() -> Login.dialog(LoginMethodPickerDialog.class) != null && !Login.find(
				Login.dialog(LoginMethodPickerDialog.class).getWindow().getDecorView(), AccountButton.class).isEmpty());
		Login.tap(AccountButton.class);
		View login = Login.dialog(AccountLoginDialog.class).getWindow().getDecorView();
		((TextView) login.findViewById(R.id.account_login_dialog_account_edit_text)).setText("13700137000");
		((TextView) login.findViewById(R.id.account_login_dialog_password_edit_text)).setText("xyz789");
		login.findViewById(R.id.account_login_dialog_login_button).performClick();
		// Login is done when the menubar is back and the picker is gone.
		App.until(() -> Flow.menubar(dot) != null && !LoginMethodPickerDialog.isShown());
		// The client's token must be the one the server issued this same account.
		assertEquals(acc.token, DenaStoreCnProvider.mAccessToken);
	}
}

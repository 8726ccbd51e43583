/*
 * Registers a random 139-prefixed number with the password abc123 on the test server, then opens
 * the account dialog from the login picker. Three clicks follow in order. Empty fields give the
 * account-empty toast at once, and a wrong password gives the 403 credential toast once the server
 * answers. The right password logs in as the server's LCM user for that account.
 */
package com.sydelix.lcm.store.dena.cn.auth;

import static org.junit.Assert.assertEquals;

import android.widget.Button;
import android.widget.EditText;

import com.sydelix.g10000003.denacn.R;
import com.sydelix.lcm.store.dena.cn.auth.account.AccountLoginDialog;
import com.sydelix.lcm.store.dena.cn.auth.ui.impl.AccountButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Random;

import jp.obtarel.dot.Dot;
import support.App;

/** Account login from the picker: empty field and wrong password are refused, the right one logs in. */
@RunWith(RobolectricTestRunner.class)
public class AccountLoginTest {

	@Test
	public void accountLogin() {
		// Eight zero-padded digits after 139 make an 11-digit number, e.g. nextInt returning 42
		// gives 13900000042; a random number keeps runs from sharing an account.
		String phone = String.format("139%08d", new Random().nextInt(100_000_000));
		App.admin("dstore_password_" + phone, "abc123");
		Dot dot = Login.start();
		Login.tap(AccountButton.class);
		AccountLoginDialog d = Login.dialog(AccountLoginDialog.class);
		EditText account = d.findViewById(R.id.account_login_dialog_account_edit_text);
		EditText password = d.findViewById(R.id.account_login_dialog_password_edit_text);
		Button login = d.findViewById(R.id.account_login_dialog_login_button);

		login.performClick();
		// No wait here: the toast is expected right after the click.
		assertEquals(dot.getString(R.string.dena_store_cn_auth_account_account_empty), ShadowToast.getTextOfLatestToast());

		account.setText("+86" + phone);
		password.setText("abc124");
		login.performClick();
		String wrong = dot.getString(R.string.dena_store_cn_auth_account_err_msg_credential_failed_403);
		// This refusal is awaited because it only arrives with the server's reply.
		App.until(() -> wrong.equals(ShadowToast.getTextOfLatestToast()));

		password.setText("abc123");
		login.performClick();
		long lid = Login.loggedIn(dot).getUserId();
		assertEquals(Login.lid(App.server().state.accountByLogin(phone)), lid);
	}
}

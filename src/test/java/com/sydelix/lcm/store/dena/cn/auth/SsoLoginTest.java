/*
 * Saves a new server account's sso token under sso_token_dena_store_cn before launching. It then
 * checks that the game logs in as that account's LCM user and that the login picker never shows.
 */
package com.sydelix.lcm.store.dena.cn.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sydelix.lcm.store.dena.cn.auth.ui.LoginMethodPickerDialog;
import com.sydelix.lcm.store.dena.cn.util.DenaStoreCnPreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.obtarel.dot.Dot;
import server.State;
import support.App;

/** Started again with the sso token an earlier login saved, the app logs in without the picker. */
@RunWith(RobolectricTestRunner.class)
public class SsoLoginTest {

	@Test
	public void savedSsoTokenLogsIn() {
		State.Account earlier = App.server().state.newAccount();
		// The token is written before launch so it is already in preferences when the app starts.
		DenaStoreCnPreferencesUtil.getInstance(RuntimeEnvironment.getApplication())
				.setCommonString("sso_token_dena_store_cn", earlier.ssoToken);
		Dot dot = Login.launch();
		long lid = Login.loggedIn(dot).getUserId();
		assertEquals(Login.lid(earlier), lid);
		assertNull(Login.dialog(LoginMethodPickerDialog.class));
	}
}

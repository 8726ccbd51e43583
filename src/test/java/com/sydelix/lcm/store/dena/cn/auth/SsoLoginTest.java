package com.sydelix.lcm.store.dena.cn.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sydelix.lcm.store.dena.cn.auth.ui.LoginMethodPickerDialog;
import com.sydelix.lcm.store.dena.cn.auth.ui.impl.OneClickButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import jp.obtarel.dot.Dot;
import support.App;

/** J8: started again, the app logs in with the saved sso token, without the picker. */
@RunWith(RobolectricTestRunner.class)
public class SsoLoginTest {

	@Test
	public void savedSsoTokenLogsIn() {
		Dot first = Login.start();
		Login.tap(OneClickButton.class);
		long lid = Login.loggedIn(first).getUserId();
		first.finish();

		ActivityController<Dot> again = App.startDot();
		assertEquals(lid, Login.loggedIn(again.get()).getUserId());
		assertNull(Login.dialog(LoginMethodPickerDialog.class));
	}
}

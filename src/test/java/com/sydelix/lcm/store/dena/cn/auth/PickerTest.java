/*
 * Sets the server's login list to mobile, wechat, oneClick, account and checks that the picker
 * shows the matching LoginButton classes in that order. The WeChat button is left out because no
 * WeChat package is installed on the test device. The After hook clears the list so later tests
 * get the server's default.
 */
package com.sydelix.lcm.store.dena.cn.auth;

import static org.junit.Assert.assertEquals;

import com.sydelix.lcm.store.dena.cn.auth.ui.LoginButton;
import com.sydelix.lcm.store.dena.cn.auth.ui.LoginMethodPickerDialog;
import com.sydelix.lcm.store.dena.cn.auth.ui.impl.AccountButton;
import com.sydelix.lcm.store.dena.cn.auth.ui.impl.MobileButton;
import com.sydelix.lcm.store.dena.cn.auth.ui.impl.OneClickButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import support.App;

/** At the start the picker shows the buttons /cn/init lists, by priority; WeChat only where installed. */
@RunWith(RobolectricTestRunner.class)
public class PickerTest {

	@After
	public void reset() {
		App.admin("dstore_login_list", null);
	}

	@Test
	public void pickerShowsListedButtons() {
		App.admin("dstore_login_list", "mobile,wechat,oneClick,account");
		Login.start();
		List<Class<?>> shown = new ArrayList<>();
		for (LoginButton b : Login.find(Login.dialog(LoginMethodPickerDialog.class).getWindow().getDecorView(), LoginButton.class)) {
			shown.add(b.getClass());
		}
		// Order matters: Login.find walks the view tree depth first, so this list follows the
		// buttons' order in the layout.
		assertEquals(List.of(MobileButton.class, OneClickButton.class, AccountButton.class), shown);
	}
}

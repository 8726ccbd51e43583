package com.sydelix.lcm.store.dena.cn.auth;

import static org.junit.Assert.assertEquals;

import com.sydelix.lcm.store.dena.cn.auth.ui.impl.OneClickButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.obtarel.dot.Dot;

/** One-click login gets the device an account, and the game's onLoginComplete its LCM user. */
@RunWith(RobolectricTestRunner.class)
public class OneClickLoginTest {

	@Test
	public void oneClickLogsIn() {
		Dot dot = Login.start();
		Login.tap(OneClickButton.class);
		long lid = Login.loggedIn(dot).getUserId();
		assertEquals(Login.lid(Login.account()), lid);
	}
}

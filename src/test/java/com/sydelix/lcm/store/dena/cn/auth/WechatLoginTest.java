package com.sydelix.lcm.store.dena.cn.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.sydelix.g10000003.denacn.wxapi.WXEntryActivity;
import com.sydelix.lcm.store.dena.cn.auth.ui.impl.WechatButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.obtarel.dot.Dot;
import server.State;

/** J7: WeChat login: WeChat (the stand-in, on a device that has it) answers into WXEntryActivity. */
@RunWith(RobolectricTestRunner.class)
public class WechatLoginTest {

	@Test
	public void wechatLogin() {
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo wechat = new PackageInfo();
		wechat.packageName = "com.tencent.mm";
		shadowOf(app.getPackageManager()).installPackage(wechat);
		Dot dot = Login.start();
		Login.tap(WechatButton.class);
		Intent answer = shadowOf(app).getNextStartedActivity();
		assertEquals(WXEntryActivity.class.getName(), answer.getComponent().getClassName());
		Robolectric.buildActivity(WXEntryActivity.class, answer).setup();
		long lid = Login.loggedIn(dot).getUserId();
		State.Account a = Login.account();
		assertEquals(Login.lid(a), lid);
		assertNotNull(a.wechatCode);
	}
}

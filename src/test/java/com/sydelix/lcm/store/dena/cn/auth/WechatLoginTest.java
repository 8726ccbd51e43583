/*
 * Installs a package named com.tencent.mm so the picker offers WeChat, taps that button, and
 * treats the next started activity as WeChat's answer. Building WXEntryActivity from that intent
 * delivers the result. The login must then finish as the account's LCM user, with a WeChat code
 * stored on the account and the entry activity finishing. Finally the opened menubar must show
 * exactly two visible labels.
 */
package com.sydelix.lcm.store.dena.cn.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import com.sydelix.g10000003.denacn.wxapi.WXEntryActivity;
import com.sydelix.lcm.store.dena.cn.auth.ui.impl.WechatButton;
import com.sydelix.lcm.store.dena.cn.menubar.MenubarView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import jp.obtarel.dot.Dot;
import server.State;

/**
 * WeChat login: WeChat (the stand-in, on a device that has it) answers into WXEntryActivity,
 * which closes; the game then has its menubar.
 */
@RunWith(RobolectricTestRunner.class)
public class WechatLoginTest {

	@Test
	public void wechatLogin() {
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo wechat = new PackageInfo();
		wechat.packageName = "com.tencent.mm";
		// Robolectric's package manager only knows packages installed this way; without this the
		// WeChat button is not offered.
		shadowOf(app.getPackageManager()).installPackage(wechat);
		Dot dot = Login.start();
		Login.tap(WechatButton.class);
		// The next started intent must name WXEntryActivity, or the assertion below fails before
		// any login happens.
		Intent answer = shadowOf(app).getNextStartedActivity();
		assertEquals(WXEntryActivity.class.getName(), answer.getComponent().getClassName());
		WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get();
		long lid = Login.loggedIn(dot).getUserId();
		State.Account a = Login.account();
		assertEquals(Login.lid(a), lid);
		assertNotNull(a.wechatCode);
		assertTrue(entry.isFinishing());
		MenubarView bar = Login.find(dot.getWindow().getDecorView(), MenubarView.class).get(0);
		bar.menubarIconOuter.performClick();
		List<String> shown = new ArrayList<>();
		for (TextView t : Login.find(bar, TextView.class)) {
			// isShown filters out labels hidden inside the menubar, so only the visible items are
			// compared.
			if (t.isShown()) {
				shown.add(t.getText().toString());
			}
		}
		assertEquals(List.of("账号", "客服"), shown);
	}
}

/*
 * Checks the menubar in two ways. After a one-click login it finds the game window's MenubarView,
 * opens it with the outer icon, and expects the customer-service button to start CsActivity. It
 * also builds a bare MenubarButton with a native entry whose action nothing handles, and with
 * activity checking on, expects no activity to be recorded as started.
 */
package com.sydelix.lcm.store.dena.cn.menubar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.sydelix.lcm.customerserviceprovider.views.CsActivity;
import com.sydelix.lcm.store.dena.cn.auth.Login;
import com.sydelix.lcm.store.dena.cn.auth.ui.impl.OneClickButton;
import com.sydelix.lcm.store.dena.cn.menubar.button.CsMenubarButton;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.obtarel.dot.Dot;

/** After login the menubar shows; its customer-service button opens the chat screen. */
@RunWith(RobolectricTestRunner.class)
public class MenubarTest {

	@Test
	public void menubarOpensChat() {
		Dot dot = Login.start();
		Login.tap(OneClickButton.class);
		Login.loggedIn(dot);
		MenubarView bar = Login.find(dot.getWindow().getDecorView(), MenubarView.class).get(0);
		assertTrue(bar.isShown());
		// The customer-service button is only expected to be shown after the outer icon is
		// clicked.
		bar.menubarIconOuter.performClick();
		CsMenubarButton cs = Login.find(bar, CsMenubarButton.class).get(0);
		assertTrue(cs.isShown());
		cs.performClick();
		assertEquals(CsActivity.class.getName(), shadowOf(dot).getNextStartedActivity().getComponent().getClassName());
	}

	/** A native button whose action nothing on the device handles (Android then throws; the host's part). */
	@Test
	public void nativeButtonWithoutAHandler() throws Exception {
		Activity a = Robolectric.setupActivity(Activity.class);
		// With checkActivities on, Robolectric's startActivity fails for an intent no activity
		// resolves, as it would on a device.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		MenubarButton b = new MenubarButton(a);
		// The type native entry carries an action name in content that nothing on the device
		// handles.
		b.setMenubarObj(new JSONObject().put("type", "native").put("content", "com.sydelix.no_such_action"));
		b.performClick();
		assertNull(shadowOf(a).getNextStartedActivity());
	}
}

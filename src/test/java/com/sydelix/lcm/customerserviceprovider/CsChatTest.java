package com.sydelix.lcm.customerserviceprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sydelix.g10000003.denacn.R;
import com.sydelix.lcm.customerserviceprovider.net.VolleyManager;
import com.sydelix.lcm.customerserviceprovider.views.CsActivity;
import com.sydelix.lcm.sdk.user.User;
import com.sydelix.lcm.store.dena.cn.auth.Login;
import com.sydelix.lcm.store.dena.cn.auth.ui.impl.OneClickButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.obtarel.dot.Dot;
import server.State;
import support.App;

/** The customer-service chat, opened from the game page after a one-click login. */
@RunWith(RobolectricTestRunner.class)
public class CsChatTest {

	@Test
	public void chatWithAgent() throws Exception {
		Dot dot = Login.start();
		Login.tap(OneClickButton.class);
		User user = Login.loggedIn(dot);
		State st = App.server().state;
		// an earlier conversation of 12 messages, one a minute
		List<State.CsMessage> chat = new ArrayList<State.CsMessage>();
		long t0 = System.currentTimeMillis() / 1000 - 3600;
		for (int i = 0; i < 12; i++) {
			State.CsMessage m = new State.CsMessage();
			m.id = (int) st.nextId();
			m.adminId = i % 2 == 0 ? 0 : 9001;
			m.content = "旧消息" + i;
			m.timeStamp = t0 + i * 60;
			chat.add(m);
		}
		st.csChats.put(user.getUserId(), chat);

		// the page's openMaillURL command
		dot.openMailURL("");
		ActivityController<CsActivity> screen = Robolectric.buildActivity(CsActivity.class, shadowOf(dot).getNextStartedActivity()).setup();
		CsActivity cs = screen.get();
		ListView lv = cs.findViewById(R.id.chatListview);
		App.until(() -> rows(lv).contains("旧消息11"));
		assertEquals("旧消息2", rows(lv).get(0));

		// pulling down loads the older page above
		SwipeRefreshLayout swipe = cs.findViewById(R.id.swipe_refresh);
		Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
		f.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) f.get(swipe)).onRefresh();
		App.until(() -> rows(lv).size() == 12);
		assertEquals("旧消息0", rows(lv).get(0));

		// a blank message is refused, nothing is sent
		EditText content = cs.findViewById(R.id.content);
		content.setText(" \n ");
		cs.findViewById(R.id.send).performClick();
		assertEquals(cs.getString(R.string.cs_msg_error_empty_content), ShadowToast.getTextOfLatestToast());
		assertFalse(st.log.contains("POST /cs/ask"));

		content.setText("我的账号无法登录");
		cs.findViewById(R.id.send).performClick();
		App.until(() -> chat.size() == 13);
		App.until(() -> rows(lv).contains("我的账号无法登录"));
		assertEquals(0, chat.get(12).adminId);

		// the agent answers; the 5 s poll brings it
		App.admin("cs_reply", "您好，请稍等，我们马上为您处理");
		App.until(() -> rows(lv).contains("您好，请稍等，我们马上为您处理"), 20000);
		assertTrue(rows(lv).indexOf("您好，请稍等，我们马上为您处理") > rows(lv).indexOf("我的账号无法登录"));

		// two polls go out before either answer is handled (slow network): the new reply shows once
		App.admin("cs_reply", "还有其他问题吗");
		Thread.sleep(11000);
		App.until(() -> rows(lv).contains("还有其他问题吗"));
		App.idle(1000);
		assertEquals(1, Collections.frequency(rows(lv), "还有其他问题吗"));
		screen.pause();

		// the request queue outlives the screen and holds no Activity
		Field ctx = VolleyManager.class.getDeclaredField("mContext");
		ctx.setAccessible(true);
		assertFalse(ctx.get(VolleyManager.getInstance(cs)) instanceof Activity);
	}

	/** The message texts of the list, in order (time markers left out). */
	private static List<String> rows(ListView lv) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View row = lv.getAdapter().getView(i, null, lv);
			if (row.findViewById(R.id.mainContent).getVisibility() == View.VISIBLE) {
				out.add(((TextView) row.findViewById(R.id.msg_textview)).getText().toString());
			}
		}
		return out;
	}
}

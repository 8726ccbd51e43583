/*
 * Checks SMS login with a random 137-prefixed number. Tapping obtain makes the test server send a
 * code, which SmsContent must pick up as its verify code. A different code is refused with the
 * wrong-code toast, and the sent code logs in as the server's LCM user for that number.
 * SmsContent's code is static, so it is cleared first; otherwise a value left by an earlier test
 * could end the wait too soon.
 */
package com.sydelix.lcm.store.dena.cn.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.EditText;
import android.widget.TextView;

import com.sydelix.g10000003.denacn.R;
import com.sydelix.lcm.store.dena.cn.auth.mobile.MobileLoginDialog;
import com.sydelix.lcm.store.dena.cn.auth.mobile.SmsContent;
import com.sydelix.lcm.store.dena.cn.auth.ui.impl.MobileButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Random;

import jp.obtarel.dot.Dot;
import support.App;

/** Mobile login: the SMS code is sent; a wrong code is refused, the right one logs in. */
@RunWith(RobolectricTestRunner.class)
public class MobileLoginTest {

	@Test
	public void smsLogin() {
		String phone = String.format("137%08d", new Random().nextInt(100_000_000));
		SmsContent.setVerifyCode(null);
		Dot dot = Login.start();
		Login.tap(MobileButton.class);
		MobileLoginDialog d = Login.dialog(MobileLoginDialog.class);
		((EditText) d.findViewById(R.id.dena_store_cn_auth_mobile_id_mobile_et)).setText(phone);
		d.findViewById(R.id.dena_store_cn_auth_mobile_id_verification_obtain_tv).performClick();
		App.until(() -> SmsContent.getVerifyCode() != null);
		// The code the server stored for the number must equal the one SmsContent read.
		String sent = App.server().state.dStorePhoneCodes.get(phone);
		assertEquals(sent, SmsContent.getVerifyCode());

		EditText code = d.findViewById(R.id.dena_store_cn_auth_mobile_id_verification_et);
		TextView login = d.findViewById(R.id.dena_store_cn_auth_mobile_id_login_tv);
		// Chooses a code that is sure to differ: 654321 if the real code is 123456, otherwise
		// 123456.
		code.setText(sent.equals("123456") ? "654321" : "123456");
		login.performClick();
		// The toast is expected right after the click, with no wait.
		assertEquals(dot.getString(R.string.dena_store_cn_auth_mobile_error_wrong_verification_code), ShadowToast.getTextOfLatestToast());

		code.setText(sent);
		login.performClick();
		long lid = Login.loggedIn(dot).getUserId();
		assertEquals(Login.lid(App.server().state.accountByLogin(phone)), lid);
		// After a successful login the server no longer holds a code for the number, so the same
		// code cannot be used again.
		assertNull(App.server().state.dStorePhoneCodes.get(phone));
	}
}

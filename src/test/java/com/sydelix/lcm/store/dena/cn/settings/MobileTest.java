/*
 * Binds a phone from the account page, first with a wrong code that must be refused and keep the
 * screen open, then with the right one. It then modifies the number. Codes come from the server's
 * SMS store. The password set up front lets the page reach the high safety level once the phone is
 * bound.
 */
package com.sydelix.lcm.store.dena.cn.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.sydelix.g10000003.denacn.R;
import com.sydelix.lcm.store.dena.cn.auth.Login;
import com.sydelix.lcm.store.dena.cn.settings.accountinfo.AccountInfoActivity;
import com.sydelix.lcm.store.dena.cn.settings.bindmobile.BindMobileActivity;
import com.sydelix.lcm.store.dena.cn.settings.bindmobile.ModifyMobileActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.obtarel.dot.Dot;
import support.App;

/** Bind a mobile (a wrong code refused), then modify it. */
@RunWith(RobolectricTestRunner.class)
public class MobileTest {

	@Test
	public void bindThenModifyMobile() {
		Dot dot = Flow.login();
		Login.account().password = "x";
		AccountInfoActivity page = Flow.openPage(dot);
		BindMobileActivity bind = Flow.tapCell(page, "绑定手机", BindMobileActivity.class);
		Flow.type(bind, R.id.id_settings_bind_mobile_phone_number_et, "13800138000");
		bind.findViewById(R.id.id_settings_bind_mobile_send_ll).performClick();
		String code = Flow.smsCode("13800138000");
		// Picks a code sure to differ from the real one: "111111" if the real code is "000000",
		// otherwise "000000".
		Flow.type(bind, R.id.id_settings_bind_mobile_verify_code_et, code.equals("000000") ? "111111" : "000000");
		bind.findViewById(R.id.id_settings_bind_mobile_confirm_btn).performClick();
		App.until(() -> "验证码错误".equals(Flow.toast()));
		// After the refusal the screen stays open, so the same screen can retry.
		assertFalse(bind.isFinishing());
		// Retrying with the real code on the same screen needs no new SMS.
		Flow.type(bind, R.id.id_settings_bind_mobile_verify_code_et, code);
		bind.findViewById(R.id.id_settings_bind_mobile_confirm_btn).performClick();
		Flow.finishInto(page, bind);
		// The second cell now shows the bound number.
		assertEquals("13800138000", Flow.labels(page).get(1));
		// Password plus phone gives high, as in AccountInfoTest.
		assertEquals("安全等级:高", Flow.text(page, R.id.account_info_safety_level_txt));

		ModifyMobileActivity mod = Flow.tapCell(page, "13800138000", ModifyMobileActivity.class);
		assertEquals("13800138000", Flow.text(mod, R.id.id_settings_modify_mobile_old_tv));
		Flow.type(mod, R.id.id_settings_modify_mobile_new_et, "13900139000");
		mod.findViewById(R.id.id_settings_modify_mobile_send_ll).performClick();
		// smsCode waits for the new number's code, so the send click must come first.
		Flow.type(mod, R.id.id_settings_modify_mobile_verify_code_et, Flow.smsCode("13900139000"));
		mod.findViewById(R.id.id_settings_modify_mobile_confirm_btn).performClick();
		Flow.finishInto(page, mod);
		assertEquals("13900139000", Login.account().phone);
		// The grid must relabel too, not only the server account.
		assertEquals("13900139000", Flow.labels(page).get(1));
	}
}

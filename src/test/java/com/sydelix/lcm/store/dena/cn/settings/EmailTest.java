/*
 * Binds an e-mail from the account page's grid, then modifies it, reading each verification code
 * from the server's store as the user would from the inbox. Flow.finishInto hands each screen's
 * result back to the page so the grid relabels before the next step.
 */
package com.sydelix.lcm.store.dena.cn.settings;

import static org.junit.Assert.assertEquals;

import com.sydelix.g10000003.denacn.R;
import com.sydelix.lcm.store.dena.cn.auth.Login;
import com.sydelix.lcm.store.dena.cn.settings.accountinfo.AccountInfoActivity;
import com.sydelix.lcm.store.dena.cn.settings.bindemail.BindEmailActivity;
import com.sydelix.lcm.store.dena.cn.settings.bindemail.ModifyEmailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.obtarel.dot.Dot;
import support.App;

/** Bind an e-mail, then modify it. */
@RunWith(RobolectricTestRunner.class)
public class EmailTest {

	@Test
	public void bindThenModifyEmail() {
		Dot dot = Flow.login();
		Login.account().password = "x";
		AccountInfoActivity page = Flow.openPage(dot);
		BindEmailActivity bind = Flow.tapCell(page, "绑定邮箱", BindEmailActivity.class);
		Flow.type(bind, R.id.id_settings_bind_email_email_et, "player@example.cn");
		bind.findViewById(R.id.id_settings_bind_email_send_ll).performClick();
		// mailCode waits until the server has stored a code for this address, so the send click
		// must come first.
		Flow.type(bind, R.id.id_settings_bind_email_verify_code_et, Flow.mailCode("player@example.cn"));
		bind.findViewById(R.id.id_settings_bind_email_confirm_btn).performClick();
		Flow.finishInto(page, bind);
		// The third cell now shows the bound address, which is also the label used to tap it
		// below.
		assertEquals("player@example.cn", Flow.labels(page).get(2));

		ModifyEmailActivity mod = Flow.tapCell(page, "player@example.cn", ModifyEmailActivity.class);
		assertEquals("player@example.cn", Flow.text(mod, R.id.id_settings_modify_email_old_tv));
		Flow.type(mod, R.id.id_settings_modify_email_new_et, "new@example.cn");
		mod.findViewById(R.id.id_settings_modify_email_send_ll).performClick();
		Flow.type(mod, R.id.id_settings_modify_email_verify_code_et, Flow.mailCode("new@example.cn"));
		mod.findViewById(R.id.id_settings_modify_email_confirm_btn).performClick();
		Flow.finishInto(page, mod);
		// The server account must hold the new address once the modify screen finishes.
		assertEquals("new@example.cn", Login.account().email);
	}
}

/*
 * Checks the account page reached from the menubar. It shows the nickname, uid, safety level and
 * function grid, edits the nickname under its empty, sensitive-word and length rules, and lists
 * buttons defined by the server. Each test logs in through Flow.login, which clears nickname,
 * password, phone and e-mail on the server account. Fields set on that account before
 * Flow.openPage decide what the page loads.
 */
package com.sydelix.lcm.store.dena.cn.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageView;

import com.sydelix.g10000003.denacn.R;
import com.sydelix.lcm.store.dena.cn.auth.Login;
import com.sydelix.lcm.store.dena.cn.settings.accountinfo.AccountInfoActivity;
import com.sydelix.lcm.store.dena.cn.settings.bindemail.ModifyEmailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import jp.obtarel.dot.Dot;
import server.State;
import support.App;

/** The account page reached from the menubar, its nickname and safety level. */
@RunWith(RobolectricTestRunner.class)
public class AccountInfoTest {

	@Test
	public void pageShowsNicknameUidAndSafetyLevel() {
		Dot dot = Flow.login();
		State.Account acc = Login.account();
		// Set on the server account before the page opens, so the page must load it from there.
		acc.nickname = "小明";
		AccountInfoActivity page = Flow.openPage(dot);
		assertEquals("小明", Flow.text(page, R.id.account_info_nickname));
		assertEquals(acc.dUid, Flow.text(page, R.id.account_info_uid));
		// Flow.login left no password, phone or e-mail, so the level reads low ("低").
		assertEquals("安全等级:低", Flow.text(page, R.id.account_info_safety_level_txt));
		// With none bound, each cell offers to set or bind, plus logout.
		assertEquals(Arrays.asList("设置密码", "绑定手机", "绑定邮箱", "注销"), Flow.labels(page));
	}

	@Test
	public void emptyNicknameRefusedNewOneSaved() {
		AccountInfoActivity page = Flow.openPage(Flow.login());
		EditText et = page.findViewById(R.id.account_info_nickname);
		et.performClick();
		et.setText("");
		// Enter commits the edit; an empty name is refused with the "cannot be empty" toast.
		et.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals("昵称不能为空", Flow.toast());
		et.setText("新名字");
		et.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		// The field stops being focusable once a name is accepted, which marks the save as done.
		App.until(() -> !et.isFocusable());
		assertEquals("新名字", Login.account().nickname);
	}

	@Test
	public void sensitiveNicknameRefusedAndKeptEditable() {
		AccountInfoActivity page = Flow.openPage(Flow.login());
		EditText et = page.findViewById(R.id.account_info_nickname);
		et.performClick();
		et.setText("admin01");
		// Tapping outside the field commits as well, so a sensitive word is checked this way too.
		page.findViewById(R.id.account_info_rootview).performClick();
		App.until(() -> "昵称含有敏感词，请重新输入".equals(Flow.toast()));
		assertTrue(et.isFocusable());
		// The refused name never reached the server; it is still null as Flow.login left it.
		assertEquals(null, Login.account().nickname);
	}

	/** 20 characters at most, a Chinese character counting two; text replaced counts no more. */
	@Test
	public void nicknameLengthRule() {
		AccountInfoActivity page = Flow.openPage(Flow.login());
		EditText et = page.findViewById(R.id.account_info_nickname);
		et.setText("");
		et.getText().append("一二三四五六七八九");
		et.getText().append("ab");
		// Nine Chinese characters count 18 and "ab" counts 2, reaching the limit of 20.
		assertEquals("一二三四五六七八九ab", et.getText().toString());
		et.getText().append("十");
		// One more Chinese character would make 22, so the append is dropped whole.
		assertEquals("一二三四五六七八九ab", et.getText().toString());
		assertEquals("昵称不能超过20个字符（一个汉字算两个字符）", Flow.toast());
		// Swapping "ab" at 9..11 for "cd" keeps the total at 20, since the replaced characters no
		// longer count.
		et.getText().replace(9, 11, "cd");
		assertEquals("一二三四五六七八九cd", et.getText().toString());
	}

	/** levelType picks the text, colour and image level; level bit 0 (password) the grid's labels. */
	@Test
	public void safetyLevelFromLevelAndLevelType() {
		Dot dot = Flow.login();
		State.Account acc = Login.account();
		acc.password = "x";
		acc.phone = "13800138000";
		AccountInfoActivity page = Flow.openPage(dot);
		CharSequence lv = ((android.widget.TextView) page.findViewById(R.id.account_info_safety_level_txt)).getText();
		// Password plus phone raises the level to high ("高").
		assertEquals("安全等级:高", lv.toString());
		ForegroundColorSpan span = ((Spanned) lv).getSpans(0, lv.length(), ForegroundColorSpan.class)[0];
		// Only the part after the colon is coloured.
		assertEquals(lv.toString().indexOf(':') + 1, ((Spanned) lv).getSpanStart(span));
		assertEquals(page.getColor(R.color.settings_account_info_safety_level_txt_color_2), span.getForegroundColor());
		assertEquals(3, ((ImageView) page.findViewById(R.id.account_info_safety_level_image)).getDrawable().getLevel());
		// With a password the first cell changes to modify, and the bound phone shows its number
		// instead of the bind label.
		assertEquals(Arrays.asList("修改密码", "13800138000", "绑定邮箱", "注销"), Flow.labels(page));
	}

	/** Buttons the server lists are dispatched by their id; hidden ones get no cell. */
	@Test
	public void serverDefinedButtons() {
		// The "b" entry has isShow 0, so only the e-mail button should become a cell.
		App.admin("dstore_button_list", "{\"a\":{\"id\":\"email\",\"isShow\":1,\"buttonName\":\"邮箱\","
				+ "\"icon\":\"dena_store_cn_settings_account_email\"},\"b\":{\"id\":\"logout\",\"isShow\":0}}");
		try {
			Dot dot = Flow.login();
			State.Account acc = Login.account();
			acc.password = "x";
			acc.email = "a@b.cn";
			AccountInfoActivity page = Flow.openPage(dot);
			assertEquals(Arrays.asList("邮箱"), Flow.labels(page));
			// The cell is dispatched by its id "email"; with an e-mail already set, that opens the
			// modify screen.
			ModifyEmailActivity screen = Flow.tapCell(page, "邮箱", ModifyEmailActivity.class);
			assertEquals("a@b.cn", Flow.text(screen, R.id.id_settings_modify_email_old_tv));
			assertFalse(screen.isFinishing());
		} finally {
			// Clearing the setting in finally keeps the default grid for later tests, even if an
			// assertion above fails.
			App.admin("dstore_button_list", null);
		}
	}
}

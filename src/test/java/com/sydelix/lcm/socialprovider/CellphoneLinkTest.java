/*
 * Runs the phone social-link flow end to end and checks the number format rule. The link test logs
 * in with one click and confirms the link info holds an unlinked cellphone entry. It then opens
 * MobileLinkDialog through PlatformProxyUtil.linkGoogle and has the server send an SMS code. A
 * code with a changed first digit must give a 403 toast, the real code must link, and unlinking
 * must clear it. Each step waits on the server's State (phoneCodes, socialLinks) instead of fixed
 * delays, and phoneAccount asks getLinkInfo afresh after every change.
 */
package com.sydelix.lcm.socialprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.sydelix.g10000003.denacn.R;
import com.sydelix.lcm.LCMApplication;
import com.sydelix.lcm.sdk.social.SocialInfo;
import com.sydelix.lcm.sdk.user.User;
import com.sydelix.lcm.socialprovider.cellphone.MobileUtil;
import com.sydelix.lcm.socialprovider.cellphone.cellphone.MobileLinkDialog;
import com.sydelix.lcm.store.dena.cn.auth.Login;
import com.sydelix.lcm.store.dena.cn.auth.ui.impl.OneClickButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import jp.obtarel.dot.Dot;
import jp.obtarel.dot.PlatformProxyUtil;
import jp.obtarel.platform.LcmPurchaseMgr;
import server.State;
import support.App;

/** The player links a phone number through the phone provider's dialog, then unlinks it. */
@RunWith(RobolectricTestRunner.class)
public class CellphoneLinkTest {

	private static final String PHONE = "13800138000";

	@Test
	public void linkAndUnlinkPhone() {
		Dot dot = Login.start();
		Login.tap(OneClickButton.class);
		User user = Login.loggedIn(dot);
		State st = App.server().state;
		// the game fetched the link info at login: the phone entry, not linked yet
		App.until(() -> LcmPurchaseMgr.getInstance().getmLinkInfo() != null);
		// Index 0 must be the cellphone entry; the unlink below uses the same index.
		assertEquals("cellphone", LcmPurchaseMgr.getInstance().getmLinkInfo().get(0).getSocialType());
		assertEquals("", phoneAccount(user, dot));

		// a wrong code is refused by the stand-in
		PlatformProxyUtil.linkGoogle();
		// linkDialog polls until the dialog is showing before any field is touched.
		MobileLinkDialog d = linkDialog();
		assertTrue(((LCMApplication) dot.getApplication()).getAllSocialProviders().containsKey("cellphone"));
		((EditText) d.findViewById(R.id.social_provider_cellphone_id_mobile_et)).setText(PHONE);
		d.findViewById(R.id.social_provider_cellphone_id_verification_obtain_tv).performClick();
		// The server records each code it sends, keyed by phone number; waiting here makes sure
		// the request reached it before the code is read.
		App.until(() -> st.phoneCodes.containsKey(PHONE));
		String code = st.phoneCodes.get(PHONE);
		// Only the first digit is swapped: a leading 9 becomes 0 and any other digit becomes 9, so
		// the code always differs, e.g. 123456 becomes 923456 and 987654 becomes 087654.
		enterCodeAndLink(d, (code.charAt(0) == '9' ? "0" : "9") + code.substring(1));
		// String.valueOf keeps a missing toast from throwing while the wait polls.
		App.until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("errorCode: 403"));

		// the code the SMS brought links the phone
		PlatformProxyUtil.linkGoogle();
		// enterCodeAndLink sets the phone field each time, so the newly opened dialog needs no
		// other setup.
		enterCodeAndLink(linkDialog(), code);
		// Exactly one link on the server shows the real code was accepted and no second link was
		// made.
		App.until(() -> st.socialLinks.size() == 1);
		assertEquals(PHONE, phoneAccount(user, dot));

		// Unlinks entry 0, the cellphone entry checked right after login.
		PlatformProxyUtil.unLink(0);
		App.until(() -> st.socialLinks.isEmpty());
		assertEquals("", phoneAccount(user, dot));
	}

	@Test
	public void mobileNumberRule() {
		// mainland mobile numbers: 1, then 3 to 9, then nine digits
		assertTrue(MobileUtil.validatePhoneNumber("16612345678"));
		assertTrue(MobileUtil.validatePhoneNumber("19912345678"));
		// A comma in the second place fails the rule even though the string is eleven characters
		// long.
		assertFalse(MobileUtil.validatePhoneNumber("1,123456789"));
		assertFalse(MobileUtil.validatePhoneNumber("12012345678"));
	}

	private static MobileLinkDialog linkDialog() {
		App.until(() -> Login.dialog(MobileLinkDialog.class) != null);
		return Login.dialog(MobileLinkDialog.class);
	}

	private static void enterCodeAndLink(MobileLinkDialog d, String code) {
		((EditText) d.findViewById(R.id.social_provider_cellphone_id_mobile_et)).setText(PHONE);
		((EditText) d.findViewById(R.id.social_provider_cellphone_id_verification_et)).setText(code);
		d.findViewById(R.id.social_provider_cellphone_id_link_tv).performClick();
	}

	/** The phone account getLinkInfo lists for the user ("" when none). */
	private static String phoneAccount(User user, Dot dot) {
		// A one-element array lets the callback lambda store its result, since a lambda can only
		// capture effectively final locals.
		Object[] got = new Object[1];
		// The error argument is ignored; if the list never arrives, the wait below keeps polling
		// for it.
		user.getLinkInfo(dot, (list, error) -> got[0] = list);
		App.until(() -> got[0] != null);
		// The list arrives as Object and is cast to List<SocialInfo>; when no cellphone entry is
		// found, the method throws an AssertionError instead of returning an empty string.
		for (SocialInfo si : (List<SocialInfo>) got[0]) {
			if ("cellphone".equals(si.getSocialType())) {
				return si.getSocialAccount();
			}
		}
		throw new AssertionError("no cellphone entry in " + got[0]);
	}
}

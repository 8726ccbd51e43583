/*
 * Checks the static input rules in DenaStoreCnUtil and the fallbacks of LCMResource under
 * Robolectric. It sets the strict isPhoneNumber against the looser validatePhoneNumber and tests
 * the length and character limits of isPwdValid. It also checks that loadAppInfoFromString keeps
 * values containing a colon, and that LCMResource gives 0 or null for names it cannot find.
 */
package com.sydelix.lcm.store.dena.cn.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/**
 * The phone and password rules the login and settings screens check before sending anything; the
 * appinfo and resource look-ups they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ValidityTest {

	@Test
	public void phoneNumbers() {
		assertTrue(DenaStoreCnUtil.isPhoneNumber("13812345678"));
		assertTrue(DenaStoreCnUtil.isPhoneNumber("17712345678"));
		// The 154 prefix is refused here yet accepted by validatePhoneNumber below, so the two
		// rules differ on which leading digits pass.
		assertFalse(DenaStoreCnUtil.isPhoneNumber("15412345678"));
		// Ten digits fail on length alone, with a valid prefix.
		assertFalse(DenaStoreCnUtil.isPhoneNumber("1381234567"));
		// the mobile dialog's looser rule takes any 1[3-9] number of 11 digits
		assertTrue(DenaStoreCnUtil.validatePhoneNumber("15412345678"));
		assertTrue(DenaStoreCnUtil.validatePhoneNumber("19912345678"));
		assertFalse(DenaStoreCnUtil.validatePhoneNumber("12012345678"));
		// A comma as the second character fails the 1[3-9] start.
		assertFalse(DenaStoreCnUtil.validatePhoneNumber("1,123456789"));
	}

	@Test
	public void passwords() {
		assertTrue(DenaStoreCnUtil.isPwdValid("abc123"));
		assertTrue(DenaStoreCnUtil.isPwdValid("abc!@#"));
		// As the cases show, six letters alone or six digits alone fail, while letters mixed with
		// digits or with !@# pass.
		assertFalse(DenaStoreCnUtil.isPwdValid("abcdef"));
		assertFalse(DenaStoreCnUtil.isPwdValid("123456"));
		// Four characters are too short and eighteen too long; the passing cases have six.
		assertFalse(DenaStoreCnUtil.isPwdValid("ab12"));
		assertFalse(DenaStoreCnUtil.isPwdValid("abc123456789012345"));
		// Non-ASCII characters and a space are both rejected even when letters and digits are
		// present.
		assertFalse(DenaStoreCnUtil.isPwdValid("密码abc123"));
		assertFalse(DenaStoreCnUtil.isPwdValid("abc 123"));
	}

	@Test
	public void appinfoValueWithAColon() {
		Map<String, String> info = new HashMap<>();
		// The url value holds a colon after https, so each pair must not be cut at that colon; the
		// whole value has to survive.
		DenaStoreCnUtil.loadAppInfoFromString("{\"region\":\"AP\",\"url\":\"https://a.example\"}", info);
		assertEquals("AP", info.get("region"));
		assertEquals("https://a.example", info.get("url"));
	}

	@Test
	public void unknownResourceNamesGiveTheErrorValue() {
		LCMResource r = LCMResource.getInstance(RuntimeEnvironment.getApplication());
		assertEquals(0, r.getColorRes("no_such_color"));
		assertEquals(0, r.getDimensionPixelSize("no_such_dimen"));
		// With an unknown name, getString gives null rather than an empty string.
		assertNull(r.getString("no_such_string", 1));
	}
}

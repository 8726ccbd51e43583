package jp.obtarel.dot;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * An id of this installation (OpenUDID): the Android id when the device has a usable one,
 * otherwise a random 64-bit number in hex, kept in the preferences so it stays the same.
 */
public class OpenUDID2 {
	private static final String PREFS_NAME = "openudid_prefs";
	private static final String PREF_KEY = "openudid";
	// The Android id that many devices share, so it identifies nothing.
	private static final String SHARED_ANDROID_ID = "9774d56d682e549c";

	public static synchronized String getOpenUDID(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String udid = prefs.getString(PREF_KEY, null);
		if (udid == null) {
			String androidId = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
			if (androidId != null && androidId.length() >= 14 && !SHARED_ANDROID_ID.equals(androidId)) {
				udid = androidId;
			} else {
				udid = new BigInteger(64, new SecureRandom()).toString(16);
			}
			prefs.edit().putString(PREF_KEY, udid).commit();
		}
		return udid;
	}
}

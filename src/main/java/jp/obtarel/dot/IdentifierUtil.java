/*
 * Each public method reads one identifier from Settings.Secure, WifiManager, TelephonyManager or
 * PlatformTrackingReceiver. odin1 and sha1MacAddress pass theirs through the SHA-1 helper. Null
 * values go through orEmpty or the androidId check, and failures are caught.
 */
package jp.obtarel.dot;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.security.MessageDigest;

import jp.obtarel.platform.PlatformTrackingReceiver;

/**
 * Device identifiers sent as client-info cookies. Each returns "" when the device does not give
 * the value (no permission, no SIM, no Wi-Fi), never null.
 */
public class IdentifierUtil {

	/** ODIN-1: the SHA-1 of the Android id, in hex. */
	public static String odin1(Context context) {
		return sha1(androidId(context));
	}

	public static String sha1MacAddress(Context context) {
		// Stays "" when there is no Wi-Fi info or the lookup throws, and sha1 then returns "".
		String mac = "";
		try {
			WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wm.getConnectionInfo();
			if (info != null && info.getMacAddress() != null) {
				mac = info.getMacAddress();
			}
		} catch (Exception e) {
			DotCrittercism.Log.w("IdentifierUtil", "no mac address: " + e);
		}
		return sha1(mac);
	}

	public static String androidId(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// Returning "" rather than null matters here, because sha1 calls isEmpty on its input.
		return id != null ? id : "";
	}

	public static String tmDeviceId(Context context) {
		try {
			// Any exception, such as a SecurityException without the phone-state permission, gives
			// "" just like a null value.
			return orEmpty(telephony(context).getDeviceId());
		} catch (Exception e) {
			return "";
		}
	}

	public static String tmSimSerialNumber(Context context) {
		try {
			return orEmpty(telephony(context).getSimSerialNumber());
		} catch (Exception e) {
			return "";
		}
	}

	public static String tmSubscriberId(Context context) {
		try {
			return orEmpty(telephony(context).getSubscriberId());
		} catch (Exception e) {
			return "";
		}
	}

	/** The install referrer that PlatformTrackingReceiver kept. */
	public static String installReferrer(Context context) {
		return orEmpty(PlatformTrackingReceiver.getInstallReferrer(context));
	}

	private static TelephonyManager telephony(Context context) {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	private static String orEmpty(String s) {
		return s != null ? s : "";
	}

	/** "" stays "": there is nothing to hash. */
	private static String sha1(String text) {
		// So an absent value is sent as "", not as the 40-character hash of the empty string.
		if (text.isEmpty()) {
			return "";
		}
		try {
			// The 20-byte digest becomes 40 lower-case hex digits.
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			// A hashing failure also gives "".
			return "";
		}
	}
}

/*
 * Static helpers that read the device, the app and the running system, plus a few string and error
 * helpers for the rest of the SDK. Most methods take a Context and ask a system service for one
 * value. The telephony and window getters go through the two private service lookups at the
 * bottom. The null and empty results differ by method: some return null, some "" and some nothing
 * checked at all. None of the methods keep state between calls.
 */
package com.sydelix.lcm.common;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.WindowManager;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.sydelix.lcm.sdk.LCMLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.util.EncodingUtils;
import org.json.JSONObject;

/**
 * Device, app and text helpers of the LCM SDK.
 */
public class Utils {
    /**
     * Log tag for every LCMLog call in this class.
     */
    private static final String TAG = Utils.class.getSimpleName();

    /**
     * Charset name used only by getAppInfoFromRaw to turn the raw bytes into text.
     */
    private static final String ENCODING = "utf-8";

    /**
     * Get package name
     * @param context
     * @return
     */
    public static String getPackageName(Context context) {
        // Empty string rather than null for a null context.
        return (context != null) ? context.getPackageName() : "";
    }

    /**
     * Get the MD5 of the signing certificate as colon separated upper-case hex pairs.
     * @param context
     * @return
     */
    public static String getSignatureMD5(Context context) {
        // Stays null when the package lookup throws, so callers get null rather than an exception.
        String sign = null;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    getPackageName(context), PackageManager.GET_SIGNATURES);
            // Only the first signing certificate is used.
            sign = getMD5FromSignature(packageInfo.signatures[0].toByteArray());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return sign;
    }

    private static String getMD5FromSignature(byte[] byteStr) {
        String signatureMd5 = null;
        StringBuilder str = new StringBuilder();
        MessageDigest mMessageDigest;
        try {
            mMessageDigest = MessageDigest.getInstance("MD5");
            byte[] signatureMd5Raw = mMessageDigest.digest(byteStr);
            // BigInteger with signum 1 reads the 16 digest bytes as unsigned, and %032x pads with
            // leading zeros, so a digest starting with byte 0x0A still gives "0A…" and the text is
            // always 32 hex digits.
            String tempSignMd5 = String.format("%032x", new BigInteger(1, signatureMd5Raw))
                    .toUpperCase(Locale.US);
            char[] charArr = tempSignMd5.toCharArray();
            for (int i = 0; i < charArr.length; i++) {
                str.append(charArr[i]);
                // Odd indexes close a pair: after chars 0 and 1 comes the first colon. The last
                // pair also gets one, which the substring below trims off.
                if (i % 2 != 0) {
                    str.append(":");
                }
            }
            // "AB:CD:...:EF", 47 characters.
            signatureMd5 = str.substring(0, str.length() - 1);

            LCMLog.d(TAG, "Signature MD5=" + signatureMd5);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return signatureMd5;
    }

    public static String getManufacturer() {
        return android.os.Build.MANUFACTURER;
    }

    public static String getDeviceName() {
        return android.os.Build.MODEL;
    }

    public static String getOSVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    /**
     * Get Android Id, may return null.
     */
    public static String getAndroidId(Context context) {
        // Null when the context is null; otherwise whatever the secure setting holds.
        String androidId = null;
        if (context != null) {
            androidId = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        }
        return androidId;
    }

    public static String getCarrier(Context context) {
        // Stays "" for every SIM state other than READY, for example when no card is inserted.
        String carrier = "";
        TelephonyManager manager = getTelephonyManager(context);
        //  if sim card ready
        if (manager.getSimState() == TelephonyManager.SIM_STATE_READY) {
            carrier = manager.getSimOperatorName();
        }
        return carrier;
    }

    /**
     * Type name of the active network, for example "WIFI" or "MOBILE"; "" when offline.
     */
    public static String getNetworkType(Context context) {
        String type = "";
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // An active network that is still connecting fails isConnected and so also reports "".
        if (networkInfo != null && networkInfo.isConnected()) {
            type = networkInfo.getTypeName();
        }
        return type;
    }

    public static int getDeviceWidth(Context context) {
        WindowManager wm = getWindowManager(context);
        // Display.getWidth gives pixels in the current orientation, so width and height swap when
        // the device rotates.
        return wm.getDefaultDisplay().getWidth();
    }

    public static int getDeviceHeight(Context context) {
        WindowManager wm = getWindowManager(context);
        return wm.getDefaultDisplay().getHeight();
    }

    public static int getDeviceOrientation(Context context) {
        // Configuration orientation constant, for example 1 for portrait and 2 for landscape.
        return context.getResources().getConfiguration().orientation;
    }

    public static String getTimeZoneName() {
        TimeZone tz = TimeZone.getDefault();
        return tz.getID();
    }

    /**
     * Offset in milliseconds at the current instant, daylight saving included.
     */
    public static long getTimeZoneOffset() {
        TimeZone tz = TimeZone.getDefault();
        // The offset is taken at the current instant. For example, a zone at UTC+8 with no
        // daylight saving gives 8 × 3600 × 1000 = 28800000.
        return tz.getOffset(System.currentTimeMillis());
    }

    public static String getImei(Context context) {
        TelephonyManager manager = getTelephonyManager(context);
        return manager.getDeviceId();
    }

    public static String getImsi(Context context) {
        TelephonyManager manager = getTelephonyManager(context);
        return manager.getSubscriberId();
    }

    public static String getMacAddress(Context context) {
        // Null when the context is null; otherwise the value WifiManager reports for the current
        // connection.
        String mac = null;
        if (context != null) {
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi.getConnectionInfo();
            mac = info.getMacAddress();
        }
        return mac;
    }

    public static String getLocale(Context context) {
        Resources res = context.getResources();
        Configuration conf = res.getConfiguration();
        Locale locale = conf.locale;
        // Language and country joined by an underscore, for example "en_US".
        return locale.toString();
    }

    public static String getAppRootDir(Context context) {
        String root = null;
        File cacheDir = null;

        // Prefers external cache, falls back to internal; returns null only if neither is
        // available.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            LCMLog.d(TAG, "Get external cache directory successfully!");
            // getExternalCacheDir can still return null while the storage is mounted, which is why
            // the next check tests cacheDir and not the storage state.
            cacheDir = context.getExternalCacheDir();
        }

        if (cacheDir == null) {
            LCMLog.w(TAG, "Can not get external cache directory, So get internal cache directory instead!");
            cacheDir = context.getCacheDir();
        }

        if (cacheDir == null) {
            LCMLog.e(TAG, "Can not get cache directory! So force update function may not run successfully!");
        } else {
            root = cacheDir.getAbsolutePath();
        }

        return root;
    }

    /**
     * Toast.makeText needs a thread with a Looper, normally the main thread.
     */
    public static void showLongToast(Context context, String toastStr) {
        Toast.makeText(context, toastStr, Toast.LENGTH_LONG).show();
    }

    public static boolean isEmpty(String str) {
        // Whitespace is not treated as empty here.
        return (null == str || "".equals(str));
    }

    public static String encodeUrl(String value) throws UnsupportedEncodingException {
        // Uses the platform default charset's name, "UTF-8" on Android, so a space becomes "+" and
        // "é" becomes "%C3%A9".
        return URLEncoder.encode(value, Charset.defaultCharset().displayName());
    }

    public static String toUpperCase(String str) {
        // Null and empty strings are returned unchanged.
        return (!isEmpty(str)) ? str.toUpperCase(Locale.getDefault()) : str;
    }

    /**
     * Whether a service of the given class name runs in this app.
     */
    public static boolean isServiceRunning(Context context, String className) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
        if (services != null) {
            for (ActivityManager.RunningServiceInfo info : services) {
                // Matches on the fully qualified class name only, so pass something like
                // SomeService.class.getName().
                if (info.service != null && className.equals(info.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    public static String getErrorMsgFromVolleyError(VolleyError error) {
        String errorMsg = "";
        // With no HTTP response, only the exception message is available, which may be null.
        if (error.networkResponse == null) {
            errorMsg = error.getMessage();
        } else {
            try {
                // The "message" field of the JSON body, "" if that field is absent.
                errorMsg = new JSONObject(new String(error.networkResponse.data,
                        HttpHeaderParser.parseCharset(error.networkResponse.headers)))
                        .optString("message", "");
            } catch (Exception e) {
                // Malformed JSON or an unknown charset lands here and leaves errorMsg at its
                // initial "", not null.
                LCMLog.e(TAG, "Get error message from VolleyError error", e);
            }
        }

        // The result is never null.
        if (errorMsg == null) {
            LCMLog.w(TAG, "getErrorMsgFromVolleyError got null, no errorMsg got!");
            errorMsg = "";
        }

        return errorMsg;
    }

    public static String getAppInfoFromRaw(Context context) {
        // Stays "" when the resource cannot be opened or read.
        String result = "";
        try {
            // The raw id is resolved at run time by the name "appinfo" through LCMResource rather
            // than a compiled R constant.
            int rawId = LCMResource.getInstance(context).getRaw("appinfo");
            // must come from raw folder
            InputStream is = context.getResources().openRawResource(rawId);
            try {
                // The buffer is sized from available() and filled by a single read call.
                int length = is.available();
                byte[] buffer = new byte[length];
                is.read(buffer);
                result = EncodingUtils.getString(buffer, ENCODING);
            } finally {
                // The finally block closes the stream even when reading throws; an IOException
                // from close is caught by the outer handler.
                is.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    private static TelephonyManager getTelephonyManager(Context context) {
        // Null when the context is null; getCarrier, getImei and getImsi call methods on the
        // result directly.
        TelephonyManager tm = null;
        if (context != null) {
            tm = (TelephonyManager)
                    context.getSystemService(Context.TELEPHONY_SERVICE);
        }
        return tm;
    }

    private static WindowManager getWindowManager(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return wm;
    }
}

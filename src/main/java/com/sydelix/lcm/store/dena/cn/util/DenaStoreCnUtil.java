/*
 * Static helpers for a store SDK that read device, network, package and locale facts from Android
 * system services. They also check user input such as phone numbers, emails, verification codes
 * and passwords against the regex constants, show toasts and set input backgrounds, turn the raw
 * appinfo resource into a map, and clear login state on logout. Most methods stand alone; the
 * shared state is a MessageDigest reused by encode2Base64 under the class lock, an ActivityManager
 * cached by getActivityManager, and the R field, filled once from LCMResource.getInstance.
 * getAppInfoFromApplication chains getAppInfoFromRaw into loadAppInfoFromString. Many lookups
 * return null or an empty string when they fail, so callers must check the result.
 */
package com.sydelix.lcm.store.dena.cn.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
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
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.sydelix.lcm.store.dena.cn.DenaStoreCnLog;
import com.sydelix.lcm.store.dena.cn.DenaStoreCnProvider;
import com.sydelix.lcm.store.dena.cn.OnLogoutListener;
import com.sydelix.lcm.store.dena.cn.menubar.MenubarController;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.util.EncodingUtils;
import org.json.JSONObject;

public class DenaStoreCnUtil {
    private static final String TAG = DenaStoreCnUtil.class.getSimpleName();

    // package name
    public static final String PACKAGE_NAME_WECHAT = "com.tencent.mm";

    /**
     * Used by isPhoneNumber. It matches eleven digits with one of the 13, 15, 18 or 17 prefixes
     * listed here followed by eight more digits, so "13912345678" passes and "14912345678" does
     * not.
     */
    public static final String REGEX_MOBILE = "^((13[0-9])|(15[^4,\\D])|(18[0,5-9])|(17[6,7,8]))\\d{8}$";

    /**
     * First password step in isPwdValid: the whole string must contain no character from the CJK
     * unified ideograph range.
     */
    public static final String REGEX_PASSWORD0 = "[^\\u4e00-\\u9fa5]+";
    /**
     * Second password step: the lookahead requires every character to be a word character
     * (letters, digits, underscore) or one of the listed symbols, and the length must be 6 to 16.
     * A space or any other symbol fails, so "abc 12" is rejected here.
     */
    public static final String REGEX_PASSWORD1 = "(?=^[\\w`~!@#\\$%\\^&\\*\\(\\)\\-_\\+=\\[\\]\\{\\};:'\",<\\.>/\\?]+$).{6,16}";
    /**
     * Third password step: length 6 to 16, and the string may not consist only of digits, only of
     * ASCII letters, or only of the listed symbols. For example "123456" and "abcdef" fail, while
     * "abc123" passes.
     */
    public static final String REGEX_PASSWORD2 = "(?!^\\d+$)(?!^[a-zA-Z]+$)(?!^[`~!@#\\$%\\^&\\*\\(\\)\\-_\\+=\\[\\]\\{\\};:'\",<\\.>/\\?]+$).{6,16}";

    public static final String REGEX_EMAIL = "^[A-Za-z0-9]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$";

    /**
     * Exactly six digits, since matches() needs the whole string to fit.
     */
    public static final String REGEX_VERIFY_CODE = "\\d{6}";

    private static final String ENCODING = "utf-8";

    /**
     * Lazily created and reused by encode2Base64; the synchronized modifier there keeps two
     * threads from mixing updates into the same digest.
     */
    private static MessageDigest digest = null;

    /**
     * Filled by getActivityManager and reassigned on every isTopActivity call.
     */
    private static ActivityManager mActivityManager;

    /**
     * Filled on the first changeBackgroundRes call from that call's activity and kept for later
     * calls.
     */
    private static LCMResource R;

    /**
     * Get package name
     * @param context
     * @return
     */
    public static String getPackageName(Context context) {
        // A null context yields "" rather than null.
        return (context != null) ? context.getPackageName() : "";
    }

    /**
     * Get signature SHA1
     * @param context
     * @return
     */
    public static String getSignatureSHA1(Context context) {
        // Returns the colon separated MD5 of the first signing certificate only, as formatted by
        // getMD5FromSignature. The result is null if the package lookup fails.
        String sign = null;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    getPackageName(context), PackageManager.GET_SIGNATURES);
            sign = getMD5FromSignature(packageInfo.signatures[0].toByteArray());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return sign;
    }

    /**
     * Format the MD5 digest of the signature as colon separated upper-case hex pairs.
     *
     * @param signatureBytes
     * @return
     */
    private static String getMD5FromSignature(byte[] signatureBytes) {
        String signatureMd5 = null;
        StringBuilder str = new StringBuilder();
        MessageDigest mMessageDigest;
        try {
            mMessageDigest = MessageDigest.getInstance("MD5");
            byte[] signatureMd5Raw = mMessageDigest.digest(signatureBytes);
            // %032x left-pads with zeros so the hex string is always 32 characters, even when the
            // digest starts with zero bytes; BigInteger with signum 1 treats the bytes as
            // unsigned.
            String tempSignMd5 = String.format("%032x", new BigInteger(1, signatureMd5Raw))
                    .toUpperCase(Locale.US);
            char[] charArr = tempSignMd5.toCharArray();
            // A colon follows every odd index, so "AB12CD..." becomes "AB:12:CD:...". All 32
            // characters give 16 pairs and 16 colons.
            for (int i = 0; i < charArr.length; i++) {
                str.append(charArr[i]);
                if (i % 2 != 0) {
                    str.append(":");
                }
            }
            // Drops the trailing colon, leaving 47 characters. If MD5 were unavailable, the method
            // would return null instead.
            signatureMd5 = str.substring(0, str.length() - 1);

            DenaStoreCnLog.d(TAG, "Signature SHA1=" + signatureMd5);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return signatureMd5;
    }

    /**
     * Get mobile phone manufacturer
     * @return
     */
    public static String getManufacturer() {
        return android.os.Build.MANUFACTURER;
    }

    /**
     * Get device name
     * @return
     */
    public static String getDeviceName() {
        return android.os.Build.MODEL;
    }

    /**
     * Get OS version
     * @return
     */
    public static String getOSVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    /**
     * Get Android Id, may return null.
     * @param context
     * @return
     */
    public static String getAndroidId(Context context) {
        String androidId = null;
        if (context != null) {
            androidId = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        }
        return androidId;
    }

    /**
     * Get carrier name.
     * @param context
     * @return
     */
    public static String getCarrier(Context context) {
        String carrier = "";
        TelephonyManager manager = getTelephonyManager(context);
        //  if sim card ready
        if (manager.getSimState() == TelephonyManager.SIM_STATE_READY) {
            carrier = manager.getSimOperatorName();
        }
        return carrier;
    }


    /**
     * Get Device width
     * @param context
     * @return
     */
    public static int getDeviceWidth(Context context) {
        WindowManager wm = getWindowManager(context);
        // Pixel width of the default display as the platform reports it for the current rotation;
        // getDeviceHeight mirrors this.
        return wm.getDefaultDisplay().getWidth();
    }

    /**
     * Get Device height
     * @param context
     * @return
     */
    public static int getDeviceHeight(Context context) {
        WindowManager wm = getWindowManager(context);
        return wm.getDefaultDisplay().getHeight();
    }


    /**
     * Get current device orientation
     * @param context
     * @return
     */
    public static int getDeviceOrientation(Context context) {
        // Returns a Configuration.ORIENTATION_* constant, not degrees.
        return context.getResources().getConfiguration().orientation;
    }

    /**
     * Get time zone name.
     * @return
     */
    public static String getTimeZoneName() {
        TimeZone tz = TimeZone.getDefault();
        return tz.getID();
    }

    /**
     * Get time zone offset.
     * @return
     */
    public static long getTimeZoneOffset() {
        TimeZone tz = TimeZone.getDefault();
        // Offset in milliseconds at the current instant, so daylight saving is included. A zone at
        // UTC+8 with no DST gives 28800000.
        return tz.getOffset(System.currentTimeMillis());
    }

    /**
     * Get phone number,may return null.
     * @param context
     * @return
     */
    public static String getPhoneNumber(Context context) {
        TelephonyManager manager = getTelephonyManager(context);
        String number = manager.getLine1Number();

        // if got number, return last 11 numbers
        if (!TextUtils.isEmpty(number) && number.length() > 11) {
            // Keeps only the trailing 11 characters, so "+8613800000000" becomes "13800000000".
            // Numbers of 11 characters or fewer, and null or empty values, are returned unchanged.
            number = number.substring(number.length() - 11, number.length());
        }
        return number;
    }

    /**
     * Get imei which is as device id.
     * @param context
     * @return
     */
    public static String getImei(Context context) {
        TelephonyManager manager = getTelephonyManager(context);
        return manager.getDeviceId();
    }

    /**
     * Get imsi which is said to be sim card id.
     *
     * @param context
     * @return
     */
    public static String getImsi(Context context) {
        TelephonyManager manager = getTelephonyManager(context);
        return manager.getSubscriberId();
    }

    /**
     * Get mac address.
     * @param context
     * @return
     */
    public static String getMacAddress(Context context) {
        String mac = null;
        if (context != null) {
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi.getConnectionInfo();
            mac = info.getMacAddress();
        }
        return mac;
    }

    /**
     * Get current locale
     * @param context
     * @return
     */
    public static String getLocale(Context context) {
        Resources res = context.getResources();
        Configuration conf = res.getConfiguration();
        Locale locale = conf.locale;
        return locale.toString();
    }

    /**
     * Returns the absolute path of the external cache directory when storage is mounted, otherwise
     * the internal cache directory. It returns null when neither can be obtained.
     */
    public static String getAppRootDir(Context context) {
        String root = null;
        File cacheDir = null;

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            DenaStoreCnLog.d(TAG, "Get external cache directory successfully!");
            cacheDir = context.getExternalCacheDir();
        }

        if (cacheDir == null) {
            DenaStoreCnLog.w(TAG, "Can not get external cache directory, So get internal cache directory instead!");
            cacheDir = context.getCacheDir();
        }

        if (cacheDir == null) {
            DenaStoreCnLog.e(TAG, "Can not get cache directory! So force update function may not run successfully!");
        } else {
            root = cacheDir.getAbsolutePath();
        }

        return root;
    }

    /**
     * Get sim serial number.
     * @param context
     * @return
     */
    public static String getSimSerialNum(Context context) {
        TelephonyManager manager = getTelephonyManager(context);
        return manager.getSimSerialNumber();
    }


    public static String getIp(Activity activity) {
        String ip = null;
        boolean isWifi = isWifiConnected(activity);
        DenaStoreCnLog.d(TAG, "isWifi: " + isWifi);
        if (isWifi) {
            WifiManager wm = getWifiManager(activity);
            WifiInfo wifiInfo = wm.getConnectionInfo();
            int ipAddress = wifiInfo.getIpAddress();
            // WifiInfo packs the IPv4 address low byte first, so the bytes are read from the
            // bottom up; 0x0101A8C0 gives 192.168.1.1.
            ip = String.format("%d.%d.%d.%d", (ipAddress & 0xff), (ipAddress >> 8 & 0xff),
                    (ipAddress >> 16 & 0xff), (ipAddress >> 24 & 0xff));
        } else {
            try {
                // When the connection is not Wi-Fi, every interface is scanned. Each non-loopback
                // IPv4 address overwrites ip, so the last one found is returned, or null if none
                // exists.
                for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                    NetworkInterface intf = en.nextElement();
                    for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                            ip = inetAddress.getHostAddress().toString();
                        }
                    }
                }
            } catch (SocketException e) {
                e.printStackTrace();
            }
        }
        DenaStoreCnLog.d(TAG, "ip: " + ip);
        return ip;
    }

    /**
     * Check whether current network uses wifi.
     * @param activity
     * @return if return true, now network is connected wifi.
     */
    public static boolean isWifiConnected(Activity activity) {
        boolean isConnected = false;
        ConnectivityManager cm = getConnectivityManager(activity);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo != null) {
            if(networkInfo.isConnected()) {
                // Decided by the type name of the active network, ignoring case; no active
                // network, or one that is not connected, gives false.
                if(networkInfo.getTypeName().equalsIgnoreCase("WIFI")) {
                    isConnected = true;
                }
            }
        }

        return isConnected;
    }

    /**
     * show long time toast content
     *
     * @param context
     * @param toastStr
     */
    public static void showLongToast(Context context, String toastStr) {
        Toast.makeText(context, toastStr, Toast.LENGTH_LONG).show();
    }

    /**
     * show long time toast content
     *
     * @param context
     * @param toastRes
     */
    public static void showLongToast(Context context, int toastRes) {
        Toast.makeText(context, toastRes, Toast.LENGTH_LONG).show();
    }

    /**
     * show short time toast content
     *
     * @param context
     * @param toastStr
     */
    public static void showShortToast(Context context, String toastStr) {
        Toast.makeText(context, toastStr, Toast.LENGTH_SHORT).show();
    }

    /**
     * show short time toast content
     *
     * @param context
     * @param toastRes
     */
    public static void showShortToast(Context context, int toastRes) {
        Toast.makeText(context, toastRes, Toast.LENGTH_SHORT).show();
    }

    public static boolean isEmpty(String str) {
        // A string of only spaces counts as non-empty here, unlike isEditTextEmpty, which trims
        // first.
        return (null == str || "".equals(str));
    }

    public static String encodeUrl(String value) throws UnsupportedEncodingException {

        // The charset name comes from the platform default, not from the ENCODING constant.
        return URLEncoder.encode(value, Charset.defaultCharset().displayName());
    }

    public static String toUpperCase(String str) {
        // Null and "" are returned as they are; other strings are upper-cased with the default
        // locale's rules.
        return (!isEmpty(str)) ? str.toUpperCase(Locale.getDefault()) : str;
    }

    /**
     * Check whether the activity itself is top activity in android stack.
     *
     * @param acivityName
     *            short class name of the activity to compare with the top
     *            activity's short class name.
     * @param context
     * @return true:if the activityName input as a same as top activity's name,
     *         return true.
     */
    public static boolean isTopActivity(Context context, String activityName) {
        DenaStoreCnLog.d(TAG, "Check top activity. activityName:" + activityName);

        // The ActivityManager is reused once getActivityManager has created it.
        mActivityManager = getActivityManager(context);

        //  Get task info, the 1st value is current top activity's ComponentName.
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = mActivityManager.getRunningTasks(1);

        String topActivityName = null;
        if (null != runningTaskInfos && !runningTaskInfos.isEmpty()){
            // Short class name is relative to the package when the class lives in it, e.g.
            // ".MainActivity", so activityName must use the same form.
            topActivityName = (runningTaskInfos.get(0).topActivity).getShortClassName();
        }

        DenaStoreCnLog.d(TAG, "Top activity is:" + topActivityName);

        if (null == topActivityName) {
            return false;
        }
        // The comparison is exact and case-sensitive against the short class name, so
        // ".MainActivity" and "MainActivity" do not match.
        return topActivityName.equals(activityName);

    }

    public static String readMetaDataFromApplication(Context context, String key) {
        String metaData = null;

        ApplicationInfo appInfo;
        try {
            appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            // getString returns null when the key is missing or its value is not a string; an
            // application without meta-data has no bundle and gives null too.
            if (appInfo.metaData != null) {
                metaData = appInfo.metaData.getString(key);
            }
        } catch (PackageManager.NameNotFoundException e) {
            DenaStoreCnLog.e(TAG, "Get meta-data error", e);
        }

        // A failed lookup or a missing key still logs and returns null.
        DenaStoreCnLog.d(TAG, "Read meta-data from application. \nkey: " + key + "; value: " + metaData);

        return metaData;
    }


    public static boolean hasExternalStoragePermission(Context context) {
        // Checks the permission for the calling process or this app, whichever is in effect.
        int perm = context.checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE");
        return perm == PackageManager.PERMISSION_GRANTED;

    }

    public static String getStringValuesFromApplication(Activity activity, String methodName) {
        String value = null;
        Application app = activity.getApplication();
        try {
            // Looks up a public method with no parameters on the running Application subclass by
            // name. Any failure, including a missing method or a return value that is not a
            // String, is logged and gives null.
            Method method = app.getClass().getMethod(methodName);
            value = (String) method.invoke(app);
        } catch (Exception e) {
            DenaStoreCnLog.e(TAG, "getStringValuesFromApplication error.", e);
        }

        return value;
    }

    public static String getErrorMsgFromVolleyError(VolleyError error) {
        String errorMsg = "";
        // Without an HTTP response, the exception message is used, and it may be null.
        if (error.networkResponse == null) {
            errorMsg = error.getMessage();
        } else {
            try {
                // The response body is decoded with the charset from the response headers and read
                // as JSON. The message field is used, or "" when that field is absent; a body that
                // is not JSON leaves errorMsg as "".
                errorMsg = new JSONObject(new String(error.networkResponse.data,
                        HttpHeaderParser.parseCharset(error.networkResponse.headers)))
                        .optString("message", "");
            } catch (Exception e) {
                DenaStoreCnLog.e(TAG, "Get error message from VolleyError error", e);
            }
        }

        // This makes sure the method never returns null.
        if (errorMsg == null) {
            DenaStoreCnLog.w(TAG, "getErrorMsgFromVolleyError got null, no errorMsg got!");
            errorMsg = "";
        }

        return errorMsg;
    }


    /**
     * check whether the phone number is valid.
     *
     * @param phoneNumber
     * @return true:valid phone number. false: invalid
     */
    public static boolean validatePhoneNumber(String phoneNumber) {
        // Looser than REGEX_MOBILE: 1, then 3 to 9, then any nine digits. phoneNumber must not be
        // null.
        Pattern pattern = Pattern.compile("^[1][3-9][0-9]{9}$");
        Matcher matcher = pattern.matcher(phoneNumber);
        return matcher.matches();
    }


    private static TelephonyManager getTelephonyManager(Context context) {
        // A null context gives a null manager.
        TelephonyManager tm = null;
        if (context != null) {
            tm = (TelephonyManager)
                    context.getSystemService(Context.TELEPHONY_SERVICE);
        }
        return tm;
    }

    private static WindowManager getWindowManager(Context context) {
        return (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    private static ConnectivityManager getConnectivityManager(Activity activity) {
        return (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private static WifiManager getWifiManager(Activity activity) {
        WifiManager wm = null;
        if (activity != null) {
            wm = (WifiManager) activity
                    .getSystemService(Context.WIFI_SERVICE);

        }
        return wm;
    }

    /**
     * get ActivityManager Object from the system service layer.
     * @param context
     * @return
     */
    private static ActivityManager getActivityManager(Context context) {
        // Created on first use with the given context and reused afterwards.
        if (mActivityManager == null) {
            mActivityManager = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
        }
        return mActivityManager;
    }

    public static String getAppInfoFromRaw(Context context) {
        String result = "";
        try {
            // The raw resource id is resolved by name through LCMResource.
            int rawId = LCMResource.getInstance(context).getRaw("appinfo");
            // must come from raw folder
            InputStream is = context.getResources().openRawResource(rawId);
            try {
                // The buffer is sized by available(), and a single read() fills it before the
                // bytes are decoded as utf-8. An IOException leaves the result as "".
                int length = is.available();
                byte[] buffer = new byte[length];
                is.read(buffer);
                result = EncodingUtils.getString(buffer, ENCODING);
            } finally {
                is.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    public static void loadAppInfoFromString(String appInfoStr, Map<String, String> appInfo){
        if (!TextUtils.isEmpty(appInfoStr)) {
            // Existing entries are cleared only when the input is non-empty; null or "" leaves the
            // map as it was.
            appInfo.clear();
            // Flat parser: braces are stripped, entries split on commas, then quotes removed and
            // split on the first colon; e.g. {"a":"1","b":""} gives a=1 and b="". Keys containing
            // colons, and keys and values containing commas, quotes or braces, do not come through
            // as written.
            String[] appInfoArr = appInfoStr.replace("{", "").replace("}", "").split(",");
            for (String cell : appInfoArr) {
                String[] keyValuePair = cell.trim().replace("\"", "").split(":", 2);
                String[] tempPair = new String[2];
                // A cell with no colon splits into one element, so tempPair[1] stays null and is
                // replaced by "". For example "flag" gives flag="", and an empty cell gives the
                // key "".
                System.arraycopy(keyValuePair, 0, tempPair, 0, keyValuePair.length);
                if (tempPair[1] == null) {
                    tempPair[1] = "";
                }
                // Duplicate keys keep the value that appears last.
                appInfo.put(tempPair[0], tempPair[1]);

            }
        }
    }

    public static Map<String, String> getAppInfoFromApplication(Context context) {
        // A missing or unreadable raw file gives "", and therefore an empty map.
        Map<String, String> appInfo = new HashMap<String, String>();
        // 1, get raw json string
        String appInfoStr = getAppInfoFromRaw(context);

        // 2 change to object
        loadAppInfoFromString(appInfoStr, appInfo);

        return appInfo;
    }

    /**
     * MD5 digest of the utf-8 bytes of data, encoded as Base64.
     *
     * @param data
     * @return
     */
    public final static synchronized String encode2Base64(String data) {

        if (null == digest) {
            try {
                digest = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }

        }

        try {
            // If utf-8 were unsupported, the digest would be computed over no new input.
            digest.update(data.getBytes(ENCODING));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // digest() also resets the shared MessageDigest, so the next call starts from a clean
        // state.
        return Base64Algo.encode(digest.digest());
    }

    public static boolean isPhoneNumber(String phoneNumber){
        // Null and "" are rejected before matching; as with the other validators, the whole string
        // must fit the regex.
        return !TextUtils.isEmpty(phoneNumber) && phoneNumber.matches(REGEX_MOBILE);
    }

    public static boolean isEmail(String email){
        return !TextUtils.isEmpty(email) && email.matches(REGEX_EMAIL);
    }

    public static boolean isValidVerifyCode(String code){
        return !TextUtils.isEmpty(code) && code.matches(REGEX_VERIFY_CODE);
    }

    public static void changeBackgroundRes(Activity activity, View view, int status){
        if (view != null) {
            // The R field is filled only once, so later calls reuse the resources from the first
            // activity seen.
            if (R == null) {
                R = LCMResource.getInstance(activity);
            }

            // 0: normal, 1: focus, 2: error
            switch (status) {
                case 0:
                    view.setBackgroundResource(R.getDrawableForId("dena_store_cn_common_et_bg_normal"));
                    break;
                case 1:
                    view.setBackgroundResource(R.getDrawableForId("dena_store_cn_common_et_bg_focus"));
                    break;
                case 2:
                    view.setBackgroundResource(R.getDrawableForId("dena_store_cn_common_et_bg_error"));
                    break;
                // Any status other than 1 or 2 falls back to the normal background. A null view
                // does nothing.
                default:
                    view.setBackgroundResource(R.getDrawableForId("dena_store_cn_common_et_bg_normal"));
                    break;
            }
        }
    }

    public static boolean isEditTextEmpty (EditText et) {
        // Null, empty and whitespace-only text all count as empty.
        return et == null || TextUtils.isEmpty(et.getText().toString().trim());
    }

    public static boolean isPwdValid (String pwd) {
        boolean isValid;
        DenaStoreCnLog.d(TAG, "Start to check password validate!");
        // The three checks run in order and stop at the first failure: first no Chinese
        // characters, then only allowed characters, then the mixed format. For example, "abc123"
        // passes all three, "abc_12!" passes too, and "123456" fails only the last check.
        if (!TextUtils.isEmpty(pwd)) {
            DenaStoreCnLog.d(TAG, "Check chinese!");
            Pattern p = Pattern.compile(REGEX_PASSWORD0);
            Matcher m = p.matcher(pwd);
            if (m.matches()) {
                DenaStoreCnLog.d(TAG, "Result: true. ");

                DenaStoreCnLog.d(TAG, "Check illegal characters!");
                Pattern p1 = Pattern.compile(REGEX_PASSWORD1);
                Matcher m1 = p1.matcher(pwd);
                if (m1.matches()) {
                    DenaStoreCnLog.d(TAG, "Result: true. ");

                    DenaStoreCnLog.d(TAG, "Check format!");
                    Pattern p2 = Pattern.compile(REGEX_PASSWORD2);
                    Matcher m2 = p2.matcher(pwd);
                    isValid = m2.matches();

                    DenaStoreCnLog.d(TAG, isValid ? "Result: true." : "Result: false. Wrong format!");
                } else {
                    DenaStoreCnLog.d(TAG, "Result: false. Contains illegal characters!");
                    isValid = false;
                }
            } else {
                DenaStoreCnLog.d(TAG, "Result: false. Contains chinese!");
                isValid = false;
            }
        } else {
            DenaStoreCnLog.d(TAG, "Pwd is null!");
            isValid = false;
        }

        return isValid;
    }



    /**
     * check permission to get necessary info
     * @param permission
     * @return
     */
    public static boolean checkPermission(Activity activity, String permission) {
        // Goes through ContextCompat, so the same call works on older platform versions.
        boolean hasPermission = ContextCompat.checkSelfPermission(activity, permission)
                == PackageManager.PERMISSION_GRANTED;


        return hasPermission;
    }

    /**
     * request permission to get necessary info
     * @param permission
     * @param requestCode
     */
    public static void requestPermission(Activity activity, String permission, int requestCode){
        // Asks for a single permission; the result is delivered to the activity's permission
        // callback with requestCode.
        ActivityCompat.requestPermissions(activity,
                new String[]{permission},
                requestCode);
    }

    public static void logout(Activity activity, OnLogoutListener onLogoutListener) {
        DenaStoreCnLog.i(TAG, "logout");
        // The stored sso token and the access token are cleared before the menubar is hidden and
        // the listener is told, with a null argument.
        DenaStoreCnPreferencesUtil.getInstance(activity).removeCommon(
                "sso_token_dena_store_cn");
        DenaStoreCnProvider.mAccessToken = null;
        MenubarController.hideMenubar(activity);
        if (onLogoutListener != null) {
            onLogoutListener.onLogout(null);
        }
    }

    public static boolean checkWechatInstalled(Context context) {
        return checkApplicationInstalled(context, PACKAGE_NAME_WECHAT);
    }
    /**
     * Check whether the application with {@code packageName} is installed.
     * @param packageName
     */
    public static boolean checkApplicationInstalled(Context context, String packageName) {

        boolean installed = false;
        PackageInfo packageInfo;
        try {
            // Flag 0 asks only whether the package exists; NameNotFoundException is turned into
            // false.
            packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            packageInfo = null;
            e.printStackTrace();
        }
        if (packageInfo != null){
            installed = true;
        }
        return installed;
    }
}

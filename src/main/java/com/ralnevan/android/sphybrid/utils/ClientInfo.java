/*
 * Gathers app, device and OS facts into string maps, and reads the device's available memory
 * through the controller that Dot returns. getClientInfo and getClientVersion read the package's
 * label and version from PackageManager, and leave empty strings when the lookup throws.
 * getOsVersion maps the running SDK level to a text label through a static table that
 * initAndroidInfo fills. initAndroidInfo must therefore run first, or even in-range levels return
 * null.
 */
package com.ralnevan.android.sphybrid.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.format.Formatter;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import jp.obtarel.dot.Dot;
import jp.obtarel.dot.IdentifierUtil;
import jp.obtarel.dot.OpenUDID2;

public class ClientInfo {
	/**
	 * Keyed by SDK_INT and empty until initAndroidInfo runs; level 20 has no entry, so
	 * getOsVersion returns null for it.
	 */
	private static HashMap<Integer, String> androidInfo = new HashMap<Integer, String>();
	public static void initAndroidInfo(){
		androidInfo.put(9, "android 2.3");
		androidInfo.put(10, "android 2.3.3");
		androidInfo.put(11, "android 3.0");
		androidInfo.put(12, "android 3.1");
		androidInfo.put(13, "android 3.2");
		androidInfo.put(14, "android 4.0");
		androidInfo.put(15, "android 4.0.3");
		androidInfo.put(16, "android 4.1.2");
		androidInfo.put(17, "android 4.2.2");
		androidInfo.put(18, "android 4.3");
		androidInfo.put(19, "android 4.4.2");
        androidInfo.put(21, "android 5.0");
        androidInfo.put(22, "android 5.1");
	}
	/**
	 * Free-text values (app name, device model, install referrer) are URL-encoded with the
	 * platform default charset. The identifier values are stored exactly as their helpers return
	 * them.
	 */
	public static Map<String,String> getClientInfo(Context context,Boolean isAppInternal){
		Map<String,String> info = new HashMap<String,String>();
		String appName = "";
		String appversion = "";
		try {
			PackageManager pm = context.getPackageManager();
			ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), 0);
			// The cast assumes the label is a String. A ClassCastException here is caught below
			// and skips getPackageInfo, so both appName and appversion stay empty.
			appName = (String) pm.getApplicationLabel(ai);
			
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			appversion = String.valueOf(pi.versionCode);
		} catch (Exception e) {
			e.printStackTrace();
		}
		info.put("ci_appname", URLEncoder.encode(appName));
		info.put("ci_appversion", appversion);
		// isAppInternal is a boxed Boolean, so passing null throws NullPointerException on
		// unboxing.
		info.put("ci_appinternal", isAppInternal?"1":"0");
		
		info.put("ci_device", URLEncoder.encode(Build.MODEL));
		info.put("ci_udid", OpenUDID2.getOpenUDID(context));
		info.put("ci_odin1", IdentifierUtil.odin1(context));
		info.put("ci_sha1_mac_address", IdentifierUtil.sha1MacAddress(context));
		info.put("ci_android_id", IdentifierUtil.androidId(context));
		info.put("ci_tm_device_id", IdentifierUtil.tmDeviceId(context));
		info.put("ci_tm_sim_serial_number", IdentifierUtil.tmSimSerialNumber(context));
		info.put("ci_tm_subscriber_id", IdentifierUtil.tmSubscriberId(context));
		info.put("ci_install_referrer", URLEncoder.encode(IdentifierUtil.installReferrer(context)));
		
		info.put("ci_systemname", "Android");
		// Sends the numeric level, for example "19", not the text label from getOsVersion.
		info.put("ci_systemversion", String.valueOf(android.os.Build.VERSION.SDK_INT));
		
		// Fixed value; the display is not measured.
		info.put("ci_logical_screen_height", "480");
		
		return info;
	}
	
	/**
	 * Both entries fall back to "" if the lookup throws, but a null versionName becomes the text
	 * "null" through String.valueOf.
	 */
	public static Map<String,String> getClientVersion(Context context){

		Map<String,String> ver = new HashMap<String,String>();
		String appversion = "";
		String appversionName = "";
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			appversion = String.valueOf(pi.versionCode);
			appversionName = String.valueOf(pi.versionName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		ver.put("versionCode", appversion);
		ver.put("versionName", appversionName);

		return ver;
	}
	
	/**
	 * Asks ActivityManager for MemoryInfo and returns availMem in bytes, turned into a readable
	 * size string by Formatter.formatFileSize.
	 */
	public static String getAvailMemory() {// 获取android当前可用内存大小  
	    
	   ActivityManager am = (ActivityManager) Dot.getAppController().getSystemService(Dot.getAppController().ACTIVITY_SERVICE);  
	   ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();  
	   am.getMemoryInfo(mi);  
	    
	   return Formatter.formatFileSize(Dot.getAppController().getBaseContext(), mi.availMem);// 将获取的内存大小规格化  
	}
	
	/**
	 * Same query as getAvailMemory, but returns the raw byte count for arithmetic.
	 */
	public static long getLongAvailMemory() {// 获取android当前可用内存大小  
	   
	   ActivityManager am = (ActivityManager) Dot.getAppController().getSystemService(Dot.getAppController().ACTIVITY_SERVICE);  
	   ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();  
	   am.getMemoryInfo(mi);  
	    
	   return mi.availMem;
	}
	
	/**
	 * Below 9 it returns a fixed low-version message, and above 22 it returns "android 5.1+".
	 * Anything else is looked up in the table: 19 gives "android 4.4.2", and 20 gives null.
	 */
	public static String getOsVersion(){
		int sdkversion = android.os.Build.VERSION.SDK_INT;
		if(sdkversion < 9){
			return "版本太低";
		}
		else if(sdkversion > 22){
			return "android 5.1+";
		}
		else
			return androidInfo.get(sdkversion);
	}
}

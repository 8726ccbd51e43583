/*
 * Holds the app's version details in one lazily created instance and passes update-download
 * progress on to a notification. The constructor reads versionName and versionCode from the
 * PackageManager for this package. GetVersionApp puts a localized title before the name, and
 * GetVersion adds the separately set version number after a dot. updateAppProgress wraps a
 * percentage in a message and posts it to a static Handler, whose handleMessage passes it to
 * PlatformProxyUtil on that Handler's thread.
 */
package com.obtarel.version;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;

import com.sydelix.g10000003.denacn.R;

import jp.obtarel.dot.Dot;
import jp.obtarel.dot.PlatformProxyUtil;

public class VersionMgr {
	/**
	 * Set through setVersion and appended by GetVersion; it is 0 until set.
	 */
	private int version = 0;
	private static VersionMgr instance; 
	private boolean isStarCG = false;
	private String appVersion;
	private int versionCode;
	private final static int UPDATE_PERCENT = 1;
	private final static int UPDATE_FINISH = 2;
	private final static int UPDATE_LOGINSDK = 3;
	private final static int UPDATE_VERSION = 4;
	private final static int START_PLAYCG = 5;
	private final static int START_AUTODOWN = 6;
	private final static int START_AUTOUNZIP = 7;
	public static final int START_UPDATE_APP = 8;
	
	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	
	public void setIsStartCG(boolean isStart)
	{
		isStarCG = isStart;
	}
	
	public VersionMgr()
	{
		PackageManager manager = Dot.getAppController().getPackageManager(); 
    	
    	try {
			PackageInfo info = manager.getPackageInfo(Dot.getAppController().getPackageName(), 0);
			appVersion = info.versionName; 
			versionCode = info.versionCode;
			
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} 
	}
	
	public static VersionMgr getInstance()
	{
		if (instance == null) {
			instance = new VersionMgr();
		}
		
		return instance;
	}
	
	public String GetVersionApp()
	{
		StringBuffer sbBuffer = new StringBuffer();
		String strTitle = Dot.getAppController().getResources().getString(R.string.app_version);
		sbBuffer.append(strTitle);
		sbBuffer.append(appVersion);
    	return sbBuffer.toString();
	}
	
	public String GetVersion()
	{
		StringBuffer sbBuffer = new StringBuffer();
		sbBuffer.append(appVersion);
		sbBuffer.append(".");
		// For example, versionName 1.2 and version 5 give "1.2.5".
		sbBuffer.append(version);
    	return sbBuffer.toString();
	}
	
	public void onReceiveMsg(String msg)
	{
		
	}
	
	/**
	 * Created with the no-argument constructor when the class is initialized, so it binds to the
	 * Looper of whichever thread first uses VersionMgr, and that thread must have a Looper.
	 */
	private static Handler mHandler = new Handler()
	{

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case START_UPDATE_APP:
			{
				int rate = msg.arg1;
				PlatformProxyUtil.showUpdateAppNotificationProgress(rate);
			}
				break;
	
			default:
				break;
			}
	
		}
	};

	/**
	 * Can be called from a background thread; the notification update then runs on the Handler's
	 * thread.
	 */
	public static void updateAppProgress(int progress)
	{
		Message msg = new Message();
		msg.what = START_UPDATE_APP; 
		msg.arg1 = progress;
        
        mHandler.sendMessage(msg);
	}
	
}

package com.ralnevan.android.sphybrid;

import android.app.Activity;
import android.content.res.Resources;

import com.obtarel.msg.MessageMgr;
import com.obtarel.serverlist.ServerInfo;
import com.obtarel.serverlist.ServerListMgr;
import com.sydelix.lcm.LCMApplication;
import com.ralnevan.android.sphybrid.utils.Log;

import java.util.HashMap;
import java.util.Map;

import jp.obtarel.dot.Dot;

/**
 * This class contains the application specific settings,
 * read from the app's resources.
 */
public class AppConfig {
    /**
     * Filled only by init; any getter that reads it before init throws NullPointerException on the
     * null map.
     */
    private static Map<ConfigKey, String> sConfigMap;
    private static BootMode[] bootModes;
    /**
     * Active boot mode: null until setBootMode finds a match, and set back to null by every init.
     */
    private static BootMode bootMode; // currentBootMode
    public static String[] screenUrls;
    /**
     * isRalnevanSandbox overwrites this on each call, so a value from setIsSandBox holds only until
     * then.
     */
    private static boolean m_isSandbox = false;
    /**
     * Read as [0] key and [1] secret by the getters below, so each array needs at least two
     * entries.
     */
    private static String[] sandboxSecretKey;
    private static String[] productSecretKey;
    private static String[] twitterSecretKey;
    /**
     * The getters read indexes 0 to 4, so this array needs at least five entries.
     */
    private static String[] tapjoykey;

	public static enum ConfigKey {
			AUTHORIZE_API_PATH,
			SESSION_API_PATH,
			START_PAGE_PATH,
			API_ENDPOINT,
			COOKIENAME_OF_TUTORIAL_END,
			CLIENT_CONTENT_DIRECTORY_PATH,
			SERVER_STATIC_CONTENT_URL,
			FACEBOOK_APP_ID,
			LOGIN_DIALOG_CANCELABLE,
			START_LOGIN_FROM_CLIENT,
			ISMOBAGESANDBOX,
			TWITTER_CALLBACK_URL,
			WEPAPI_PROTOCOL,
			HARDWARE_ACCELERATED
	};
    
    private AppConfig() {
    }

    /**
     * Initialize the application settings.
     * 
     * @param activity .
     */
    public static void init(Activity activity) {
        try {
            Resources res = activity.getResources();
            String packageName = activity.getPackageName();

			// The required strings below use getString on the looked-up id; a missing name gives
			// id 0, getString throws NotFoundException, and the catch at the end finishes the
			// activity with the map only partly filled.
			sConfigMap = new HashMap<ConfigKey, String>();
			sConfigMap.put(ConfigKey.AUTHORIZE_API_PATH,
					res.getString(res.getIdentifier("authorizeAPIPath",
							"string", packageName)));
			sConfigMap.put(ConfigKey.SESSION_API_PATH,
					res.getString(res.getIdentifier("sessionAPIPath",
							"string", packageName)));
			sConfigMap.put(ConfigKey.START_PAGE_PATH,
					res.getString(res.getIdentifier("startPagePath", "string",
							packageName)));
			sConfigMap.put(ConfigKey.API_ENDPOINT,
					res.getString(res.getIdentifier("apiEndpoint", "string",
							packageName)));
			sConfigMap
					.put(ConfigKey.COOKIENAME_OF_TUTORIAL_END,
							res.getString(res.getIdentifier(
									"cookieNameOfTutorialEnd", "string",
									packageName)));
			
			sConfigMap.put(ConfigKey.CLIENT_CONTENT_DIRECTORY_PATH,
					res.getString(res.getIdentifier(
							"clientContentDirectoryPath", "string",
							packageName)));
			sConfigMap.put(ConfigKey.SERVER_STATIC_CONTENT_URL,
					res.getString(res.getIdentifier("serverStaticContentUrl",
							"string", packageName)));

			// LoginDialogCancelable
			int resId = res.getIdentifier("loginDialogCancelable", "string",
					packageName);
			// Optional keys are put only when present; an absent key reads back as null, and the
			// Boolean getters then give false.
			if (resId != 0) {
			    sConfigMap.put(ConfigKey.LOGIN_DIALOG_CANCELABLE,
						res.getString(resId));
			}
			
			// StartLoginFromClient
			resId = res.getIdentifier("startLoginFromClient", "string",
					packageName);
			if (resId != 0) {
			    sConfigMap.put(ConfigKey.START_LOGIN_FROM_CLIENT,
						res.getString(resId));
			}

			resId = res
					.getIdentifier("twitterCallbackURL", "string", packageName);

			if (resId != 0) {
			    sConfigMap.put(ConfigKey.TWITTER_CALLBACK_URL,
						res.getString(resId));
			}
			
			resId = res.getIdentifier("apiProtocol", "string", packageName);
			if (resId != 0) {
			    sConfigMap.put(ConfigKey.WEPAPI_PROTOCOL,
						res.getString(resId));
			}
			
			resId = res.getIdentifier("hardwareAccelerated", "string", packageName);
			if (resId != 0) {
			    sConfigMap.put(ConfigKey.HARDWARE_ACCELERATED,
						res.getString(resId));
			}
            
			resId = res.getIdentifier("facebookAppId", "string", packageName);
            // Stored as an explicit null when absent; for callers this matches an absent key,
            // since get returns null either way.
            sConfigMap.put(ConfigKey.FACEBOOK_APP_ID, (resId == 0) ? null : res.getString(resId));
            
			// Required arrays. The game-server, sandbox and isHtmlVenderFromClient arrays need at
			// least as many entries as bootModes, or the loop throws
			// ArrayIndexOutOfBoundsException, which the NotFoundException catch does not handle.
			String[] bootModeNames = res.getStringArray(res.getIdentifier(
					"bootModes", "array", packageName));
			String[] bootModeGameServers = res.getStringArray(res
					.getIdentifier("bootModeGameServers", "array", packageName));
			String[] bootModeIsRalnevanSandbox = res.getStringArray(res
					.getIdentifier("bootModeIsRalnevanSandbox", "array",
							packageName));
			String[] bootModeIsHtmlVenderFromClientFalse = res
					.getStringArray(res.getIdentifier(
							"isHtmlVenderFromClient", "array", packageName));
			
			String[] isHttps = null;
			// The isHttps array is optional
			try {
				// When the array is absent, getIdentifier returns 0, getStringArray(0) throws
				// NotFoundException, and isHttps is left null.
				isHttps = res.getStringArray(res.getIdentifier(
					"isHttps", "array", packageName));
			} catch(Resources.NotFoundException e) {}
			
			String[] bootModeCDNRoot = null;
			// An absent CDN root array becomes empty, so every mode falls back to "" below.
			if (res.getIdentifier("bootModeCDNRoot", "array", packageName) == 0) {
				bootModeCDNRoot = new String[0];
			} else {
				bootModeCDNRoot = res.getStringArray(res.getIdentifier(
						"bootModeCDNRoot", "array", packageName));
			}

			bootModes = new BootMode[bootModeNames.length];
			for (int i = 0; i < bootModeNames.length; ++i) {
			    BootMode bootMode = new BootMode();
				bootMode.name = bootModeNames[i];
				bootMode.server = bootModeGameServers[i];
				// A shorter CDN array leaves the later modes with "", e.g. three modes and one
				// root give "" for modes 1 and 2.
				bootMode.cdnRoot = (i < bootModeCDNRoot.length) ? bootModeCDNRoot[i]:"";
				// Only the exact lowercase text "true" counts; "TRUE" or "1" gives false.
				bootMode.isSandbox = bootModeIsRalnevanSandbox[i].equals("true");
				bootMode.isHtmlVenderFromClient = bootModeIsHtmlVenderFromClientFalse[i].equals("true");
				// A missing array or entry means plain http for that mode.
				bootMode.isHttps = (isHttps != null && isHttps.length > i && isHttps[i].equals("true"));
				bootModes[i] = bootMode;
			}
			
			sandboxSecretKey = res.getStringArray(res.getIdentifier("consumerkey_sandbox", "array", packageName));
			productSecretKey = res.getStringArray(res.getIdentifier("consumerkey_product", "array", packageName));
			
			twitterSecretKey = res.getStringArray(res.getIdentifier("consumerkey_twitter", "array", packageName));
			
			tapjoykey = res.getStringArray(res.getIdentifier("tapjoy", "array", packageName));
			
			// Any earlier selection is dropped, so setBootMode must be called again after init.
			bootMode = null;
			
			// Boolean.valueOf gives false for null and for any text other than "true" in any case.
			m_isSandbox = Boolean.valueOf(sConfigMap.get(ConfigKey.ISMOBAGESANDBOX));

        } catch (Resources.NotFoundException notFoundException) {
            notFoundException.printStackTrace();
            // Fields assigned before the failing lookup keep their new values, and later ones keep
            // their old values.
            activity.finish();
        }
    }

    /**
     * Load the screen URLs from the resources, if present.
     * 
     * @param activity The activity whose resources are read.
     */
    public static void loadScreenUrls(Activity activity) {
        Resources res = activity.getResources();
        String packageName = activity.getPackageName();
        // An absent array leaves screenUrls as it was, which is null if it was never loaded.
        int arrayId = res.getIdentifier("screenUrls", "array", packageName);
        if (arrayId != 0) {
            screenUrls = res.getStringArray(arrayId);
        }
    }

    /**
     * Get screen name App start.
     *
     * @param index The index of the screen.
     *
     * @return The name of the screen.
     */
    public static String getScreenName(Activity activity, int index) {
        Resources res = activity.getResources();
        String packageName = activity.getPackageName();
        // screenNames is required; a missing array throws NotFoundException. An index outside the
        // array gives null.
        String[] names = res.getStringArray(res.getIdentifier("screenNames", "array",
                packageName));
        if (names != null && index < names.length && index >= 0) {
            return names[index];
        }
        return null;
    }
    
    /**
     * Boot Mode
     */
    public static class BootMode {
        public String name;
        public String server;
        public boolean isSandbox;
        public boolean isHtmlVenderFromClient;
        public boolean isHttps;
        public String cdnRoot;
    }
    
    public static BootMode[] getBootModes() {
        return bootModes;
    }
    
    public static void setIsSandBox(boolean isSandbox){
    	m_isSandbox = isSandbox;
    }
    
    /**
     * Set a boot mode.
     * @param bootModeName
     */
    public static void setBootMode(String bootModeName) {
    	

        if(Log.isShowDebugLog()) Log.i("AppConfig", "_____________ BOOT MODE: " + bootModeName
                + " _____________");

        AppConfig.bootMode = null;
        // Needs init to have filled bootModes. Names are matched exactly and case-sensitively, the
        // first match wins, and a null name throws NullPointerException.
        for (BootMode mode : bootModes) {
            if (bootModeName.equals(mode.name)) {
                AppConfig.bootMode = mode;
                break;
            }
        }

        // For an unknown name, no mode stays selected and the caller gets the exception.
        if (AppConfig.bootMode == null) {
            throw new IllegalArgumentException("bootMode: " + bootModeName
                    + " is unknown mode.");
        }
    }

    /**
     * Get the current boot mode name.
     * 
     * @return The name of the current boot mode, or null.
     */
    public static String getBootMode() {
        return (bootMode != null) ? bootMode.name : null;
    }

    /**
     * Build a URL on the game server from a path.
     * 
     * @param urlWithoutSlash The path, without a leading slash.
     * 
     * @return The new URL with full information.
     */
    public static String makeGameServerURL(String urlWithoutSlash) {
        String prefix = ("https".equals(getApiProtocol())) ? "" : "";
        return prefix + getGameServer() + "/" + urlWithoutSlash;
    }
    
    /**
     * Get the start page information.
     * @return
     */
    public static String getStartPageURL() {
		return makeGameServerURL(sConfigMap
				.get(ConfigKey.START_PAGE_PATH));
    }
    
    public static String makeGameStartURL(){
    	ServerListMgr serverListMgr = ServerListMgr.shareServerListMgr();
    	ServerInfo info = serverListMgr.getCurrInfo();
    	// null while no server is selected.
    	if(info == null)
    		return null;
    	String strUrl = getServerScheme()+info.getUrl();
    	return strUrl + "/" + sConfigMap.get(ConfigKey.START_PAGE_PATH);
    	
    }

    /**
     * Get the Url Server Address.
     * 
     * @return The url address information.
     */
    public static String getGameServer() {
		return MessageMgr.getInstance().getStrGameUrl();
    }

    /**
     * get the Url Server domain address.
     * 
     * @return The url domain address information.
     */
    public static String getGameServerDomain() {
        return getGameServerDomainPort();
    }
    
    /**
     * get the Authize Url information.
     * 
     * @return The authize url information.
     */
    public static String getRequestTokenURL() {
		return makeGameServerURL(sConfigMap
				.get(ConfigKey.AUTHORIZE_API_PATH));
    }
    
    /**
     * get the cur request token url
     */
    public static String getCurRequestTokenURL(){
    	ServerListMgr mgr = ServerListMgr.shareServerListMgr();
    	ServerInfo info = mgr.getCurrInfo();
    	// null while no server is selected.
    	if(info == null)
    		return null;
    	String strUrl = getServerScheme()+info.getUrl();
    	return strUrl + "/" + sConfigMap.get(ConfigKey.AUTHORIZE_API_PATH);
    }

    /**
     * get the createSession url address.
     * 
     * @return The createSession url information.
     */
    public static String getCreateSessionURL() {
        ServerListMgr mgr = ServerListMgr.shareServerListMgr();
        ServerInfo info = mgr.getCurrInfo();
        if (info == null)
            return null;
        String strUrl = getServerScheme()+info.getUrl();
        return strUrl + "/" + sConfigMap.get(ConfigKey.SESSION_API_PATH);
    }

    /**
     * Whether the app runs against the Ralnevan sandbox, as given by the app info.
     * 
     * @return true for the sandbox.
     */
    public static boolean isRalnevanSandbox() {
		LCMApplication lcmapp = (LCMApplication) Dot.getAppController()
				.getApplication();
		String sandbox = lcmapp.loadAppInfo(Dot
				.getAppController()).get("sandbox");
		// Reads "sandbox" from the app info on every call; "true" in any case selects the sandbox,
		// and the result replaces m_isSandbox.
		m_isSandbox = Boolean.valueOf(sandbox);
		if (!m_isSandbox) {
			m_isSandbox = false;
		} else {
			m_isSandbox = true;
		}
		return m_isSandbox;
    }

    /**
     * Get the update server host, or null while no boot mode is set.
     */
    public static String getCDNRoot(){
        // The same fixed host for any selected mode; the per-mode cdnRoot is not read here.
        return (bootMode == null) ? null : "update.game.example";
    }

    /**
     * get the ralnevan api information.
     * 
     * @return The ralnevan api.
     */
    public static String getApiEndpoint() {
        String prefix = ("https".equals(getApiProtocol())) ? "" : "";
        return prefix + getGameServer() + sConfigMap.get(ConfigKey.API_ENDPOINT);
    }

    /**
     * get the ralnevan cdn information.
     * 
     * @return The ralnevan cdn information.
     */
    public static String getCdnEndpoint() {
        String cdnRoot = getCDNRoot();
        // "" while no boot mode is set; otherwise the host followed directly by the API endpoint
        // path.
        return (cdnRoot == null || cdnRoot.isEmpty()) ? ""
                : cdnRoot + sConfigMap.get(ConfigKey.API_ENDPOINT);
    }
    
    /**
     * Get the name in the CookieName Of Tutorial.
     * 
     * @return The name of the CookieName.
     */
    public static String getCookieNameOfTutorialEnd() {
        return sConfigMap.get(ConfigKey.COOKIENAME_OF_TUTORIAL_END);
    }
    
    /**
     * Get the path name of the client app.
     * 
     * @return The path name of the client app.
     */
    public static String getClientContentDirectoryPath() {
        return sConfigMap.get(ConfigKey.CLIENT_CONTENT_DIRECTORY_PATH);
    }
    
    /**
     * Get the url of the ServerStaticContent.
     * 
     * @return The url of the ServerStaticContent
     */
    public static String getServerStaticContentUrl() {
        return sConfigMap.get(ConfigKey.SERVER_STATIC_CONTENT_URL);
    }
    
    /**
     * The Facebook App ID
     * @return The Facebook App ID
     */
    public static String getFacebookAppId() {
        return sConfigMap.get(ConfigKey.FACEBOOK_APP_ID);
    }

    /**
     * Get if the user can cancel the login dialog.
     * 
     * @return Is the value can be cancel.
     */
    public static Boolean getLoginDialogCancelable() {
        return Boolean.valueOf(sConfigMap.get(ConfigKey.LOGIN_DIALOG_CANCELABLE));
    }

    /**
     * get if the client start with login.
     * 
     * @return Is the value can start with login.
     */
    public static Boolean canStartLoginFromClient() {
        return Boolean.valueOf(sConfigMap
                .get(ConfigKey.START_LOGIN_FROM_CLIENT));
    }
    
    /**
     * get the api connection protocol information.
     * 
     * @return The http api information.
     */
    private static String getApiProtocol(){
    	return sConfigMap.get(ConfigKey.WEPAPI_PROTOCOL);
    }
    
    /**
     * Get the URL scheme for the game server, as set by the api protocol or the boot mode.
     */
    private static String getServerScheme(){
    	// Uses https when the protocol setting is "https" in any case, or when the selected boot
    	// mode is flagged https.
    	boolean https = "https".equalsIgnoreCase(getApiProtocol())
    			|| (bootMode != null && bootMode.isHttps);
    	return https ? "https://" : "http://";
    }
    
    public static Boolean useHardwareAccelerated(){
    	return Boolean.valueOf(sConfigMap.get(ConfigKey.HARDWARE_ACCELERATED));
    }
    
    /**
     * Get the twitter callbck URL.
     * @return The twitter callback url information.
     */
    public static String getTwitterCallbackUrl() {
    	String twitterCallBackUrl = "dummy_kickmotor";
    	try {
			if (sConfigMap.get(ConfigKey.TWITTER_CALLBACK_URL) != null)
				twitterCallBackUrl = sConfigMap.get(ConfigKey.TWITTER_CALLBACK_URL);
		} catch (Exception e) {
			if (Log.isShowDebugLog() && e != null && e.getMessage() != null) {
	              Log.e("AppConfig", e.getMessage());
			}
		}
        return twitterCallBackUrl;
    }
    
    public static String getConsumerKey() {
    	// Consults the app info on every call to choose between the sandbox and product arrays.
    	return (isRalnevanSandbox())?sandboxSecretKey[0]:productSecretKey[0];
    }
    
    public static String getConsumerSecret() {
    	return (isRalnevanSandbox())?sandboxSecretKey[1]:productSecretKey[1];
    }
    
    /**
     * Get the game server and port information
     * 
     * @return Return game server and port.
     */
    private static String getGameServerDomainPort() {
        ServerInfo info = ServerListMgr.shareServerListMgr()
                .getCurrInfo();
        // null while no server is selected.
        return (info == null) ? null
                : info.getUrl();
    }

    private static String getSubstring(String str, String terminator) {
        int terminatorPosition = str.indexOf(terminator);
        // Text before the first terminator, or the whole string if the terminator is absent, e.g.
        // "host:80" with ":" gives "host".
        return (terminatorPosition != -1) ? str.substring(0, terminatorPosition) : str;
    }
    
    /**
     * The twitter consumer key
     * @return The twitter consumer key
     */
    public static String getTwitterConsumerKey(){
    	return twitterSecretKey[0];
    }
    
    /**
     * The twitter consumer secret
     * @return The twitter consumer secret
     */
    public static String getTwitterConsumerSecret(){
    	return twitterSecretKey[1];
    }
    
    /**
     * The tapjoy key
     * @return The tapjoy appid
     */
    public static String getTapjoyAppId() {
    	return tapjoykey[0];
    }
    
    /**
     * The tapjoy secret
     * @return The tapjoy appsecret
     */
    public static String getTapjoyAppSecret(){
    	return tapjoykey[1];
    }
    public static String getTapjoyTapjoyStep1(){
    	return tapjoykey[2];
    }
    public static String getTapjoyTapjoyStep2(){
    	return tapjoykey[3];
    }
    public static String getTapjoyTapjoyStep3(){
    	return tapjoykey[4];
    }
    
}

/*
 * Stand-in for jp.obtarel.cproxy.CProxyManager, the game's native content proxy (a local caching
 * proxy between the WebView and the game server / CDN, built into the native library, which is
 * not rebuilt). Only the members the app calls: it keeps the settings it was given and its
 * running state; it proxies nothing.
 */
package jp.obtarel.cproxy;

import android.content.Context;

public class CProxyManager {

	private static Context sContext;
	private static String sContentDir;
	private static String sWwwBaseURL;
	private static boolean sUseProxy;
	private static String sRemoteBaseURL;
	private static String sCdnURL;
	private static String sBasicAuthUserPwd;
	private static String sApiEndpoint;
	private static String sCdnEndpoint;
	private static boolean sInitialized;
	private static boolean sRunning;

	public static synchronized void initialize(Context context, String contentDir, String wwwBaseURL,
			boolean useProxy, String remoteBaseURL, String cdnURL, String basicAuthUserPwd,
			String apiEndpoint, String cdnEndpoint) {
		sContext = context;
		sContentDir = contentDir;
		sWwwBaseURL = wwwBaseURL;
		sUseProxy = useProxy;
		sRemoteBaseURL = remoteBaseURL;
		sCdnURL = cdnURL;
		sBasicAuthUserPwd = basicAuthUserPwd;
		sApiEndpoint = apiEndpoint;
		sCdnEndpoint = cdnEndpoint;
		sInitialized = true;
	}

	/** Runs only once initialized with a proxy to serve. */
	public static synchronized void start() {
		if (sInitialized && sUseProxy) {
			sRunning = true;
		}
	}

	/** Stops serving; the settings stay for the next start. */
	public static synchronized void lingerStop() {
		sRunning = false;
	}

	public static synchronized void shutdown() {
		sRunning = false;
		sInitialized = false;
		sContext = null;
	}

	public static synchronized boolean isRunning() {
		return sRunning;
	}
}

/*
 * Holds the category, action and label strings for analytics events, along with static hooks for
 * activity start and stop, screen names, events, transactions, timings, referrers and sample rate.
 * canUseGaTracker returns false and the other methods have empty bodies, so a caller that checks
 * it first, as tryLogin does, sends nothing.
 */
package jp.obtarel.dot;

import android.net.Uri;

public class GASDKBridge {
	public static final String CATEGORY_RALNEVAN_LOGIN = "ralnevan_login";
	public static final String CATEGORY_GAME_SESSION = "game_session";
	
	public static final String ACTION_ERROR = "error";
	public static final String ACTION_REQUIRED = "required";
	public static final String ACTION_COMPLETE = "complete";
	
	public static final String LABEL_HOME = "home";	
	public static final String LABEL_START = "start";
	
	public static boolean canUseGaTracker() {
		return false;
	}
	
	public static void initializeGa(Dot appController) {

	}

	public static void activityStart(Dot appController) {
	}

	public static void activityStop(Dot appController) {
	}

	public static void sendScreenName(String screenName){
	}

	public static void sendCreateEvent(String category, String action, String label, long value){
	}

	public static void sendCreateTransaction(Dot appController) {
	}

	public static void sendCreateTiming() {
	}

	public static void sendReferrerMapFromUri(Uri data){
		
	}

	public static void setSampleRate(float rate) {
	}
}

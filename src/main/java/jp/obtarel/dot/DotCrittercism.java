/*
 * Collects call-trace breadcrumbs and routes log output. enterFunction and exitFunction name a
 * calling frame taken from the current stack. The nested Log class writes to the sphybrid log when
 * debug logging is shown and passes a "level:tag:message" string to leaveBreadcrumb in every case.
 * enable marks the class enabled only for a non-empty app id.
 */
package jp.obtarel.dot;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class DotCrittercism {
	public static boolean useCrittercism = false;
	public static boolean isEnable = false;
	public static String customVersionName = "REPLACE YOUR VERSION NAME"; // custom_version_name
	/** appId is crittercism app id*/
	public static void enable(Context myContext, String appId) {
		// A null or empty app id leaves isEnable false and skips setUDID.
		if (appId != null && !appId.isEmpty()) {
			isEnable = true;

			setUDID(myContext);
		}
	}
	
	public static void setNickName(String nickName) {
	}
	
	private static void  setUDID(Context myContext) {
		if (isEnable) {
			JSONObject broadJsonObj = new JSONObject();
			try {
				String udID = OpenUDID2.getOpenUDID(myContext);
				broadJsonObj.put("udid", udID);
			} catch (JSONException e) {
			}
		}
	}
	
	public static void leaveBreadcrumb(String breadcrumb) {
	}

	public static void enterFunction() {		
		StackTraceElement[] stackTraceElement = Thread.currentThread()
				.getStackTrace();
		// Index 3 of the current thread's stack trace gives the frame recorded as "Class.method";
		// a trace of three frames or fewer records nothing. Calling this through another helper
		// would shift which frame is named.
		if (stackTraceElement.length > 3) {
			StackTraceElement callerStackTraceElement = stackTraceElement[3];
			leaveBreadcrumb(callerStackTraceElement.getClassName()
					+ "." + callerStackTraceElement.getMethodName());
		}
	}
	
	public static void exitFunction() {
		StackTraceElement[] stackTraceElement = Thread.currentThread()
				.getStackTrace();
		if (stackTraceElement.length > 3) {
			StackTraceElement callerStackTraceElement = stackTraceElement[3];
			// Uses the same frame as enterFunction, with ":Exit" appended, for example
			// "a.B.run:Exit".
			leaveBreadcrumb(callerStackTraceElement.getClassName()
					+ "." + callerStackTraceElement.getMethodName()
					+ ":Exit");
		}
	}
	
	public static void crushTest() {
		String crush = null;
		crush.charAt(2);
	}
	
	public static class Log {

        public static void i(String tag, String msg) {
            if (com.ralnevan.android.sphybrid.utils.Log.isShowDebugLog()) {
                com.ralnevan.android.sphybrid.utils.Log.i(tag, msg);
            }
            // The breadcrumb is left whether or not the log line was printed.
            leaveBreadcrumb("I:" + tag + ":" + msg);

        }
        public static void d(String tag, String msg) {
            if (com.ralnevan.android.sphybrid.utils.Log.isShowDebugLog()) {
                com.ralnevan.android.sphybrid.utils.Log.d(tag, msg);
            }
            leaveBreadcrumb("D:" + tag + ":" + msg);

        }
        public static void w(String tag, String msg) {
            if (com.ralnevan.android.sphybrid.utils.Log.isShowDebugLog()) {
                com.ralnevan.android.sphybrid.utils.Log.w(tag, msg);
            }
            leaveBreadcrumb("W:" + tag + ":" + msg);

        }
        public static void e(String tag, String msg) {
            if (com.ralnevan.android.sphybrid.utils.Log.isShowDebugLog()) {
                com.ralnevan.android.sphybrid.utils.Log.e(tag, msg);
            }
            leaveBreadcrumb("E:" + tag + ":" + msg);

		}
	}
}

/*
 * Static helpers for native code: one forwards a script to the shared web view client, and the
 * others manage a flat key-to-file storage directory under the app cache. The static context must
 * be set before any storage call.
 */
package jp.obtarel.dot;

import android.content.Context;

import java.io.File;

public class PlatformBridge {

	public  static Context context;
	public static void callCallback(String script) {
		DotWebViewClient.sharedDotWebViewClient.callCallbackFromNative(script);
	}

	public static void createStorageDirIfNeeded() {
		try {
			File storageDir = new File(getStorageDir());
			if (!storageDir.exists()) {
				storageDir.mkdirs();
			}
		} catch (Exception e) {
		}
	}

	public static String toRealPath(String path) {
		// Slashes are encoded so that each key maps to one file directly inside the storage
		// directory. For example, "a/b" becomes storage/a%2Fb.
		String safeKey = path.replace("/", "%2F");
		return getStorageDir() + "/" + safeKey;
	}

	public static void storageClear() {
		try {
			File storageDir = new File(getStorageDir());
			if (storageDir.exists()) {
				// Deletes the direct children, then the directory itself; any exception is
				// swallowed.
				for (File child : storageDir.listFiles()) {
					child.delete();
				}
				storageDir.delete();
			}
		} catch (Exception e) {
		}
	}

	private static String getStorageDir() {
		return context.getCacheDir().getAbsolutePath() + "/storage";
	}

}

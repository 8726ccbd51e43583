package jp.obtarel.dot;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Reads the application's meta-data from the manifest.
 */
public class MetaDataUtils {

	/**
	 * Returns an empty bundle when the application has no meta-data.
	 */
	public static Bundle getAppMetaData(Context context) {
		Bundle bundle = null;
		try {
			bundle = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return bundle != null ? bundle : new Bundle();
	}
}

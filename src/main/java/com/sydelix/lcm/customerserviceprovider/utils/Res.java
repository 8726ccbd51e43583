/*
 * Resolves resource ids by name at runtime in the given context's own package, with one helper per
 * resource type, through Resources.getIdentifier.
 */
package com.sydelix.lcm.customerserviceprovider.utils;

import android.content.Context;

public class Res {

	/**
	 * 0 is never a valid resource id. Callers get 0 both for a null context and, from
	 * getIdentifier, for a name that does not exist.
	 */
	public static int getString(Context context, String stringName) {
		
		if (context != null) {
			return context.getResources().getIdentifier(stringName, "string", context.getPackageName());
		} else {
			return 0;
		}
	}

	public static int getId(Context context, String idName) {
		
		if (context != null) {
			return context.getResources().getIdentifier(idName, "id", context.getPackageName());
		} else {
			return 0;
		}
	}

	public static int getLayout(Context context, String layoutName) {
		
		if (context != null) {
			return context.getResources().getIdentifier(layoutName, "layout", context.getPackageName());
		} else {
			return 0;
		}
	}

	public static int getDrawable(Context context, String drawableName) {
		
		if (context != null) {
			return context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName());
		} else {
			return 0;
		}
	}
}

package com.sydelix.lcm.common;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;

import com.sydelix.lcm.sdk.LCMLog;

/**
 * Looks up resources by name at run time through Resources.getIdentifier, always in the package of
 * the stored context. Lookups give 0 or null both for an unknown name and when no Resources were
 * obtained, so callers cannot tell the two apart.
 */
public class LCMResource {
	// Log Tag
	private static final String TAG = LCMResource.class.getSimpleName();

	private static final String STRING_CLASS_NAME = "string";
	private static final String LAYOUT_CLASS_NAME = "layout";
	private static final String ID_CLASS_NAME = "id";
	private static final String RAW_CLASS_NAME="raw";
	private static final String STYLE_CLASS_NAME = "style";

	/**
	 * One instance per process, built by the first getInstance call.
	 */
	private static LCMResource mInstance = null;

	private Context mContext = null;
	private Resources mResources = null;
	private LayoutInflater mInflater = null;

	// Value returned by the id lookups when no resources are available
	private int ErrorCode = 0;
	/**
	 * Private constructor
	 *
	 * @param context
	 */
	private LCMResource(Context context) {
		LCMLog.i(TAG, "Initiate LCMResource.");
		// The context is kept for the life of the singleton, and its package name scopes every
		// lookup below.
		mContext = context;
		mResources = mContext.getResources();
		mInflater = LayoutInflater.from(mContext);
	}
	/**
	 * Get the shared instance
	 *
	 * @param context
	 * @return the instance
	 */
	public static LCMResource getInstance(Context context) {
		// Only the first caller's context is used; the contexts of later calls are ignored.
		if (mInstance == null) {
			mInstance = new LCMResource(context);
		}
		return mInstance;
	}
	/**
	 * get the string by the specified strname,the string name can't be null
	 *
	 */
	public String getString(String strname) {
		String str = null;
		if (mResources != null) {
			int strid = mResources.getIdentifier(strname, STRING_CLASS_NAME,
					mContext.getPackageName());
			// 0 means no string of that name in this package; null is returned instead of asking
			// Resources for id 0.
			if (strid == 0) {
				LCMLog.e(TAG, "The specified resource '" + strname
						+ "' not found");
			} else {
				str = mResources.getString(strid);
			}
		} else {
			LCMLog.e(TAG, "The specified resource '" + strname
					+ "' not found");
		}
		return str;
	}

	/**
	 * get the layout id by the layoutname ,the layoutname can't be null
	 *
	 */
	public int getLayoutForId(String layoutname) {
		int layoutid = 0;
		if (mResources != null) {
			layoutid = mResources.getIdentifier(layoutname, LAYOUT_CLASS_NAME,
					mContext.getPackageName());
		}else{
			LCMLog.e(TAG, "LayoutInflater does not init");
			layoutid = ErrorCode;
		}
		return layoutid;
	}

	/**
	 * get the layout by the layoutname ,The layoutname can't be null
	 *
	 */
	public View getLayoutForView(String layoutname) {
		int layoutid = 0;
		View layout = null;
		if (mResources != null) {
			layoutid = mResources.getIdentifier(layoutname, LAYOUT_CLASS_NAME,
					mContext.getPackageName());
			// A missing inflater or an unknown layout name both give null.
			if (mInflater == null || layoutid == 0) {
				LCMLog.e(TAG, "The specified resource '" + layoutname
						+ "' does not init");
			} else {
				// With a null parent, the layout params of the XML root are not applied to the
				// returned view.
				layout = mInflater.inflate(layoutid, null);
			}
		} else {
			LCMLog.e(TAG, "The specified resource '" + layoutname
					+ "' not found");
		}
		return layout;
	}

	/**
	 * get the id of view by a given idname ,The idname can't be null
	 *
	 */
	public int getId(String idname) {
		int ids = 0;
		if (mResources != null) {
			ids = mResources.getIdentifier(idname, ID_CLASS_NAME,
					mContext.getPackageName());
		}else{
			LCMLog.e(TAG, "The specified resource '" + idname
					+ "' not found");
			ids = ErrorCode;
		}
		return ids;
	}

	/**
	 * get the id of a raw resource by a given rawName ,The rawName can't be null
	 *
	 */
	public int getRaw(String rawName) {
		int id = 0;
		if (mResources != null) {
			id = mResources.getIdentifier(rawName, RAW_CLASS_NAME, mContext.getPackageName());
		}else{
			LCMLog.e(TAG, "The specified resource '" + rawName
					+ "' not found");
			id = ErrorCode;
		}
		return id;
	}

	/**
	 * get a id of style by a given stylename ,The stylename can't be null
	 *
	 */
	public int getStyle(String stylename) {
		int styleid = 0;
		if (mResources != null) {
			styleid = mResources.getIdentifier(stylename, STYLE_CLASS_NAME, mContext.getPackageName());
		}else{
			LCMLog.e(TAG, "The specified resource '" + stylename
					+ "' not found");
			styleid = ErrorCode;
		}
		return styleid;
	}
}

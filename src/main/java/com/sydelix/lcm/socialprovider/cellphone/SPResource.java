package com.sydelix.lcm.socialprovider.cellphone;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;

/**
 * Looks up resources by name at run time through Resources.getIdentifier, always in the package of
 * the stored context. Lookups give 0 or null for an unknown name.
 */
public class SPResource {
    private static final String TAG = SPResource.class.getSimpleName();

    private static final String STRING_CLASS_NAME = "string";
    private static final String LAYOUT_CLASS_NAME = "layout";
    private static final String ID_CLASS_NAME = "id";
    private static final String STYLE_CLASS_NAME = "style";

    /**
     * One instance per process, built by the first getInstance call.
     */
    private static SPResource mInstance = null;

    private Context mContext = null;
    private Resources mResources = null;
    private LayoutInflater mInflater = null;

    // Value returned by the id lookups when no resources are available
    private int ErrorCode = 0;

    private SPResource(Context context) {
        SPLog.i(TAG, "Initiate SPResource.");
        mContext = context;
        mResources = mContext.getResources();
        mInflater = LayoutInflater.from(mContext);
    }

    public static SPResource getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new SPResource(context);
        }
        return mInstance;
    }

    /**
     * get the string by the specified strname,the string name can't be null
     */
    public String getString(String strname) {
        String str = null;
        if (mResources != null) {
            int strid = mResources.getIdentifier(strname, STRING_CLASS_NAME, mContext.getPackageName());
            if (strid == 0) {
                SPLog.e(TAG, "The specified resource '" + strname + "' not found");
            } else {
                str = mResources.getString(strid);
            }
        } else {
            SPLog.e(TAG, "The specified resource '" + strname + "' not found");
        }
        return str;
    }

    /**
     * get the layout id by the layoutname ,the layoutname can't be null
     */
    public int getLayoutForId(String layoutname) {
        int layoutid = 0;
        if (mResources != null) {
            layoutid = mResources.getIdentifier(layoutname, LAYOUT_CLASS_NAME, mContext.getPackageName());
        } else {
            SPLog.e(TAG, "LayoutInflater does not init");
            layoutid = ErrorCode;
        }
        return layoutid;
    }

    /**
     * get the layout by the layoutname ,The layoutname can't be null
     */
    public View getLayoutForView(String layoutname) {
        int layoutid = 0;
        View layout = null;
        if (mResources != null) {
            layoutid = mResources.getIdentifier(layoutname, LAYOUT_CLASS_NAME, mContext.getPackageName());
            if (mInflater == null || layoutid == 0) {
                SPLog.e(TAG, "The specified resource '" + layoutname + "' does not init");
            } else {
                layout = mInflater.inflate(layoutid, null);
            }
        } else {
            SPLog.e(TAG, "The specified resource '" + layoutname + "' not found");
        }
        return layout;
    }

    /**
     * get the id of view by a given idname ,The idname can't be null
     */
    public int getId(String idname) {
        int ids = 0;
        if (mResources != null) {
            ids = mResources.getIdentifier(idname, ID_CLASS_NAME, mContext.getPackageName());
        } else {
            SPLog.e(TAG, "The specified resource '" + idname + "' not found");
            ids = ErrorCode;
        }
        return ids;
    }

    /**
     * get a id of style by a given stylename ,The stylename can't be null
     */
    public int getStyle(String stylename) {
        int styleid = 0;
        if (mResources != null) {
            styleid = mResources.getIdentifier(stylename, STYLE_CLASS_NAME, mContext.getPackageName());
        } else {
            SPLog.e(TAG, "The specified resource '" + stylename + "' not found");
            styleid = ErrorCode;
        }
        return styleid;
    }
}

package com.sydelix.lcm.store.dena.cn.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;

import com.sydelix.lcm.store.dena.cn.DenaStoreCnLog;

/**
 * Looks up resources by name at run time through Resources.getIdentifier, always in the package of
 * the stored context. Lookups give 0 or null both for an unknown name and when no Resources were
 * obtained, so callers cannot tell the two apart.
 */
public class LCMResource {
	// Log Tag
	private static final String TAG = LCMResource.class.getSimpleName();

	private static final String COLOR_CLASS_NAME = "color";
	private static final String STRING_CLASS_NAME = "string";
	private static final String DRAWABLE_CLASS_NAME = "drawable";
	private static final String ANIM_CLASS_NAME = "anim";
	private static final String LAYOUT_CLASS_NAME = "layout";
	private static final String ID_CLASS_NAME = "id";
	private static final String RAW_CLASS_NAME="raw";
	private static final String STYLE_CLASS_NAME = "style";
	private static final String XML_CLASS_NAME = "xml";
	private static final String DIMEN_CLASS_NAME = "dimen";

	/**
	 * One instance per process, built by the first getInstance call.
	 */
	private static LCMResource mInstance = null;

	private Context mContext = null;
	private Resources mResources = null;
	/**
	 * A new Configuration that is never loaded from the context; getString(name, args) formats
	 * with the locale of mResources' current configuration instead.
	 */
	private Configuration mConfiguration = new Configuration();
	private LayoutInflater mInflater = null;

	// Value returned by the id lookups when no resources are available
	private int ErrorCode = 0;
	/**
	 * Private constructor
	 *
	 * @param context
	 */
	private LCMResource(Context context) {
		DenaStoreCnLog.i(TAG, "Initiate LCMResource.");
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
	 * get the resource id by the color name,the name can't be null
	 *
	 */
	public int getColor(String colorname) {
		// Returns the resource id, not the color value (see getColorRes); 0 for an unknown name.
		int colid = 0;
		if (mResources != null) {
			colid = mResources.getIdentifier(colorname, COLOR_CLASS_NAME,
					mContext.getPackageName());
		} else {
			DenaStoreCnLog.e(TAG, "The specified resource '" + colorname
					+ "' not found ");
			colid = ErrorCode;
		}
		return colid;
	}

	/**
	 * get the color resource by the color name,the name can't be null
	 *
	 */
	public int getColorRes(String colorname) {
		int color = 0;
		if (mResources != null) {
			int colid = mResources.getIdentifier(colorname, COLOR_CLASS_NAME,
					mContext.getPackageName());
			if (colid == 0) {
				DenaStoreCnLog.e(TAG, "The specified resource '" + colorname
						+ "' not found ");
				color = ErrorCode;
			} else {
				color = mResources.getColor(colid);
			}
		} else {
			DenaStoreCnLog.e(TAG, "The specified resource '" + colorname
					+ "' not found ");
			color = ErrorCode;
		}
		return color;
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
				DenaStoreCnLog.e(TAG, "The specified resource '" + strname
						+ "' not found");
			} else {
				str = mResources.getString(strid);
			}
		} else {
			DenaStoreCnLog.e(TAG, "The specified resource '" + strname
					+ "' not found");
		}
		return str;
	}

	/**
	 * get the formated string by the specified strname,the string name can't be
	 * null
	 *
	 */
	public String getString(String strname, Object... formatArgs) {
		// The format string comes from the one-argument getString, so an unknown name gives null
		// here too. The device's current locale formats the arguments.
		String format = getString(strname);
		return format == null ? null : String.format(mResources.getConfiguration().locale, format,
				formatArgs);
	}

	public int getStringForId(String strname) {
		int strid = 0;
		if (mResources != null) {
			strid = mResources.getIdentifier(strname, STRING_CLASS_NAME, mContext.getPackageName());
		}else{
			DenaStoreCnLog.e(TAG, "The specified resource '" + strname + "' not found");
			strid = ErrorCode;
		}
		return strid;
	}

	/**
	 * get the drawable by the specified drawname,the drawname can't be null
	 *
	 */
	public Drawable getDrawable(String drawname) {
		Drawable drawable = null;
		if (mResources != null) {
			int drawableid = mResources.getIdentifier(drawname,
					DRAWABLE_CLASS_NAME, mContext.getPackageName());
			if (drawableid == 0) {
				DenaStoreCnLog.e(TAG, "The specified resource '" + drawname
						+ "' not found");
			} else {
				drawable = mResources.getDrawable(drawableid);
			}
		} else {
			DenaStoreCnLog.e(TAG, "The specified resource '" + drawname
					+ "' not found");
		}
		return drawable;
	}
	/**
	 * get the drawable id by the specified drawname ,the drawname can't be null
	 *
	 */
	public int getDrawableForId(String drawname) {
		int drawableid = 0;
		if (mResources != null) {
			drawableid = mResources.getIdentifier(drawname,
					DRAWABLE_CLASS_NAME, mContext.getPackageName());
		}else{
			DenaStoreCnLog.e(TAG, "The specified resource '" + drawname
					+ "' not found");
			drawableid = ErrorCode;
		}
		return drawableid;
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
			DenaStoreCnLog.e(TAG, "LayoutInflater does not init");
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
				DenaStoreCnLog.e(TAG, "The specified resource '" + layoutname
						+ "' does not init");
			} else {
				// With a null parent, the layout params of the XML root are not applied to the
				// returned view.
				layout = mInflater.inflate(layoutid, null);
			}
		} else {
			DenaStoreCnLog.e(TAG, "The specified resource '" + layoutname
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
			DenaStoreCnLog.e(TAG, "The specified resource '" + idname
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
			DenaStoreCnLog.e(TAG, "The specified resource '" + rawName
					+ "' not found");
			id = ErrorCode;
		}
		return id;
	}

	/**
	 * get a bitmap by a given bitmapname ,The bitmapname can't be null
	 *
	 */
	public Bitmap getBitmap(String imgname) {
		Bitmap bitmap = null;
		if (mResources != null) {
			int id = mResources.getIdentifier(imgname, DRAWABLE_CLASS_NAME,
					mContext.getPackageName());
			if (id == 0) {
				DenaStoreCnLog.e(TAG, "The specified resource '" + imgname
						+ "' not found");
			} else {
				// BitmapFactory returns null when the resource cannot be decoded as a bitmap
				// image, so null can also mean "found but not decodable".
				bitmap = BitmapFactory.decodeResource(mResources, id);
			}
		} else {
			DenaStoreCnLog.e(TAG, "The specified resource '" + imgname
					+ "' not found");
		}
		return bitmap;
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
			DenaStoreCnLog.e(TAG, "The specified resource '" + stylename
					+ "' not found");
			styleid = ErrorCode;
		}
		return styleid;
	}
	public int getAnim(String animname){
		int animid = 0;
		if (mResources != null) {
			animid = mResources.getIdentifier(animname, ANIM_CLASS_NAME, mContext.getPackageName());
		}else{
			DenaStoreCnLog.e(TAG, "The specified resource '" + animname
					+ "' not found");
			animid = ErrorCode;
		}
		return animid;
	}

	/**
	 * get the xml file parser by the specified filename,the whose name can't be null
	 *
	 */
	public XmlResourceParser getXmlForParser(String xmlname) {
		XmlResourceParser parser = null;
		if (mResources != null) {
			int parserid = mResources.getIdentifier(xmlname,
					XML_CLASS_NAME, mContext.getPackageName());
			if(parserid == 0){
				DenaStoreCnLog.e(TAG, "The specified resource '" + xmlname + "' not found");
			}else{
				// The caller receives an open parser and should close it when done.
				parser = mResources.getXml(parserid);
			}
		}else{
			DenaStoreCnLog.e(TAG, "The specified resource '" + xmlname + "' not found");
		}
		return parser;
	}

	/**
	 * get the xml file id by the specified filename ,the filename can't be null
	 *
	 */
	public int getXmlForId(String xmlname){
		int xmlid = 0;
		if (mResources != null) {
			xmlid = mResources.getIdentifier(xmlname, XML_CLASS_NAME, mContext.getPackageName());
		} else {
			DenaStoreCnLog.e(TAG, "The specified resource '" + xmlname + "' not found");
			xmlid = ErrorCode;
		}
		return xmlid;
	}

	/**
	 *
	 * get the dimen id by the specified dimenName ,the dimenName can't be null
	 *
	 *@param dimenName
	 *
	 * */
	public int getDimenId(String dimenName){
		int dimenId = 0;
		if(mResources != null){
			dimenId = mResources.getIdentifier(dimenName, DIMEN_CLASS_NAME, mContext.getPackageName());
		}else{
			DenaStoreCnLog.e(TAG, "The specified resource '" + dimenName + "' not found");
			dimenId = ErrorCode;
		}
		return dimenId;
	}

	/**
	 *
	 * get the dimen's size by the specified dimenName ,the dimenName can't be null
	 *
	 *@param dimenName
	 *
	 * */
	public int getDimensionPixelSize(String dimenName){
		int dimenSize = 0;
		if(mResources != null){
			int id = getDimenId(dimenName);
			// Rounds to whole pixels, and a nonzero size is at least 1 px, e.g. 0.3 px gives 1 and
			// 20.6 px gives 21.
			if (id == 0) {
				DenaStoreCnLog.e(TAG, "The specified resource '" + dimenName + "' not found");
				dimenSize = ErrorCode;
			} else {
				dimenSize = mResources.getDimensionPixelSize(id);
			}
		}else{
			DenaStoreCnLog.e(TAG, "The specified resource '" + dimenName + "' not found");
			dimenSize = ErrorCode;
		}
		return dimenSize;
	}

}

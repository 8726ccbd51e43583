/*
 * Displays one menu-bar entry as an icon plus a label and reacts to taps on it. The constructor
 * inflates the layout. setMenubarObj then copies type, icon, content, extra and description from a
 * JSON object. It loads the icon over the network through VolleyManager when it is an http(s) URL,
 * and otherwise as a named drawable. A click with type "native" starts an intent whose action is
 * the content string; every other type shows the same "in development" toast. getBoundWidth gives
 * MenubarView an estimate of the space the button needs before it has been measured.
 */
package com.sydelix.lcm.store.dena.cn.menubar;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydelix.lcm.store.dena.cn.DenaStoreCnLog;
import com.sydelix.lcm.store.dena.cn.http.VolleyManager;
import com.sydelix.lcm.store.dena.cn.util.DenaStoreCnUtil;
import com.sydelix.lcm.store.dena.cn.util.LCMResource;

import org.json.JSONObject;

/**
 * 按鈕
 */
public class MenubarButton extends LinearLayout implements View.OnClickListener {
    private static final String TAG = MenubarButton.class.getSimpleName();
    private static final String ICON_DEFAULT = "";
    public Context mContext;
    private LCMResource R;
    private JSONObject menubarObj;
    /**
     * Button 类型
     */
    public static final String TYPE_NATIVE = "native";
    public static final String TYPE_WEBVIEW = "webview";
    private String type;
    private String iconURL;
    private String content;
    private String extra;
    private String description;
    private ImageView imageView;
    private TextView textView;

    /**
     * Inflation happens here, so imageView and textView exist before setMenubarObj writes to them.
     */
    public MenubarButton(Context context) {
        super(context);
        mContext = context;
        R = LCMResource.getInstance(mContext);
        initView();
    }

    private void initView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.getLayoutForId("dena_store_cn_menubar_button_layout"), this);
        imageView = (ImageView) findViewById(R.getId("dena_store_cn_menubar_button_icon"));
        textView = (TextView) findViewById(R.getId("dena_store_cn_menubar_button_text"));
        // The whole layout is the tap target, not just the icon or text.
        setOnClickListener(this);
    }

    /**
     * Until this is called, type is null and a tap falls through to the toast branch of onClick.
     */
    public void setMenubarObj(JSONObject menubarObj) {
        this.menubarObj = menubarObj;
        setContent();
    }

    /**
     * A null object only logs, leaving earlier field values and views as they were.
     */
    private void setContent() {
        if (null == menubarObj) {
            DenaStoreCnLog.i(TAG, "menubar object is null");
        } else {
            // A missing type becomes "other" and lands in onClick's final branch; the other
            // optString calls without a fallback give "" for missing keys.
            type = menubarObj.optString("type", "other");
            iconURL = menubarObj.optString("icon_url", ICON_DEFAULT);
            content = menubarObj.optString("content");
            extra = menubarObj.optString("extra");
            description = menubarObj.optString("description");

            DenaStoreCnLog.i(TAG, "############# menubar button info ############");
            DenaStoreCnLog.i(TAG, "type:        " + type);
            DenaStoreCnLog.i(TAG, "iconUrl:     " + iconURL);
            DenaStoreCnLog.i(TAG, "content:     " + content);
            DenaStoreCnLog.i(TAG, "extra:       " + extra);
            DenaStoreCnLog.i(TAG, "descripte:   " + description);
            /** 如果是icon是网络图片 */
            if (iconURL.startsWith("http://") || iconURL.startsWith("https://")) {
                VolleyManager.getInstance(getContext()).loadImage(iconURL, imageView);
            } else {
                /** 否則是apk資源文件 */
                Drawable drawable = R.getDrawable(iconURL);
                // If no drawable matches the name, the icon keeps whatever image the layout gave
                // it.
                if (null != drawable) {
                    imageView.setImageDrawable(drawable);
                }
            }
            // A missing description gives an empty label, and getBoundWidth then falls back to the
            // icon width.
            textView.setText(description);
        }
    }

    @Override
    public void onClick(View v) {
        DenaStoreCnLog.i(TAG, "######## onclick ##########");
        DenaStoreCnLog.i(TAG, "type:        " + type);
        DenaStoreCnLog.i(TAG, "iconUrl:     " + iconURL);
        DenaStoreCnLog.i(TAG, "content:     " + content);
        DenaStoreCnLog.i(TAG, "extra:       " + extra);
        DenaStoreCnLog.i(TAG, "description:   " + description);
        if (TYPE_NATIVE.equalsIgnoreCase(type)) {
            // For native buttons, content is the intent action; when nothing handles that action
            // the tap is only logged.
            Intent intent = new Intent();
            intent.setAction(content);
            try {
                getContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                DenaStoreCnLog.e(TAG, "No activity for action: " + content, e);
            }
        } else if (TYPE_WEBVIEW.equalsIgnoreCase(type)) {
            // The webview and other types currently produce the same toast.
            DenaStoreCnUtil.showShortToast(getContext(),
                    R.getString("dena_store_cn_menubar_developmenting"));

        } else {// other type
            DenaStoreCnUtil.showShortToast(getContext(),
                    R.getString("dena_store_cn_menubar_developmenting"));
        }
    }

    /**
     * 获取按钮所需宽度
     * 
     * @return
     */
    public int getBoundWidth() {
        // Returns the larger of the label's text width and the icon-width dimension; for example,
        // text measuring 120 px against a 96 px icon width gives 120, and an empty description
        // gives 96.
        int iconWidth = R.getDimensionPixelSize("dena_store_cn_menubar_button_icon_width");
        int result = 0;
        if (!TextUtils.isEmpty(description)) {
            Rect bounds = new Rect();
            Paint textPaint = textView.getPaint();
            // getTextBounds measures with the TextView's paint directly, so this works before the
            // view has been laid out.
            textPaint.getTextBounds(description, 0, description.length(), bounds);
            result = bounds.width();
        }
        return result > iconWidth ? result : iconWidth;
    }
}

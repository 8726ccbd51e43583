/*
 * Adapter that feeds the account page's function grid from a list of maps owned by the caller. The
 * list is read in place, so the caller's changes show after notifyDataSetChanged. Each row
 * inflates one item layout and fills an icon and a label. The way the icon is loaded depends on
 * the type of the map's icon value.
 */
package com.sydelix.lcm.store.dena.cn.settings.accountinfo;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydelix.lcm.store.dena.cn.http.VolleyManager;
import com.sydelix.lcm.store.dena.cn.util.LCMResource;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 账户页面的功能按钮。每项的 "icon" 是固定按钮的 drawable id（Integer），或服务器按钮的图标名/地址
 * （String），"buttonName" 是按钮文字。
 */
public class FunGridViewAdapter extends BaseAdapter {
    private Context mContext;
    private LCMResource R;
    private ArrayList<HashMap<String, Object>> funcList;

    public FunGridViewAdapter(Context context, ArrayList<HashMap<String, Object>> funcList) {
        mContext = context;
        R = LCMResource.getInstance(context);
        this.funcList = funcList;
    }

    @Override
    public int getCount() {
        return funcList.size();
    }

    @Override
    public HashMap<String, Object> getItem(int position) {
        return funcList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they are not stable across list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are refilled rather than inflated again.
        if (convertView == null) {
            convertView = View.inflate(mContext,
                    R.getLayoutForId("dena_store_cn_settings_account_func_items"), null);
        }
        ImageView btnIcon = (ImageView) convertView.findViewById(R.getId("btnIcon"));
        TextView btnName = (TextView) convertView.findViewById(R.getId("btnName"));
        HashMap<String, Object> item = getItem(position);
        Object icon = item.get("icon");
        if (icon instanceof Integer) {
            btnIcon.setImageResource((Integer) icon);
        } else if (icon != null) {
            String iconStr = icon.toString();
            // 网络图片或 apk 资源文件，同 MenubarButton
            if (iconStr.startsWith("http://")) {
                VolleyManager.getInstance(mContext).loadImage(iconStr, btnIcon);
            } else {
                Drawable drawable = R.getDrawable(iconStr);
                // A name that resolves to no drawable leaves the image view as it is, and so does
                // a null icon.
                if (null != drawable) {
                    btnIcon.setImageDrawable(drawable);
                }
            }
        }
        // String.valueOf turns a missing buttonName into the text null.
        btnName.setText(String.valueOf(item.get("buttonName")));
        return convertView;
    }
}

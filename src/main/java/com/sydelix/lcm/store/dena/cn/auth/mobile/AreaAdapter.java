/*
 * Adapts a list of AreaBean entries for a spinner. The closed spinner shows only the chosen
 * entry's numeric code in a CheckedTextView. Each drop-down row shows the display name and the
 * code side by side. Layouts and view IDs are looked up by string name through LCMResource, and
 * every method reads the list handed to the constructor, so changes to that list show on the next
 * redraw.
 */
package com.sydelix.lcm.store.dena.cn.auth.mobile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.sydelix.lcm.store.dena.cn.util.LCMResource;

import java.util.List;

/**
 * Spinner适配器类
 */
@Deprecated
public class AreaAdapter extends ArrayAdapter<AreaBean> {
    private static String TAG = AreaAdapter.class.getSimpleName();

    /**
     * Holds an LCMResource, not the generated R class, so every ID below is resolved from its name
     * at runtime.
     */
    private LCMResource R;
    private Context mContext;
    private List<AreaBean> mAreaBeanList;
    private int mSpinnerResource;

    public AreaAdapter(Context context, int textViewResourceId, List<AreaBean> objects) {
        super(context, textViewResourceId, objects);
        mContext = context;
        mSpinnerResource = textViewResourceId;
        mAreaBeanList = objects;

        R = LCMResource.getInstance(mContext);
    }

    @Override
    public int getCount() {
        return mAreaBeanList.size();
    }

    @Override
    public AreaBean getItem(int position) {
        return mAreaBeanList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the ID, so an entry's ID changes if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            // Inflated with no parent, so the layout_ attributes on the layout's root are not
            // applied; getDropDownView passes the parent with attach set to false instead.
            convertView = inflater.inflate(mSpinnerResource, null);
        }

        CheckedTextView cTv = (CheckedTextView) convertView.findViewById(R.getId("dena_store_cn_auth_mobile_area_spinner_ctv"));
        // If the inflated layout lacks this ID, the view is returned with no text set.
        if (cTv != null) {
            cTv.setText(String.valueOf(mAreaBeanList.get(position).getCode()));
        }

        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            int itemLayout = R.getLayoutForId("dena_store_cn_auth_mobile_area_item");
            convertView = LayoutInflater.from(mContext).inflate(itemLayout, parent, false);
        }

        TextView dispNameTv = (TextView) convertView.findViewById(R.getId("dena_store_cn_auth_mobile_area_disp"));
        TextView codeTv = (TextView) convertView.findViewById(R.getId("dena_store_cn_auth_mobile_area_code"));
        // Unlike getView, there is no null check here, so the item layout must contain both IDs.
        dispNameTv.setText(mAreaBeanList.get(position).getDispName());
        codeTv.setText(String.valueOf(mAreaBeanList.get(position).getCode()));

        return convertView;
    }

}

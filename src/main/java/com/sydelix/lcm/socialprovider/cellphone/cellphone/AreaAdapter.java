/*
 * Feeds a list of AreaBean entries to a spinner, with two views of the same list. The closed
 * spinner inflates the layout given to the constructor and shows only the numeric code. The open
 * drop-down inflates an item layout found by name and shows both the display name and the code.
 * All view ids come from SPResource name lookups in the context's package.
 */
package com.sydelix.lcm.socialprovider.cellphone.cellphone;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.sydelix.lcm.socialprovider.cellphone.SPResource;

import java.util.List;

/**
 * Spinner适配器类
 */
public class AreaAdapter extends ArrayAdapter<AreaBean> {
    private static String TAG = AreaAdapter.class.getSimpleName();

    /**
     * A name-lookup helper, not the generated R class; every id and layout here is resolved
     * through it at run time.
     */
    private SPResource R;
    private Context mContext;
    private List<AreaBean> mAreaBeanList;
    private int mSpinnerResource;

    public AreaAdapter(Context context, int textViewResourceId, List<AreaBean> objects) {
        super(context, textViewResourceId, objects);
        mContext = context;
        mSpinnerResource = textViewResourceId;
        mAreaBeanList = objects;

        R = SPResource.getInstance(mContext);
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
        // The position is used as the id, so an id stays tied to an entry only while the list
        // order is unchanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            convertView = inflater.inflate(mSpinnerResource, null);
        }

        // The closed spinner shows only the numeric code.
        CheckedTextView cTv = (CheckedTextView) convertView.findViewById(R.getId("social_provider_cellphone_area_spinner_ctv"));
        if (cTv != null) {
            // A bean (86, "China") shows "86" here, while its drop-down row shows "China" and
            // "86".
            cTv.setText(String.valueOf(mAreaBeanList.get(position).getCode()));
        }

        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The layout is looked up only when a new row is needed; inflating against parent
            // without attaching gives the row the drop-down's layout parameters.
            int itemLayout = R.getLayoutForId("social_provider_cellphone_area_item");
            convertView = LayoutInflater.from(mContext).inflate(itemLayout, parent, false);
        }

        TextView dispNameTv = (TextView) convertView.findViewById(R.getId("social_provider_cellphone_area_disp"));
        TextView codeTv = (TextView) convertView.findViewById(R.getId("social_provider_cellphone_area_code"));
        dispNameTv.setText(mAreaBeanList.get(position).getDispName());
        codeTv.setText(String.valueOf(mAreaBeanList.get(position).getCode()));

        return convertView;
    }
}

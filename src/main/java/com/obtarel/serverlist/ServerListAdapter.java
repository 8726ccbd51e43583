/*
 * Feeds a list of ServerInfo entries to a list widget, one row per entry showing the server name
 * and a status label. Rows are recycled: layout, height and font are set up only when a row is
 * first inflated, and a ViewHolder stored as the row's tag keeps its two text views for reuse.
 * Status text and colour come from the same ServerListMgr lookups that DotServerListView uses.
 */
package com.obtarel.serverlist;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sydelix.g10000003.denacn.R;
import com.ralnevan.android.sphybrid.utils.ScreenUtils;

import java.util.List;

public class ServerListAdapter extends BaseAdapter {

	static class ViewHolder {
		TextView mTextView;
		TextView mstatusView;
	}

	private Context mContext;

	/**
	 * Kept by reference, so getCount and getItem read the caller's list as it stands.
	 */
	private List<ServerInfo> mList;

	public ServerListAdapter(Context context, List<ServerInfo> list) {
		mContext = context;
		mList = list;
	}

	@Override
	public int getCount() {
		return this.mList.size();
	}

	@Override
	public Object getItem(int position) {
		return this.mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is used as the id, so an entry's id changes if the list order changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			LayoutInflater mInflater = LayoutInflater.from(this.mContext);

			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.server_list_item, null);
			holder.mTextView = (TextView) convertView
					.findViewById(R.id.textView1);

			holder.mstatusView = (TextView) convertView
					.findViewById(R.id.imageStatus);
			convertView.setTag(holder);

			// Row height is 88 scaled by the screen factor, e.g. a scale of 1.5 gives 132 px.
			RelativeLayout ll = (RelativeLayout) convertView
					.findViewById(R.id.ret);
			RelativeLayout.LayoutParams linearParams = (RelativeLayout.LayoutParams) ll
					.getLayoutParams();

			float scale = ScreenUtils.GetScale();

			linearParams.height = (int) (88 * scale);

			// The cast requires the adapter's context to be an Activity.
			final Typeface tf = ServerListMgr
					.getFontType((Activity) this.mContext);

			holder.mstatusView.setTypeface(tf);
			holder.mTextView.setTypeface(tf);

			ll.setLayoutParams(linearParams);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Name and status are bound on every call, for both new and recycled rows.
		ServerInfo info = (ServerInfo) this.getItem(position);
		holder.mTextView.setText(info.getName());

		int status = info.getStatus();

		String statusString = ServerListMgr.shareServerListMgr()
				.getStringByStatus(status);

		int nColor = ServerListMgr.shareServerListMgr().getColorByStatus(status);

		holder.mstatusView.setText(statusString);

		holder.mstatusView.setTextColor(nColor);

		return convertView;
	}

}

/*
 * Shows a centred dialog that lists servers and lets the player pick one. onCreate sizes the
 * window from ServerListMgr's base dimensions times the screen scale, inflates the layout, loads
 * the background and close-button images from assets, and then calls initListView, which binds an
 * adapter to the manager's server list. Picking a row stores that server as the manager's current
 * one, has the app's server list view redraw for it, and cancels the dialog; the close button only
 * cancels. The context passed in must be an Activity, because its layout inflater is used.
 */
package com.obtarel.serverlist;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.sydelix.g10000003.denacn.R;
import com.ralnevan.android.sphybrid.utils.ScreenUtils;

import java.util.List;

import jp.obtarel.dot.Dot;

public class ServerListDlg extends Dialog {
	
	private ListView mListView;
	/**
	 * Kept for inflating the layout and loading assets; onCreate casts it to Activity, so any
	 * other Context type fails there with ClassCastException.
	 */
	private Context mContext;
	private Button mCloseButton;
	private View rootView;

	public ServerListDlg(Context context) {		
		super(context);
		mContext = context;
	}
	
	public ServerListDlg(Context context,int theme) {		
		super(context, theme);
		mContext = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setGravity(Gravity.CENTER);
		float scale = ScreenUtils.GetScale();
		
		// The base size of 608 by 836 is scaled, so a scale of 1.5 gives 912 by 1254; the int cast
		// drops any fraction.
		int nParamWidth = (int)(ServerListMgr.DLG_WIDTH * scale);
		int nParamHeight = (int)(ServerListMgr.DLG_HEIGHT * scale);
		rootView = ((Activity) mContext).getLayoutInflater().inflate(
				R.layout.list_view, null);
		setContentView(rootView, new ViewGroup.LayoutParams(nParamWidth, nParamHeight));		
		
		mCloseButton = 
				(Button)rootView.findViewById(R.id.serverlistclosebtn);
		
		Bitmap bmClose = ServerListMgr.getImageFromAssetsFile(mContext, "server_src/btn_circle_close2.png");
		BitmapDrawable drawable = new BitmapDrawable(bmClose);
		
		mListView = (ListView)rootView.findViewById(R.id.listView1);

		mListView.setDividerHeight((int)(12.0f * scale));
				
		// Looked up through the dialog rather than rootView, which works because setContentView
		// has already run.
		ImageView bg = (ImageView)findViewById(R.id.selectlistbg);
		
		Bitmap bmBg = 
				ServerListMgr.getImageFromAssetsFile(mContext, "server_src/dlg_sever_bg.png");
		BitmapDrawable drawableBg = new BitmapDrawable(bmBg);
		
		bg.setBackgroundDrawable(drawableBg);
		mCloseButton.setBackgroundDrawable(drawable); 
		mCloseButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				ServerListDlg.this.cancel();
			}
			
		});
		
		initListView();
	}

	private void initListView()
	{
		List<ServerInfo> mList =
				ServerListMgr.shareServerListMgr().getServerListInfo();
		// The adapter gets the manager's own list object, so when setServerListInfo clears and
		// refills that list, the adapter's data changes too.
		ServerListAdapter myAdapter = new ServerListAdapter(mContext, mList);
		mListView.setAdapter(myAdapter);
		
		mListView.setOnItemClickListener( new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long arg3) {
				ListView listView = (ListView) parent;
				
				ServerInfo info = 
						(ServerInfo) listView.getItemAtPosition(position);
				
				// Set the manager's current server first, so anything that reads getCurrInfo
				// during onUpdateUI sees this pick.
				ServerListMgr.shareServerListMgr().setCurrInfo(info);
				
				final DotServerListView serverListView = 
						Dot.getAppController().getServerListView();				
								
				serverListView.onUpdateUI(info);
				
				ServerListDlg.this.cancel();
			}	
		});

	}
}

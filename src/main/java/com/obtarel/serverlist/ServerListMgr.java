/*
 * Keeps the server list and the chosen server for the app in one lazily created instance. The
 * constructor reads the last saved server from shared preferences into oldInfo. setServerListInfo
 * parses a JSON reply into the list, sorts it and takes the first entry as current; if the saved
 * id is in the list, both current and old switch to that entry, and then the server list UI is
 * shown and refreshed. saveServerInfo writes the current server back under the same four
 * preference keys. Static helpers load bitmaps and a font, map status codes to labels and colours,
 * and judge day or night from the clock.
 */
package com.obtarel.serverlist;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sydelix.g10000003.denacn.R;
import com.ralnevan.android.sphybrid.ViewManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import jp.obtarel.dot.Dot;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerListMgr {
	/**
	 * Filled only by setServerListInfo; getServerListInfo hands out this same object.
	 */
	private List<ServerInfo> mListsInfos;
	private static ServerListMgr instance;
	private SharedPreferences mSpPreferences;
	/**
	 * Null until setServerListInfo finds at least one server or setCurrInfo is called, and
	 * saveServerInfo dereferences it.
	 */
	private ServerInfo currInfo;
	/**
	 * Starts as the server stored in preferences and is replaced by the matching list entry once a
	 * list arrives.
	 */
	private ServerInfo oldInfo;
	
	public ServerInfo getCurrInfo() {
		return currInfo;
	}

	public void setCurrInfo(ServerInfo currInfo) {
		this.currInfo = currInfo;
	}
	
	public ServerListMgr()
	{
		mListsInfos = new ArrayList<ServerInfo>();
		oldInfo = new ServerInfo();
		mSpPreferences = Dot.getAppController().getPreferences();
		// With nothing saved, the id is -1, the state is 0 and both strings are empty.
		int serverId = mSpPreferences.getInt("serverid", -1);
		int state = mSpPreferences.getInt("state", 0);
		String url = mSpPreferences.getString("url", "");
		String name = mSpPreferences.getString("name", "");
		oldInfo.setServerId(serverId);
		oldInfo.setName(name);
		oldInfo.setUrl(url);
		oldInfo.setStatus(state);
		
	}
	public ServerInfo GetOldServerInfo()
	{
		return oldInfo;
	}
	
	public void SetOldServerInfo(ServerInfo info)
	{
		oldInfo = info;
	}
	
	public void saveServerInfo()
	{
		SharedPreferences.Editor editor = mSpPreferences.edit();
		editor.putInt("serverid", currInfo.getmServerId());
		editor.putInt("state", currInfo.getStatus());
		editor.putString("url", currInfo.getUrl());
		editor.putString("name",currInfo.getName());
		// commit writes to storage before returning.
		editor.commit();
	}
	
	public static ServerListMgr shareServerListMgr()
	{
		// Created on first call, which reads preferences through Dot.getAppController(), so the
		// app controller must be ready by then.
		if (instance == null) {
			instance = new ServerListMgr();
		}
		
		return instance;
	}

	public void setServerListInfo(String responseStr)
	{
		// The list is cleared first, so a reply that fails partway keeps only the entries read
		// before the error, and those stay unsorted.
		mListsInfos.clear();
		
		JSONObject jobject;
		try {
			jobject = new JSONObject(responseStr);
			// Each entry of the "list" array needs name, id, url and state; id and state arrive as
			// strings and are parsed to int, and a non-numeric value throws NumberFormatException,
			// which the JSONException catch does not handle.
			JSONArray jArray = jobject.getJSONArray("list");
			for (int i = 0; i < jArray.length(); i++)
			{
				JSONObject serverJson = jArray.getJSONObject(i);
				ServerInfo serverInfo = new ServerInfo();
				serverInfo.setName(serverJson.getString("name"));
				serverInfo.setServerId(Integer.valueOf(serverJson.getString("id")));
				serverInfo.setUrl(serverJson.getString("url"));
				serverInfo.setStatus(Integer.valueOf(serverJson.getString("state")));
				mListsInfos.add(serverInfo);
			}
			// Order comes from ServerInfo's compareTo, and the first entry after sorting becomes
			// the default pick.
			Collections.sort(mListsInfos);
			
			if (mListsInfos.size() > 0) {
				currInfo = mListsInfos.get(0);
			}
			// Runs after the default pick so that a saved server still in the list wins; for
			// example, a saved id of 7 found at index 3 makes entry 3 both current and old.
			updateOldServerInfo();
					
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// These UI steps run whether or not parsing succeeded, since they come after the catch.
		ViewGroup root = 
				ViewManager.getInstance()
				.getServerListView().getView();	
		ServerListMgr.changeFonts(root, Dot.getAppController());
		ViewManager.getInstance().showServerListView();
		Dot.getAppController().getServerListView().showView();
		Dot.getAppController().showServerView();
		Dot.getAppController().getServerListView().loginView();
		Dot.getAppController().getServerListView().upDateServerView();
	}
	
	public List<ServerInfo> getServerListInfo()
	{
		return mListsInfos;
	}
	
	public void updateOldServerInfo()
	{
		int oldServerId = oldInfo.getmServerId();
		// Stops at the first matching id; if nothing matches, currInfo and oldInfo stay as they
		// were.
		for (int i = 0; i < mListsInfos.size(); i++)
		{
			int serverId = mListsInfos.get(i).getmServerId();
			if (serverId == oldServerId)
			{
				oldInfo = mListsInfos.get(i);
				currInfo = mListsInfos.get(i);
				break;
			}
		}
	}
	
	
	// Hot is red, maintenance is gray, hidden has no color, everything else is green.
	public int getColorByStatus(int nStatus)
	{
		int nColor = 0;
		switch (nStatus) {
		case serverStatus.GENERAL:
			nColor = Color.GREEN;  
			break;
			
		case serverStatus.HOT:
			nColor = Color.RED;
			break;
			
		case serverStatus.MAINTAIN:
			nColor = Color.GRAY;
			break;	
			
		case serverStatus.NORMAL:
			nColor = Color.GREEN;		 
			break;
			
		case serverStatus.HIDE:
			
			break;	
			
		default:
			nColor = Color.GREEN;
			break;
		}
		
		return nColor;
	}
	
	/**
	 * HIDE returns null, and any code not listed gets the same label as GENERAL and NORMAL.
	 */
	public String getStringByStatus(int nStatus)
	{
		String strStatus = null;
		switch (nStatus) {
		case serverStatus.GENERAL:
			strStatus = Dot.getAppController().getResources().getString(R.string.server_new); 
			break;
			
		case serverStatus.HOT:
			strStatus = Dot.getAppController().getResources().getString(R.string.server_hot);
			break;
			
		case serverStatus.MAINTAIN:
			strStatus = Dot.getAppController().getResources().getString(R.string.server_man); 
			break;		
			
		case serverStatus.NORMAL:
			strStatus = Dot.getAppController().getResources().getString(R.string.server_new);
			break;
			
		case serverStatus.HIDE:
			
			break;	
		default:
			strStatus = Dot.getAppController().getResources().getString(R.string.server_new);
			
			break;
		}
		
		return strStatus;
	}
	
	/**
	 * Base dialog size, which ServerListDlg multiplies by ScreenUtils.GetScale().
	 */
	public static final int DLG_WIDTH = 608;
	public static final int DLG_HEIGHT = 836;
	
	public static Bitmap getImageFromFile(String fileName){
		File mfile = new File(fileName);
		Bitmap bm = null;
		// Returns null when the path does not exist or BitmapFactory cannot decode the file.
		if (mfile.exists()){
			bm = BitmapFactory.decodeFile(fileName);
		}
		return bm;		
	}
	
	/**
	 * Reads from the app's assets and returns null if the asset cannot be opened or decoded.
	 */
	public static Bitmap getImageFromAssetsFile(Context act, String strFileName)
	{  
		 Bitmap image = null;  
		 AssetManager am = act.getResources().getAssets();  
		 try
		 {  
			 InputStream is = am.open(strFileName); 
			 image = BitmapFactory.decodeStream(is);  
			 is.close();  
		 }
		 catch (IOException e) 
		 {  
			 e.printStackTrace();  
		 }
		 
		 return image;
	}
	
	
	
	/**
	 * Reads the system 12/24-hour setting and then reads the clock in that form.
	 */
	public static boolean isDay(final Context context){
		boolean bIsDay = false;
		 String timeFormat = 
		            android.provider.Settings.System.getString(context.getContentResolver(), 
		                                                   android.provider.Settings.System.TIME_12_24);
		 if (timeFormat != null && timeFormat.equals("24")) { // 24 format
			 
			 final Calendar c = Calendar.getInstance();
			 int hour = c.get(Calendar.HOUR_OF_DAY);
			 
			 // Day is 07:00 through 18:59, so 18:30 is day while 19:00 and 06:59 are night.
			 if (hour > 18 || hour <= 6)
			 {
				 bIsDay = false;
			 }
			 else {
				 bIsDay = true; 
			 }
		 }
		 else 
		 {  // 12 format
			 final Calendar c = Calendar.getInstance();
			 // AM_PM 0 means AM, and Calendar.HOUR runs from 0 to 11, so in this branch 7 AM
			 // through 11:59 AM counts as day.
			 if (c.get(Calendar.AM_PM) == 0)
			 {
				 int hour = c.get(Calendar.HOUR);
				 
				 if (hour > 6)
				 {
					 bIsDay = true; 
				 }
				 else {
					 bIsDay = false; 
				 }
				 
			 }
			 else 
			 {
				 int hour = c.get(Calendar.HOUR);
				 
				 // After noon, an HOUR below 6 counts as day, so noon (HOUR 0) through 5:59 PM is
				 // day and 6 PM onward is night.
				 if (hour < 6)
				 {
					 bIsDay = true; 
				 }
				 else {
					 bIsDay = false; 
				 }	 
			 }
		 }
		 
		 return bIsDay;
	}
	
	public static String getAppBitMapString(){
		
		String strPath = null;
		
		if (isDay(Dot.getAppController()))
		{
			strPath = "splash.png";
		}
		else {
			strPath = "splash.png";
		}  
		
		return strPath;
	}
	
	/**
	 * Walks the view tree depth-first, setting the font on each TextView and recursing into each
	 * child ViewGroup; the font is loaded from assets on every call, including each recursive one.
	 */
	public static void changeFonts( ViewGroup root, Activity act )    
    {  
        Typeface tf = Typeface.createFromAsset( act.getAssets(), "Content/lang/font/normal.ttf" );  
  
        for ( int i = 0; i < root.getChildCount(); i++ )  
        {  
            View v = root.getChildAt( i );  
              
            if ( v instanceof TextView )  
            {  
                ( (TextView)v ).setTypeface(tf);  
            }  
            else if ( v instanceof Button )  
            {  
                ( (Button)v ).setTypeface(tf);  
            }  
            else if ( v instanceof EditText )  
            {  
                ( (EditText)v ).setTypeface(tf);  
            }  
            else if ( v instanceof ViewGroup )  
            {  
                changeFonts( (ViewGroup)v, act );  
            }  
        }  
    }  
	  
    /**
     * Loads the same asset font as changeFonts, creating a new Typeface on each call.
     */
    public static Typeface getFontType( Activity act )     
    {  
          
        return Typeface.createFromAsset( act.getAssets(), "Content/lang/font/normal.ttf" );  
    }
}

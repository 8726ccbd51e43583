/*
 * Sends GET requests for two message types, the server list and machine info, to a game host, and
 * routes successful replies back to the managers that use them. The host is chosen once, from the
 * sandbox flag, when the shared instance is built. sendMsg picks the message type, and sendGet
 * adds device and user fields to the request. A reply reaches receiveMsg only if its JSON says
 * success. Any failure shows a network alert that logs the user out.
 */
package com.obtarel.msg;

import android.os.Build;
import android.widget.Toast;

import com.obtarel.serverlist.ServerInfo;
import com.obtarel.serverlist.ServerListMgr;
import com.obtarel.version.VersionMgr;
import com.sydelix.lcm.sdk.user.User;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.ralnevan.android.sphybrid.AppConfig;
import com.ralnevan.android.sphybrid.utils.ClientInfo;

import java.io.IOException;
import java.net.ConnectException;
import java.util.HashMap;

import jp.obtarel.dot.Dot;
import jp.obtarel.dot.DotLoginSession;
import jp.obtarel.dot.NetworkUtil;
import jp.obtarel.dot.PlatformProxyUtil;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageMgr {
	/**
	 * Built on the first getInstance call and reused after that.
	 */
	private static MessageMgr self = null;

	
	private String url;
	private AsyncHttpClient client;
	
	private String strGameUrl;
	/**
	 * Set by the first MACHINE_INFO send and never reset, so that request goes out at most once
	 * per instance.
	 */
	private Boolean hasSendMa = false;
	/*
	 * 消息管理初始化 
	 */
	public MessageMgr(){
		// The base URL chosen here is the prefix sendGet puts before each message type path.
		boolean sandbox = AppConfig.isRalnevanSandbox();
		if(!sandbox){
			this.url = "https://game-live.example";			
		}else{
			this.url = "https://game-staging.example";	
		}
		/*
		 * 先手动设置一个服务器
		 */
		ServerInfo info = new ServerInfo();
		info.setUrl("server-default.example");
		// Gives ServerListMgr a current server before any server list has been received.
		ServerListMgr.shareServerListMgr().setCurrInfo(info);
	}

	
	public String getUrl(){
		return this.url;
	}
	
	public void setUrl(String urlStr){
		this.url = urlStr;
	}
	
	public String getStrGameUrl(){
		return this.strGameUrl;
	}
	public void setStrGameUrl(String strUrl){
		this.strGameUrl = strUrl;
	}
	
	public static MessageMgr getInstance(){
		if(self == null){
			self = new MessageMgr();
		}
		return self;
	}
	
	public Boolean getHasSenMachine(){
		return this.hasSendMa;
	}
	/*
	 * 发送消息
	 * MethodName 方法
	 */
	public boolean sendMsg(String MethodName){
		// Names other than the two defined types send nothing, and the method returns true whether
		// or not a request was queued.
		HashMap<String,String> params = new HashMap<String,String>();
		
		if(MethodName.equals(MsgDefine.SERVER_LIST)){
			params.clear();
			
			params.put("Command", MsgDefine.SERVER_LIST);
			this.sendGet(params,MsgDefine.SERVER_LIST);
		}else if(MethodName.equals(MsgDefine.MACHINE_INFO)){
			params.clear();
			
			// The flag is set before the request goes out, so a failed request still blocks any
			// later resend.
			if(this.hasSendMa == false){
				this.hasSendMa = true;
				this.sendGet(params,MsgDefine.MACHINE_INFO);
			}
			
		}
		
		return true;
	}

	/*
	 * 方法名，数据
	 */
	public void receiveMsg(String data,String strMsgType){
		// SERVER_LIST data is stored in ServerListMgr and the background music is restarted, while
		// MACHINE_INFO data goes to VersionMgr; other types are ignored.
		if(strMsgType == MsgDefine.SERVER_LIST){
			ServerListMgr mgr = ServerListMgr.shareServerListMgr();
			mgr.setServerListInfo(data);			
			Cocos2dxHelper.stopBackgroundMusic(false);
			Cocos2dxHelper.playBackgroundMusic("bgm_ogg/bgm_005.ogg",true,false);
		}else if(strMsgType == MsgDefine.MACHINE_INFO){
			VersionMgr.getInstance().onReceiveMsg(data);
		}
	}
	

	private void sendGet(HashMap<String,String> params,final String strMsgType) {
		// Each call makes a new client that replaces the field, so the field holds only the latest
		// request's client.
		this.client = NetworkUtil.createAsyncHttpClientWithBasicAuth(Dot.getAppController());
		RequestParams request = new RequestParams();
		

		String sdk_uid = String.valueOf(Dot.getAppController().getPlatformUser().getId());
		
		//机型
		int version = VersionMgr.getInstance().getVersionCode();
		final String machine_name = Build.MODEL;
		//内存
		String strMemoInfo = ClientInfo.getAvailMemory();
		//获取操作系统版本
		String os_version = ClientInfo.getOsVersion();
		User user = Dot.getAppController().getPlatformUser().getUser();
		long uid = user.getUserId();
		
		String strNewUrl = this.url + "/" + strMsgType +"?R=" + VersionMgr.getInstance().getVersion();
		request.put("sdk_uid", sdk_uid);
		request.put("machine_name", machine_name);
		request.put("useable_memory", strMemoInfo);
		request.put("os_version", os_version);
		request.put("V", String.valueOf(version));
		
		params.put("sdk_uid", String.valueOf(uid));
		client.get(strNewUrl, request, new AsyncHttpResponseHandler() {
			@Override
		    public void onSuccess(String response) {
		        JSONObject json = null;
		    	try {
		    		json = new JSONObject(response);
					boolean result = json.optBoolean("success");
					
					if (result){
						MessageMgr.this.receiveMsg(response,strMsgType);
					}				
		    	} catch(JSONException e) {
					e.printStackTrace();
				}
		    }

		    @Override
			public void onFailure(Throwable error,String res){

			if(error instanceof IOException || error instanceof ConnectException){
			}
           
			// Every failure, whatever its cause, ends in this alert, whose callback logs the user
			// out of the platform session.
			PlatformProxyUtil.showNetworkErrorAlert(Dot.getAppController(), new Runnable() {
				public void run() {
					DotLoginSession.tryLogout(Dot.getAppController());
				}});
			}
		});
	}
	/*
	 * 发送post
	 */
	private void sendPost(String Command) {
		this.client = NetworkUtil.createAsyncHttpClientWithBasicAuth(Dot.getAppController());
		HashMap<String,String> params = new HashMap<String,String>();
	//TODO  设定数据请求的参数	
		RequestParams request = new RequestParams();
		for( String key : params.keySet() ) {
			request.put(key, params.get(key));
		}
		
		// Posts to the bare base URL with no message type path, and a successful reply is parsed
		// but nothing is done with it.
		this.client.post(this.url, request, new AsyncHttpResponseHandler() {

			@Override
		    public void onSuccess(String response) {
				JSONObject json = null;
		    	try {
		    		json = new JSONObject(response);
					json.optBoolean("success");
		    	} catch(JSONException e) {
				}
		    }

			// The toast text is picked by exception type, and unlike in sendGet no logout follows.
			@Override public void onFailure(Throwable error,String res){

				//server no response
				if(error instanceof IOException){
					Toast.makeText(Dot.getAppController(), "network connection is unavailable", Toast.LENGTH_SHORT).show();
				}
				//target server not listen semaphore port
				else if(error instanceof ConnectException){
					Toast.makeText(Dot.getAppController(), "game server is unavailable temporary", Toast.LENGTH_SHORT).show();
				}
				//unknown error
				else{
					Toast.makeText(Dot.getAppController(), "unknown error occured", Toast.LENGTH_SHORT).show();
				}
				return;
			}
			
		});
	}
}

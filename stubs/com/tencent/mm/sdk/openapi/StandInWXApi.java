/*
 * Stand-in for the WeChat app as the legacy WeChat SDK (com.tencent.mm.sdk.*) reaches it; not
 * WeChat. WeChat counts as installed where the device has the package com.tencent.mm. A sign-in
 * request is answered as WeChat would: an intent to <package>.wxapi.WXEntryActivity carrying a
 * SendAuth answer whose code is computed from the request (app id and scope, so one WeChat user
 * gets the same code every time) and which echoes the request's state. A pay request is answered
 * unpaid (ERR_COMM) through <package>.wxapi.WXPayEntryActivity; only test code may set paid.
 */
package com.tencent.mm.sdk.openapi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class StandInWXApi implements IWXAPI {

	public static final String WECHAT_PACKAGE = "com.tencent.mm";
	/** API level the stand-in WeChat reports (pay is supported from 0x22000001). */
	public static final int SUPPORT_API = 0x22000001;

	/** Whether a pay request is answered paid; only test code sets it. */
	public static volatile boolean paid = false;

	private final Context context;
	private String appId;

	StandInWXApi(Context context, String appId) {
		this.context = context;
		this.appId = appId;
	}

	@Override
	public boolean registerApp(String appId) {
		this.appId = appId;
		return isWXAppInstalled();
	}

	@Override
	public boolean isWXAppInstalled() {
		try {
			context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	@Override
	public int getWXAppSupportAPI() {
		return isWXAppInstalled() ? SUPPORT_API : 0;
	}

	@Override
	public boolean sendReq(BaseReq req) {
		if (!isWXAppInstalled()) {
			return false;
		}
		BaseResp resp;
		String entry;
		if (req instanceof SendAuth.Req) {
			SendAuth.Req auth = (SendAuth.Req) req;
			SendAuth.Resp r = new SendAuth.Resp();
			r.errCode = BaseResp.ErrCode.ERR_OK;
			r.state = auth.state;
			r.code = authCode(appId, auth.scope);
			resp = r;
			entry = ".wxapi.WXEntryActivity";
		} else if (req instanceof PayReq) {
			resp = new PayResp();
			resp.errCode = paid ? BaseResp.ErrCode.ERR_OK : BaseResp.ErrCode.ERR_COMM;
			entry = ".wxapi.WXPayEntryActivity";
		} else {
			return false;
		}
		Bundle bundle = new Bundle();
		resp.toBundle(bundle);
		String pkg = context.getPackageName();
		Intent intent = new Intent();
		intent.setComponent(new ComponentName(pkg, pkg + entry));
		intent.putExtras(bundle);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivity(intent);
		return true;
	}

	@Override
	public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
		Bundle extras = intent == null ? null : intent.getExtras();
		if (extras == null || !extras.containsKey(BaseResp.KEY_TYPE)) {
			return false;
		}
		int type = extras.getInt(BaseResp.KEY_TYPE);
		BaseResp resp;
		if (type == SendAuth.TYPE) {
			resp = new SendAuth.Resp(extras);
		} else if (type == PayReq.TYPE) {
			resp = new PayResp();
			resp.fromBundle(extras);
		} else {
			return false;
		}
		handler.onResp(resp);
		return true;
	}

	/** The sign-in code WeChat gives this app's user: "wx" + 24 hex digits of MD5(appId:scope). */
	static String authCode(String appId, String scope) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest((appId + ":" + scope).getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder("wx");
			for (int i = 0; i < 12; i++) {
				sb.append(String.format("%02x", d[i]));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}

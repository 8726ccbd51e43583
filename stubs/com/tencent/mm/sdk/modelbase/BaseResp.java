/*
 * Stand-in for the legacy WeChat SDK (com.tencent.mm.sdk.*), written from this app's calls:
 * WeChat's answer to a request, delivered to the app's wxapi entry activities.
 */
package com.tencent.mm.sdk.modelbase;

import android.os.Bundle;

public abstract class BaseResp {

	public static final String KEY_TYPE = "wx_command_type";
	public static final String KEY_ERR_CODE = "wx_err_code";

	public int errCode;

	/** The command type of the request answered (1 sign-in, 5 pay). */
	public abstract int getType();

	public void toBundle(Bundle bundle) {
		bundle.putInt(KEY_TYPE, getType());
		bundle.putInt(KEY_ERR_CODE, errCode);
	}

	public void fromBundle(Bundle bundle) {
		errCode = bundle.getInt(KEY_ERR_CODE);
	}

	public interface ErrCode {
		int ERR_OK = 0;
		int ERR_COMM = -1;
		int ERR_USER_CANCEL = -2;
		int ERR_AUTH_DENIED = -4;
	}
}

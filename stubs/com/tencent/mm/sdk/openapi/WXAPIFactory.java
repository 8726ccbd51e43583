/*
 * Stand-in for the legacy WeChat SDK (com.tencent.mm.sdk.*), written from this app's calls: makes
 * the app's handle on WeChat (a StandInWXApi).
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public final class WXAPIFactory {

	private WXAPIFactory() {
	}

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new StandInWXApi(context, appId);
	}
}

/*
 * Stand-in for the legacy WeChat SDK (com.tencent.mm.sdk.*), written from this app's calls: the
 * WeChat sign-in request and its answer (an authorization code for the app).
 */
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public final class SendAuth {

	public static final int TYPE = 1;

	private SendAuth() {
	}

	public static class Req extends BaseReq {

		public String scope;
		public String state;

		@Override
		public int getType() {
			return TYPE;
		}
	}

	public static class Resp extends BaseResp {

		public String code;
		public String state;

		public Resp() {
		}

		public Resp(Bundle bundle) {
			fromBundle(bundle);
		}

		@Override
		public int getType() {
			return TYPE;
		}

		@Override
		public void toBundle(Bundle bundle) {
			super.toBundle(bundle);
			bundle.putString("wx_code", code);
			bundle.putString("wx_state", state);
		}

		@Override
		public void fromBundle(Bundle bundle) {
			super.fromBundle(bundle);
			code = bundle.getString("wx_code");
			state = bundle.getString("wx_state");
		}
	}
}

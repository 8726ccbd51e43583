/*
 * Stand-in for the legacy WeChat SDK (com.tencent.mm.sdk.*), written from this app's calls: the
 * receiver of WeChat's requests and answers (the app's wxapi entry activities).
 */
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public interface IWXAPIEventHandler {

	void onReq(BaseReq req);

	void onResp(BaseResp resp);
}

/*
 * Stand-in for the legacy WeChat SDK (com.tencent.mm.sdk.*), written from this app's calls:
 * WeChat's answer to a pay request.
 */
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.modelbase.BaseResp;

public class PayResp extends BaseResp {

	@Override
	public int getType() {
		return PayReq.TYPE;
	}
}

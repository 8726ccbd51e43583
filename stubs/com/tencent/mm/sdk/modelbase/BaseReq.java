/*
 * Stand-in for the legacy WeChat SDK (com.tencent.mm.sdk.*), written from this app's calls: a
 * request the app sends to WeChat.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {

	/** The request's command type (1 sign-in, 5 pay). */
	public abstract int getType();
}

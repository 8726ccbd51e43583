/*
 * Network timeouts and the relative API paths for listing and asking customer service.
 */
package com.sydelix.lcm.customerserviceprovider.net;

public class Const {
	public static final int SO_TIMEOUT_SEC = 30000;
	public static final int CONNECTION_TIMEOUT_MS = 30 * 1000;
	public static final String API_CS_LIST = "/cs/list";
	public static final String API_CS_ASK = "/cs/ask";
}

/*
 * Integer server status codes used by ServerListMgr's colour and label lookups; HIDE is 10.
 */
package com.obtarel.serverlist;

class serverStatus {
	public final static int NONE = 0;
	public final static int GENERAL = 1;
	public final static int HOT = 2;
	public final static int NORMAL = 3;
	public final static int MAINTAIN = 4;
	public final static int HIDE = 10;	
}

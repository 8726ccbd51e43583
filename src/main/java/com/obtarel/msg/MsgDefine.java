package com.obtarel.msg;

class MsgDefine {
	/*
	 * 信息定义
	 * 
	 */
	public static final String SERVER_LIST = "_server_list";//接入games server 
	public static final String MACHINE_INFO = "_machine_info";//机器信息
}

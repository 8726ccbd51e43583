package com.sydelix.g10000003.denacn.wxapi;

import com.sydelix.lcm.store.dena.cn.auth.wechat.WeChatAuthActivity;

/**
 * The entry WeChat answers sign-in requests to (<package>.wxapi.WXEntryActivity).
 */
public class WXEntryActivity extends WeChatAuthActivity {
}

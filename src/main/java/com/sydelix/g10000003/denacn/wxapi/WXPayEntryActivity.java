package com.sydelix.g10000003.denacn.wxapi;

import com.sydelix.lcm.store.dena.cn.payment.wechat.WXPayEntryBaseActivity;

/**
 * The entry WeChat answers pay requests to (<package>.wxapi.WXPayEntryActivity).
 */
public class WXPayEntryActivity extends WXPayEntryBaseActivity {
}

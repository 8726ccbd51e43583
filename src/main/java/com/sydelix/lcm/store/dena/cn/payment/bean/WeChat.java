package com.sydelix.lcm.store.dena.cn.payment.bean;

/**
 * Payway entry of type 2 (WeChat Pay).
 */
public class WeChat extends Payment {
}

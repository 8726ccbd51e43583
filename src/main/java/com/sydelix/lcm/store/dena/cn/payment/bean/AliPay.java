package com.sydelix.lcm.store.dena.cn.payment.bean;

/**
 * Payway entry of type 1 (Alipay).
 */
public class AliPay extends Payment {
}

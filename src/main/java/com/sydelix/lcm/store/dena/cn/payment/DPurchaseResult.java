package com.sydelix.lcm.store.dena.cn.payment;

/**
 * Result of a D-Store purchase as the payment picker reports it through PayTask.notify.
 */
public enum DPurchaseResult {
    D_PURCHASE_SUCCESS,
    D_PURCHASE_FAILURE,
    D_PURCHASE_CANCEL
}

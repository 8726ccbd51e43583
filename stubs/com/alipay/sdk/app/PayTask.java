/*
 * Stand-in for the Alipay SDK's pay call (com.alipay.sdk.app.PayTask), with only the members
 * AliPayProvider calls. There is no Alipay here: every pay request is answered unpaid
 * (resultStatus 4000) unless test code has set {@link #paid}; then it is answered paid
 * (resultStatus 9000) with a result that echoes the order's out_trade_no and total_amount.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PayTask {

	/** Only test code sets this. */
	public static volatile boolean paid = false;

	private static int tradeSeq = 0;

	public PayTask(Activity activity) {
	}

	/**
	 * @param orderInfo the signed order string, key=value pairs joined by '&amp;'
	 * @return resultStatus, memo and result
	 */
	public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
		Map<String, String> order = new HashMap<String, String>();
		for (String pair : orderInfo.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) {
				order.put(pair.substring(0, i), pair.substring(i + 1));
			}
		}
		Map<String, String> result = new HashMap<String, String>();
		if (!paid || !order.containsKey("out_trade_no") || !order.containsKey("sign")) {
			result.put("resultStatus", "4000");
			result.put("memo", "订单支付失败");
			result.put("result", "");
			return result;
		}
		JSONObject response = new JSONObject();
		try {
			JSONObject pay = new JSONObject();
			pay.put("code", "10000");
			pay.put("msg", "Success");
			pay.put("out_trade_no", order.get("out_trade_no"));
			pay.put("total_amount", order.get("total_amount"));
			synchronized (PayTask.class) {
				pay.put("trade_no", "T" + order.get("out_trade_no") + "-" + (++tradeSeq));
			}
			response.put("alipay_trade_app_pay_response", pay);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		result.put("resultStatus", "9000");
		result.put("memo", "");
		result.put("result", response.toString());
		return result;
	}
}

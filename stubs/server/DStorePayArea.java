/*
 * Part of the stand-in server (see StandInServer): stands in for the D-Store's payment, the paths
 * PayTask calls. POST /cn/payment/order makes the payment order of one payway for a D-Store order
 * (the one BankArea's createOrder made): WeChat (type 2) gets the PayReq fields, Alipay (type 1)
 * the signed order string. POST /cn/payment/notify takes the result the client reports and records
 * a payment only for a success on the payway a payment order was made for (for Alipay the result
 * must name the order). The account is found by the D-Store bearer token.
 * Admin switch: dstore_confirm_at_notify = N (default 1): the payment's confirmation reaches the
 * bank only with the N-th bank notify that follows (a late confirmation, for the client's polling).
 */
package server;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

public class DStorePayArea extends Area {

	DStorePayArea(State state) {
		super(state);
	}

	@Override
	public String[] paths() {
		return new String[] {"/cn/payment/"};
	}

	@Override
	public void handle(Req r) throws Exception {
		if (state.accountByToken(r.bearer()) == null) {
			r.reply(401, new JSONObject().put("message", "invalid access token"));
			return;
		}
		String route = r.method + " " + r.path;
		State.BankOrder o = r.param("d_transactionId") == null ? null : state.bankOrderByD(r.param("d_transactionId"));
		if (!"POST /cn/payment/order".equals(route) && !"POST /cn/payment/notify".equals(route)) {
			r.reply(404, new JSONObject().put("message", "no such path: " + route));
		} else if (o == null) {
			r.reply(404, new JSONObject().put("message", "order not found"));
		} else if ("POST /cn/payment/order".equals(route)) {
			order(r, o);
		} else {
			notify(r, o);
		}
	}

	private void order(Req r, State.BankOrder o) throws Exception {
		State.VcBundle bundle = state.vcBundles.get(o.sku);
		String type = r.param("type");
		String price = String.format(Locale.ROOT, "%.2f", bundle.price * o.quantity);
		if ("2".equals(type)) {
			String appId = state.admin.getOrDefault("wechat_app_id", "wx_standin");
			String prepayId = "wx" + state.nextId();
			String nonce = md5(prepayId + o.dTransactionId).substring(0, 16);
			String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
			String partnerId = "1900000109";
			String sign = md5("appid=" + appId + "&noncestr=" + nonce + "&package=Sign=WXPay&partnerid=" + partnerId
					+ "&prepayid=" + prepayId + "&timestamp=" + timestamp).toUpperCase();
			synchronized (o) {
				o.prepayType = 2;
			}
			r.reply(200, new JSONObject().put("appid", appId).put("partnerid", partnerId).put("prepayid", prepayId)
					.put("noncestr", nonce).put("timestamp", timestamp).put("package", "Sign=WXPay").put("sign", sign));
		} else if ("1".equals(type)) {
			String order = "out_trade_no=" + o.dTransactionId + "&subject=" + bundle.itemName + "&total_amount=" + price;
			synchronized (o) {
				o.prepayType = 1;
			}
			r.reply(200, new JSONObject().put("orderInfo", order + "&sign=" + md5(order)));
		} else {
			r.reply(400, new JSONObject().put("message", "payway not supported"));
		}
	}

	private void notify(Req r, State.BankOrder o) throws Exception {
		JSONObject body = r.json();
		String result = body.optString("result");
		int type = body.optInt("type");
		boolean paid = false;
		if ("D_PURCHASE_SUCCESS".equals(result) && type != 0 && type == o.prepayType) {
			paid = type != 1 || namesOrder(body.optJSONObject("payInfo"), o.dTransactionId);
		}
		synchronized (o) {
			o.dResult = result;
			if (paid && !o.paid) {
				o.paid = true;
				o.payType = body.optString("payType");
				// the bank sees it confirmed from the N-th notify it gets after this one
				o.confirmAt = o.notifies + Integer.parseInt(state.admin.getOrDefault("dstore_confirm_at_notify", "1"));
			}
		}
		r.reply(200, new JSONObject().put("d_transactionId", o.dTransactionId).put("result", result).put("paid", o.paid));
	}

	/** Whether an Alipay pay result ({resultStatus, result, memo}) is the paid answer for the order. */
	private static boolean namesOrder(JSONObject payInfo, String dTransactionId) {
		if (payInfo == null || !"9000".equals(payInfo.optString("resultStatus"))) {
			return false;
		}
		try {
			JSONObject pay = new JSONObject(payInfo.optString("result")).optJSONObject("alipay_trade_app_pay_response");
			return pay != null && dTransactionId.equals(pay.optString("out_trade_no"));
		} catch (Exception e) {
			return false;
		}
	}

	static String md5(String s) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}
}

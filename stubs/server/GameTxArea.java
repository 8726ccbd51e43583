/*
 * Part of the stand-in server (see StandInServer): stands in for the game server's transaction
 * path on the HTTP game server, the create_transaction_path PurchaseItemCommand.spendToGameServer
 * reports a purchase to ("transaction/create"). It hands out the item of a bank order once: the
 * order must belong to the LCM user of oauth_token/sdk_uid, be credited, be of that sku and its
 * bundle must list item_id. Answers are JSON {"success": true|false, ...} with HTTP 200.
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameTxArea extends Area {

	GameTxArea(State state) {
		super(state);
	}

	@Override
	public String[] gamePaths() {
		return new String[] {"/transaction/"};
	}

	@Override
	public void handle(Req r) throws Exception {
		if (!"/transaction/create".equals(r.path)) {
			r.reply(404, new JSONObject().put("success", false).put("reason", "no such path: " + r.path));
			return;
		}
		State.LcmUser user = state.userByToken(r.param("oauth_token"));
		if (user == null || !String.valueOf(user.userId).equals(r.param("sdk_uid"))) {
			r.reply(200, refuse("invalid oauth_token"));
			return;
		}
		State.BankOrder o = r.param("order_id") == null ? null : state.bankOrders.get(r.param("order_id"));
		if (o == null || o.userId != user.userId || !o.sku.equals(r.param("sku"))) {
			r.reply(200, refuse("order not found"));
			return;
		}
		String itemId = r.param("item_id");
		if (!lists(state.vcBundles.get(o.sku), itemId)) {
			r.reply(200, refuse("item not in bundle"));
			return;
		}
		synchronized (o) {
			if (!o.credited) {
				r.reply(200, refuse("order not paid"));
				return;
			}
			if (o.delivered) {
				r.reply(200, refuse("already delivered"));
				return;
			}
			o.delivered = true;
		}
		int[] balance = state.bankBalance(user.userId);
		int paid;
		synchronized (balance) {
			paid = balance[0];
		}
		r.reply(200, new JSONObject().put("success", true).put("transactionId", o.transactionId)
				.put("item_id", itemId).put("quantity", o.quantity).put("pay_type", r.param("pay_type"))
				.put("paidBalance", paid));
	}

	private static boolean lists(State.VcBundle bundle, String itemId) throws Exception {
		if (bundle == null || itemId == null) {
			return false;
		}
		JSONArray meta = new JSONObject(bundle.bundleDesc).optJSONArray("meta");
		for (int i = 0; meta != null && i < meta.length(); i++) {
			if (itemId.equals(meta.getJSONObject(i).optString("id"))) {
				return true;
			}
		}
		return false;
	}

	private static JSONObject refuse(String reason) throws Exception {
		return new JSONObject().put("success", false).put("reason", reason);
	}
}

/*
 * Part of the stand-in server (see StandInServer): stands in for the LCM platform's bank, the paths
 * LCMBankTask calls (/bank/vcbundle/list, /bank/order/create, /bank/order/notify, /bank/balance,
 * /bank/recovery, /bank/track). The user is found by the bearer token. Bundles, orders, balances
 * and tracks live in State's purchase block. An order is paid only when the D-Store recorded a
 * payment for it (DStorePayArea); notify answers orderStatus = the client's status digit + the
 * order state (200 credited, 201 not yet paid, 202 canceled, 203 failed). createOrder always
 * answers lidWhite 0, so the store payment is never skipped. A payment counts once the D-Store
 * recorded it and the order has had the notifies DStorePayArea asked for (BankOrder.confirmAt).
 * Admin switches: bank_poll_times (default 3), bank_poll_interval (seconds, default 1),
 * bank_payway (payway types offered, default "1,2"), bank_notify_http (an HTTP status notify
 * answers with instead, e.g. 500).
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

public class BankArea extends Area {

	BankArea(State state) {
		super(state);
	}

	@Override
	public String[] paths() {
		return new String[] {"/bank/"};
	}

	@Override
	public void handle(Req r) throws Exception {
		State.LcmUser user = state.userByToken(r.bearer());
		if (user == null) {
			r.reply(401, new JSONObject().put("message", "invalid access token"));
			return;
		}
		String route = r.method + " " + r.path;
		if ("GET /bank/vcbundle/list".equals(route)) {
			JSONArray list = new JSONArray();
			synchronized (state.vcBundles) {
				for (State.VcBundle b : state.vcBundles.values()) {
					list.put(new JSONObject().put("sku", b.sku).put("itemName", b.itemName).put("bundleDesc", b.bundleDesc)
							.put("priceTier", b.priceTier).put("value", b.value).put("displayPrice", b.displayPrice)
							.put("price", b.price).put("currency", b.currency));
				}
			}
			r.reply(200, new JSONObject().put("vcBundles", list));
		} else if ("POST /bank/order/create".equals(route)) {
			createOrder(r, user);
		} else if ("POST /bank/order/notify".equals(route)) {
			notify(r, user);
		} else if ("GET /bank/balance".equals(route)) {
			int[] balance = state.bankBalance(user.userId);
			synchronized (balance) {
				r.reply(200, new JSONObject().put("paidBalance", balance[0]).put("freeBalance", balance[1]).put("currency", "CNY"));
			}
		} else if ("POST /bank/recovery".equals(route)) {
			recovery(r, user);
		} else if ("POST /bank/track".equals(route)) {
			JSONArray tracks = r.json().optJSONArray("tracks");
			if (tracks == null) {
				r.reply(400, new JSONObject().put("message", "no tracks"));
				return;
			}
			for (int i = 0; i < tracks.length(); i++) {
				state.bankTracks.add(tracks.getJSONObject(i).put("userId", user.userId));
			}
			r.reply(200, new JSONObject().put("status", "0").put("count", tracks.length()));
		} else {
			r.reply(404, new JSONObject().put("message", "no such path: " + route));
		}
	}

	private void createOrder(Req r, State.LcmUser user) throws Exception {
		State.VcBundle bundle = r.param("sku") == null ? null : state.vcBundles.get(r.param("sku"));
		if (bundle == null) {
			r.reply(404, new JSONObject().put("message", "sku not found"));
			return;
		}
		int quantity;
		try {
			quantity = Integer.parseInt(r.param("quantity"));
		} catch (NumberFormatException e) {
			quantity = 0;
		}
		if (quantity < 1) {
			r.reply(400, new JSONObject().put("message", "bad quantity"));
			return;
		}
		State.BankOrder o = new State.BankOrder();
		o.transactionId = "L" + state.nextId();
		o.dTransactionId = "D" + state.nextId();
		o.userId = user.userId;
		o.sku = bundle.sku;
		o.quantity = quantity;
		o.memo = r.param("memo");
		state.bankOrders.put(o.transactionId, o);

		JSONArray payway = new JSONArray();
		String types = state.admin.getOrDefault("bank_payway", "1,2");
		for (String t : types.split(",")) {
			t = t.trim();
			if ("1".equals(t)) {
				payway.put(new JSONObject().put("type", 1).put("subtype", 1).put("name", "alipay").put("priority", 1).put("params", new JSONObject()));
			} else if ("2".equals(t)) {
				payway.put(new JSONObject().put("type", 2).put("subtype", 1).put("name", "wechat").put("priority", 2).put("params", new JSONObject()));
			}
		}
		JSONObject purchaseInfo = new JSONObject().put("d_transactionId", o.dTransactionId)
				.put("price", bundle.displayPrice).put("itemName", bundle.itemName).put("payway", payway);
		r.reply(200, new JSONObject().put("transactionId", o.transactionId)
				.put("pollTimes", Integer.parseInt(state.admin.getOrDefault("bank_poll_times", "3")))
				.put("pollInterval", Integer.parseInt(state.admin.getOrDefault("bank_poll_interval", "1")))
				.put("lidWhite", 0)
				.put("purchaseInfo", purchaseInfo));
	}

	private void notify(Req r, State.LcmUser user) throws Exception {
		String failWith = state.admin.get("bank_notify_http");
		if (failWith != null) {
			r.reply(Integer.parseInt(failWith.trim()), new JSONObject().put("message", "notify failed"));
			return;
		}
		State.BankOrder o = state.bankOrders.get(String.valueOf(r.param("transactionId")));
		String status = r.param("status");
		if (o == null || o.userId != user.userId) {
			r.reply(404, new JSONObject().put("message", "order not found"));
			return;
		}
		if (!"0".equals(status) && !"1".equals(status) && !"2".equals(status)) {
			r.reply(400, new JSONObject().put("message", "bad status"));
			return;
		}
		synchronized (o) {
			o.notifies++;
			if (o.paid && o.notifies >= o.confirmAt) {
				state.creditBankOrder(o);
				o.serverStatus = "200";
			} else if ("0".equals(status)) {
				// The client says paid but no payment is recorded (yet).
				o.serverStatus = "201";
			} else if (!"200".equals(o.serverStatus)) {
				o.serverStatus = "1".equals(status) ? "203" : "202";
			}
		}
		int[] balance = state.bankBalance(user.userId);
		synchronized (balance) {
			r.reply(200, new JSONObject().put("transactionId", o.transactionId).put("orderStatus", status + o.serverStatus)
					.put("paidBalance", balance[0]).put("freeBalance", balance[1]).put("memo", o.memo == null ? "" : o.memo));
		}
	}

	private void recovery(Req r, State.LcmUser user) throws Exception {
		JSONArray list = r.json().optJSONArray("recoveryList");
		if (list == null) {
			r.reply(400, new JSONObject().put("status", "1").put("message", "no recoveryList"));
			return;
		}
		JSONArray recovered = new JSONArray();
		for (int i = 0; i < list.length(); i++) {
			JSONObject entry = list.optJSONObject(i);
			State.BankOrder o = entry == null ? null : state.bankOrders.get(entry.optString("transactionId"));
			if (o != null && o.userId == user.userId) {
				synchronized (o) {
					o.notifies++;
					if (o.paid && o.notifies >= o.confirmAt && !o.credited) {
						state.creditBankOrder(o);
						o.serverStatus = "200";
						recovered.put(o.transactionId);
					}
				}
			}
		}
		r.reply(200, new JSONObject().put("status", "0").put("message", recovered.length() + " recovered").put("recovered", recovered));
	}
}

/*
 * Part of the stand-in server (see StandInServer): the LCM platform's own paths. /auth/init
 * names the product and store of the app asking; /auth/session/* log a D-Store account in as an
 * LCM user (lid) and keep its session; /auth/lid/* list, reset and switch the lids of a store
 * account; /rest/event/ and /notification/token record what the client reports;
 * /announcement/check and the update APK under /lcm/update/. Scenario switches (admin path):
 *   lcm_init_fail         HTTP status /auth/init answers with
 *   lcm_link_load_front   linkLoadFront of /auth/init (default 0)
 *   lcm_announcement      {"title","content","canSkip"(int, default 1)}: shown by /auth/init and
 *                         /announcement/check
 *   lcm_force_update      {"targetAppVersion","canSkip"(bool),"urlType"(int, default 1),
 *                         "description"[, "fileMd5" to announce another MD5 than the APK's]}
 *   lcm_advs              the advs array of /auth/init, e.g. [{"advType":"adjust","advParams":{..}}]
 *   lcm_activation_code   the code a not yet activated lid must send as capability.activeCodeM
 *                         (else 410)
 *   lcm_freeze            "temporary" or "permanent": session create/update answer 409
 *   lcm_occupied          any value: session create/update answer 403
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.MessageDigest;
import java.util.List;
import java.util.Random;

public class LcmArea extends Area {

	/** apiProvider of each store type a bundle id can end with. */
	private static final String[][] STORES = {{"denacn", "dena_store_cn"}};

	private static final String UPDATE_PATH = "/lcm/update/";

	LcmArea(State state) {
		super(state);
	}

	@Override
	public String[] paths() {
		return new String[] {"/auth/init", "/auth/session/", "/auth/lid/", "/rest/event/", "/notification/token",
				"/announcement/check", UPDATE_PATH};
	}

	@Override
	public void handle(Req r) throws Exception {
		String route = r.method + " " + r.path;
		if ("GET /auth/init".equals(route)) {
			init(r);
		} else if ("POST /auth/session/create".equals(route)) {
			createSession(r);
		} else if (r.path.startsWith(UPDATE_PATH) && "GET".equals(r.method)) {
			apk(r);
		} else if ("POST /rest/event/".equals(route)) {
			JSONObject event = new JSONObject().put("event_name", r.param("event_name")).put("lid", r.param("lid"))
					.put("value", r.param("value"));
			state.lcmEvents.add(event);
			r.reply(200, new JSONObject().put("status", "0").put("message", "ok"));
		} else {
			State.LcmUser user = state.userByToken(r.bearer());
			if (user == null) {
				r.reply(401, new JSONObject().put("message", "invalid access token"));
			} else if ("POST /auth/session/update".equals(route)) {
				updateSession(r, user);
			} else if ("GET /auth/lid/list".equals(route)) {
				lidList(r, user);
			} else if ("POST /auth/lid/reset".equals(route)) {
				changeLid(r, user, newUser(user.storeType, user.storeUid));
			} else if ("POST /auth/lid/switch".equals(route)) {
				switchLid(r, user);
			} else if ("POST /notification/token".equals(route)) {
				String token = r.param("deviceToken");
				if (token == null || token.isEmpty()) {
					r.reply(400, new JSONObject().put("status", "1").put("message", "no deviceToken"));
					return;
				}
				user.extra.put("deviceToken", token);
				r.reply(200, new JSONObject().put("status", "0").put("message", "ok"));
			} else if ("GET /announcement/check".equals(route)) {
				JSONObject a = announcement();
				r.reply(200, a == null ? new JSONObject().put("announcementId", -1) : a);
			} else {
				r.reply(404, new JSONObject().put("message", "no such path: " + route));
			}
		}
	}

	private void init(Req r) throws Exception {
		String fail = state.admin.get("lcm_init_fail");
		if (fail != null) {
			r.reply(Integer.parseInt(fail.trim()), new JSONObject().put("message", "init refused"));
			return;
		}
		String bundleId = r.param("bundleId");
		if (bundleId == null || bundleId.isEmpty()) {
			r.reply(400, new JSONObject().put("message", "no bundleId"));
			return;
		}
		String storeType = bundleId.substring(bundleId.lastIndexOf('.') + 1);
		String apiProvider = apiProvider(storeType);
		if (apiProvider == null) {
			r.reply(404, new JSONObject().put("message", "unknown product " + bundleId));
			return;
		}
		JSONObject o = new JSONObject();
		o.put("productId", productId(bundleId));
		o.put("storeType", storeType);
		o.put("apiProvider", apiProvider);
		o.put("linkLoadFront", Integer.parseInt(state.admin.getOrDefault("lcm_link_load_front", "0").trim()));
		JSONObject announcement = announcement();
		if (announcement != null) {
			o.put("announcement", announcement);
		}
		String update = state.admin.get("lcm_force_update");
		if (update != null) {
			JSONObject u = new JSONObject(update);
			String version = u.getString("targetAppVersion");
			JSONObject forceUpdate = new JSONObject();
			forceUpdate.put("targetAppVersion", version);
			forceUpdate.put("downloadUrl", "https://" + r.header("Host") + UPDATE_PATH + version + ".apk");
			forceUpdate.put("canSkip", u.optBoolean("canSkip", false));
			forceUpdate.put("urlType", u.optInt("urlType", 1));
			forceUpdate.put("fileMd5", u.has("fileMd5") ? u.getString("fileMd5") : md5(apkBytes(version)));
			forceUpdate.put("description", u.optString("description"));
			o.put("forceUpdate", forceUpdate);
		}
		String advs = state.admin.get("lcm_advs");
		if (advs != null) {
			o.put("advs", new JSONArray(advs));
		}
		r.reply(200, o);
	}

	private void createSession(Req r) throws Exception {
		State.Account account = accountOf(r.param("credential"));
		if (account == null) {
			r.reply(401, new JSONObject().put("message", "invalid credential"));
			return;
		}
		if (refused(r)) {
			return;
		}
		JSONObject capability = new JSONObject(r.params.getOrDefault("capability", "{}"));
		String storeType = capability.optString("storeType", STORES[0][0]);
		Long lid = state.lcmCurrentLid.get(storeType + "/" + account.dUid);
		State.LcmUser user = lid == null ? null : state.users.get(lid);
		if (user == null) {
			user = newUser(storeType, account.dUid);
		}
		String code = state.admin.get("lcm_activation_code");
		if (code != null && !"1".equals(user.extra.get("activated"))) {
			if (!code.trim().equals(capability.optString("activeCodeM"))) {
				JSONObject layout = new JSONObject().put("title", "激活").put("content", "请输入激活码后开始游戏。");
				JSONObject msg = new JSONObject().put("err_msg", "activation code required").put("layout_json", layout.toString());
				r.reply(410, new JSONObject(msg.toString()).put("message", msg.toString()));
				return;
			}
			user.extra.put("activated", "1");
		}
		user.accessToken = state.newToken("at");
		r.reply(200, new JSONObject().put("accessToken", user.accessToken).put("userInfo", userInfo(user)));
	}

	private void updateSession(Req r, State.LcmUser user) throws Exception {
		if (refused(r)) {
			return;
		}
		user.extra.put("lastAction", String.valueOf(r.param("action")));
		user.extra.put("lastDuration", String.valueOf(r.param("duration")));
		r.reply(200, new JSONObject().put("accessToken", user.accessToken).put("userInfo", userInfo(user)));
	}

	/** Answers 403 (occupied) or 409 (frozen) when those switches are set. */
	private boolean refused(Req r) throws Exception {
		if (state.admin.containsKey("lcm_occupied")) {
			r.reply(403, new JSONObject().put("message", "session occupied"));
			return true;
		}
		String freeze = state.admin.get("lcm_freeze");
		if (freeze != null) {
			r.reply(409, new JSONObject().put("message", "temporary".equals(freeze.trim()) ? "0" : "1"));
			return true;
		}
		return false;
	}

	private void lidList(Req r, State.LcmUser user) throws Exception {
		JSONArray lids = new JSONArray();
		for (State.LcmUser u : state.lcmUsersOf(user.storeType, user.storeUid)) {
			lids.put(new JSONObject().put("lid", u.userId).put("status", u.userId == user.userId ? 1 : 0));
		}
		r.reply(200, new JSONObject().put("lids", lids));
	}

	private void switchLid(Req r, State.LcmUser user) throws Exception {
		String target = r.param("targetLid");
		State.LcmUser after = null;
		for (State.LcmUser u : state.lcmUsersOf(user.storeType, user.storeUid)) {
			if (String.valueOf(u.userId).equals(target)) {
				after = u;
			}
		}
		if (after == null) {
			r.reply(404, new JSONObject().put("message", "no such lid of this account: " + target));
			return;
		}
		changeLid(r, user, after);
	}

	/** The store account logs in as after from now on; before's session ends. */
	private void changeLid(Req r, State.LcmUser before, State.LcmUser after) throws Exception {
		JSONObject beforeInfo = userInfo(before);
		before.accessToken = null;
		after.accessToken = state.newToken("at");
		state.lcmCurrentLid.put(after.storeType + "/" + after.storeUid, after.userId);
		r.reply(200, new JSONObject().put("userInfoBefore", beforeInfo).put("userInfoAfter", userInfo(after))
				.put("accessToken", after.accessToken));
	}

	private State.LcmUser newUser(String storeType, String storeUid) {
		State.LcmUser u = new State.LcmUser();
		u.userId = state.nextId();
		u.storeType = storeType;
		u.storeUid = storeUid;
		state.users.put(u.userId, u);
		state.lcmCurrentLid.put(storeType + "/" + storeUid, u.userId);
		return u;
	}

	/**
	 * The D-Store account the store credential names:
	 * {"loginMethod":"DENA_A_CN","credential":{"openId":<dUid>,"mid":..}}.
	 */
	private State.Account accountOf(String credential) {
		if (credential == null) {
			return null;
		}
		try {
			JSONObject c = new JSONObject(credential);
			if (!"DENA_A_CN".equals(c.optString("loginMethod"))) {
				return null;
			}
			JSONObject inner = c.optJSONObject("credential");
			return inner == null ? null : state.accounts.get(inner.optString("openId"));
		} catch (Exception e) {
			return null;
		}
	}

	private JSONObject announcement() throws Exception {
		String a = state.admin.get("lcm_announcement");
		if (a == null) {
			return null;
		}
		JSONObject in = new JSONObject(a);
		JSONObject layout = new JSONObject().put("title", in.optString("title")).put("content", in.optString("content"));
		long now = System.currentTimeMillis();
		return new JSONObject().put("announcementId", Math.abs(a.hashCode() % 100000)).put("layoutJson", layout.toString())
				.put("startTime", now).put("endTime", now + 24 * 3600 * 1000L).put("canSkip", in.optInt("canSkip", 1));
	}

	private void apk(Req r) throws Exception {
		String name = r.path.substring(UPDATE_PATH.length());
		if (!name.endsWith(".apk")) {
			r.reply(404, "text/plain", "");
			return;
		}
		r.replyBytes(200, "application/vnd.android.package-archive", apkBytes(name.substring(0, name.length() - 4)));
	}

	/** The update APK of a version: 64 KiB the version determines. */
	static byte[] apkBytes(String version) {
		byte[] b = new byte[64 * 1024];
		new Random(version.hashCode()).nextBytes(b);
		b[0] = 'P';
		b[1] = 'K';
		return b;
	}

	static String md5(byte[] data) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte x : MessageDigest.getInstance("MD5").digest(data)) {
			sb.append(String.format("%02x", x & 0xff));
		}
		return sb.toString();
	}

	private static String apiProvider(String storeType) {
		for (String[] s : STORES) {
			if (s[0].equals(storeType)) {
				return s[1];
			}
		}
		return null;
	}

	/** The product id a bundle id names, e.g. "g10000003" in com.sydelix.g10000003.denacn. */
	private static String productId(String bundleId) {
		for (String part : bundleId.split("\\.")) {
			if (part.matches("g\\d+")) {
				return part;
			}
		}
		return bundleId;
	}

	private static JSONObject userInfo(State.LcmUser u) throws Exception {
		return new JSONObject().put("userId", u.userId)
				.put("storeAccount", new JSONObject().put("storeUserId", u.storeUid).put("storeType", u.storeType));
	}
}

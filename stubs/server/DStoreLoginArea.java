/*
 * Part of the stand-in server (see StandInServer): stands in for the D-Store's login, the paths the
 * login picker and the login methods call. GET /cn/init lists the login methods (admin switch
 * "dstore_login_list": their names, comma separated; default oneClick,account,mobile,wechat).
 * POST /cn/account/verifycode sends a six-digit code to a phone (answered as verifyCode, status 1;
 * status 2 while the phone's last code is younger than the interval, admin "dstore_verify_interval_ms",
 * default 60000). POST /cn/account/login logs an account in from the credential: oneClick (device
 * key), mobile (Base64(MD5(phone,code)) of a code sent and not yet used) and wechat (the WeChat code)
 * find or create their account; pwd finds the account by phone, e-mail or name and checks its
 * password (Base64(MD5) as settings' /cn/user/password stores it; admin "dstore_password_<login>" =
 * a plain password sets it, making the account if needed), 403 on a wrong one; sso finds the account
 * of the saved sso token. The answer: accessToken (new each login), ssoToken and userInfo {openId =
 * the account's dUid, mid}.
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;

public class DStoreLoginArea extends Area {

	static final String DEFAULT_LOGIN_LIST = "oneClick,account,mobile,wechat";
	static final long DEFAULT_INTERVAL_MS = 60_000;
	/** Salts of the verify-code signature: the login dialog's and the settings screens'. */
	private static final String[] SIG_SALTS = {"<SIG_SALT>", "SIG_SALT_PLACEHOLDER"};

	private final SecureRandom random = new SecureRandom();

	DStoreLoginArea(State state) {
		super(state);
	}

	@Override
	public String[] paths() {
		return new String[] {"/cn/init", "/cn/account/"};
	}

	@Override
	public void handle(Req r) throws Exception {
		String route = r.method + " " + r.path;
		if ("GET /cn/init".equals(route)) {
			init(r);
		} else if ("POST /cn/account/verifycode".equals(route)) {
			verifyCode(r);
		} else if ("POST /cn/account/login".equals(route)) {
			login(r);
		} else {
			r.reply(404, new JSONObject().put("message", "no such path: " + r.path));
		}
	}

	private void init(Req r) throws Exception {
		if (empty(r.param("bundleId"))) {
			r.reply(404, new JSONObject().put("message", "no bundleId"));
			return;
		}
		JSONArray list = new JSONArray();
		String[] names = state.admin.getOrDefault("dstore_login_list", DEFAULT_LOGIN_LIST).split(",");
		for (int i = 0; i < names.length; i++) {
			if (!names[i].trim().isEmpty()) {
				list.put(new JSONObject().put("loginName", names[i].trim()).put("priority", i + 1));
			}
		}
		r.reply(200, new JSONObject().put("loginList", list));
	}

	private void verifyCode(Req r) throws Exception {
		String phone = r.param("phone");
		if (empty(phone) || !signed(phone, r.param("sig"))) {
			r.reply(403, new JSONObject().put("message", "bad phone or signature"));
			return;
		}
		long interval = Long.parseLong(state.admin.getOrDefault("dstore_verify_interval_ms", String.valueOf(DEFAULT_INTERVAL_MS)).trim());
		long now = System.currentTimeMillis();
		synchronized (state.dStorePhoneCodes) {
			Long sentAt = state.dStorePhoneCodeSentAt.get(phone);
			if (sentAt != null && now - sentAt < interval) {
				r.reply(200, new JSONObject().put("status", "2").put("message", "interval not reached"));
				return;
			}
			String code = String.format("%06d", random.nextInt(1_000_000));
			state.dStorePhoneCodes.put(phone, code);
			state.dStorePhoneCodeSentAt.put(phone, now);
			r.reply(200, new JSONObject().put("status", "1").put("verifyCode", code).put("message", "sent"));
		}
	}

	private void login(Req r) throws Exception {
		JSONObject credential;
		try {
			credential = new JSONObject(r.param("credential"));
		} catch (Exception e) {
			r.reply(404, new JSONObject().put("message", "no credential"));
			return;
		}
		String method = credential.optString("loginMethod");
		State.Account a;
		synchronized (state.accounts) {
			switch (method) {
				case "oneClick":
					a = oneClick(credential.optString("credential"));
					break;
				case "pwd":
					a = password(credential.optString("credential"));
					break;
				case "mobile":
					a = mobile(credential.optString("credential"));
					break;
				case "wechat":
					JSONObject wechat = credential.optJSONObject("credential");
					a = wechat == null ? null : wechat(wechat.optString("code"));
					break;
				case "sso":
					String sso = credential.optString("credential");
					a = empty(sso) ? null : state.accountByToken(sso);
					a = a != null && sso.equals(a.ssoToken) ? a : null;
					break;
				default:
					r.reply(404, new JSONObject().put("message", "unknown loginMethod " + method));
					return;
			}
			if (a != null) {
				a.token = state.newToken("dt");
			}
		}
		if (a == null) {
			r.reply(403, new JSONObject().put("message", "credential failed"));
			return;
		}
		JSONObject userInfo = new JSONObject().put("openId", a.dUid).put("mid", "m" + a.dUid);
		r.reply(200, new JSONObject().put("accessToken", a.token).put("ssoToken", a.ssoToken).put("userInfo", userInfo));
	}

	private State.Account oneClick(String deviceKey) {
		if (empty(deviceKey)) {
			return null;
		}
		for (State.Account a : state.accounts.values()) {
			if (deviceKey.equals(a.deviceId)) {
				return a;
			}
		}
		State.Account a = state.newAccount();
		a.deviceId = deviceKey;
		return a;
	}

	/** credential: {"account":..,"password":URL-encoded Base64(MD5(password))} as a string. */
	private State.Account password(String credential) throws Exception {
		JSONObject c = new JSONObject(credential);
		String login = c.optString("account");
		String password = URLDecoder.decode(c.optString("password"), StandardCharsets.UTF_8);
		String adminPassword = state.admin.get("dstore_password_" + login);
		State.Account a = state.accountByLogin(login);
		if (adminPassword != null) {
			if (a == null && !empty(login)) {
				a = state.newAccount();
				if (login.contains("@")) {
					a.email = login;
				} else if (login.matches("\\d+")) {
					a.phone = login;
				} else {
					a.name = login;
				}
			}
			if (a != null) {
				a.password = base64Md5(adminPassword.trim());
			}
		}
		return a != null && a.password != null && a.password.equals(password) ? a : null;
	}

	/** credential: Base64(MD5(phone + "," + code)) of a code sent to that phone. */
	private State.Account mobile(String credential) throws Exception {
		for (Map.Entry<String, String> e : state.dStorePhoneCodes.entrySet()) {
			String phone = e.getKey();
			if (base64Md5(phone + "," + e.getValue()).equals(credential)) {
				state.dStorePhoneCodes.remove(phone);
				State.Account a = state.accountByLogin(phone);
				if (a == null) {
					a = state.newAccount();
					a.phone = phone;
				}
				return a;
			}
		}
		return null;
	}

	private State.Account wechat(String code) {
		if (empty(code)) {
			return null;
		}
		for (State.Account a : state.accounts.values()) {
			if (code.equals(a.wechatCode)) {
				return a;
			}
		}
		State.Account a = state.newAccount();
		a.wechatCode = code;
		return a;
	}

	private static boolean signed(String phone, String sig) throws Exception {
		for (String salt : SIG_SALTS) {
			if (md5Hex(phone + salt).equals(sig)) {
				return true;
			}
		}
		return false;
	}

	static String base64Md5(String s) throws Exception {
		return Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
	}

	private static String md5Hex(String s) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	private static boolean empty(String s) {
		return s == null || s.isEmpty();
	}
}

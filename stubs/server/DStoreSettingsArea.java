/*
 * Part of the stand-in server (see StandInServer): the D-Store account settings the account page and
 * the settings screens call (/cn/user/info, /cn/user/nickname, /cn/user/password,
 * /cn/user/bind/phone, /cn/account/verifyemail, /cn/user/bind/email), on the accounts State keeps.
 * The account is the one whose token is the request's bearer token. The POST answers carry the
 * outcome in the body's "code" (200, 403 wrong code or old password, 404 no such account, 409 taken
 * or already set) and the account as "userInfo". level: bit0 password set, bit1 phone bound, bit2
 * e-mail bound; levelType 1..4 = 1 + the number of those bits. Admin "dstore_button_list" (a JSON
 * object of buttons) is sent as /cn/user/info's buttonList. /cn/user/nickname answers 406 for a
 * nickname holding one of State.sensitiveWords.
 */
package server;

import org.json.JSONObject;

import java.util.Random;

public class DStoreSettingsArea extends Area {

	/** Least time (ms) between two verify e-mails to one address. */
	static final long EMAIL_INTERVAL_MS = 60_000;
	private final Random random = new Random();

	DStoreSettingsArea(State state) {
		super(state);
	}

	@Override
	public String[] paths() {
		return new String[] {"/cn/user/", "/cn/account/verifyemail"};
	}

	@Override
	public void handle(Req r) throws Exception {
		State.Account a = state.accountByToken(r.bearer());
		switch (r.path) {
			case "/cn/user/info":
				if (a == null) {
					r.reply(401, new JSONObject().put("message", "invalid token"));
					return;
				}
				JSONObject info = userInfo(a);
				String buttons = state.admin.get("dstore_button_list");
				if (buttons != null) {
					info.put("buttonList", new JSONObject(buttons));
				}
				r.reply(200, info);
				return;
			case "/cn/user/nickname":
				nickname(r, a);
				return;
			case "/cn/user/password":
				password(r, a);
				return;
			case "/cn/user/bind/phone":
				bindPhone(r, a);
				return;
			case "/cn/account/verifyemail":
				verifyEmail(r);
				return;
			case "/cn/user/bind/email":
				bindEmail(r, a);
				return;
			default:
				r.reply(404, new JSONObject().put("message", "no such path: " + r.path));
		}
	}

	private void nickname(Req r, State.Account a) throws Exception {
		if (a == null) {
			r.reply(401, new JSONObject().put("message", "invalid token"));
			return;
		}
		String nick = r.param("nickName");
		if (nick == null || nick.trim().isEmpty()) {
			r.reply(400, new JSONObject().put("message", "empty nickname"));
			return;
		}
		for (String w : state.sensitiveWords) {
			if (nick.toLowerCase().contains(w.toLowerCase())) {
				r.reply(406, new JSONObject().put("message", "sensitive word: " + w));
				return;
			}
		}
		a.nickname = nick;
		r.reply(200, userInfo(a));
	}

	/** type 0 sets the first password, type 1 changes it given the old one (both MD5+Base64). */
	private void password(Req r, State.Account a) throws Exception {
		if (a == null) {
			answer(r, 404, "account not exist", null);
			return;
		}
		String pwd = r.param("pwd");
		if ("1".equals(r.param("type"))) {
			if (a.password == null || !a.password.equals(r.param("old_pwd"))) {
				answer(r, 403, "wrong old password", a);
				return;
			}
		} else if (a.password != null) {
			answer(r, 409, "password already set", a);
			return;
		}
		if (pwd == null || pwd.isEmpty()) {
			answer(r, 400, "empty password", a);
			return;
		}
		a.password = pwd;
		answer(r, 200, "ok", a);
	}

	private void bindPhone(Req r, State.Account a) throws Exception {
		String phone = r.param("account");
		String code = r.param("verifyCode");
		if (a == null) {
			answer(r, 404, "account not exist", null);
			return;
		}
		if (phone == null || code == null || !code.equals(sentPhoneCode(phone))) {
			answer(r, 403, "wrong verify code", a);
			return;
		}
		for (State.Account o : state.accounts.values()) {
			if (o != a && phone.equals(o.phone)) {
				answer(r, 409, "phone bound to another account", a);
				return;
			}
		}
		usePhoneCode(phone);
		a.phone = phone;
		answer(r, 200, "ok", a);
	}

	private void verifyEmail(Req r) throws Exception {
		String email = r.param("email");
		if (email == null || !email.contains("@")) {
			r.reply(400, new JSONObject().put("message", "invalid email"));
			return;
		}
		Long last = state.emailCodeSentAt.get(email);
		long now = System.currentTimeMillis();
		if (last != null && now - last < EMAIL_INTERVAL_MS) {
			r.reply(200, new JSONObject().put("status", "2").put("message", "interval not reached"));
			return;
		}
		state.emailCodes.put(email, String.format("%06d", random.nextInt(1_000_000)));
		state.emailCodeSentAt.put(email, now);
		r.reply(200, new JSONObject().put("status", "1").put("message", "sent"));
	}

	private void bindEmail(Req r, State.Account a) throws Exception {
		String email = r.param("account");
		String code = r.param("verifyCode");
		if (a == null) {
			answer(r, 404, "account not exist", null);
			return;
		}
		if (email == null || code == null || !code.equals(state.emailCodes.get(email))) {
			answer(r, 403, "wrong verify code", a);
			return;
		}
		for (State.Account o : state.accounts.values()) {
			if (o != a && email.equalsIgnoreCase(o.email)) {
				answer(r, 409, "email bound to another account", a);
				return;
			}
		}
		state.emailCodes.remove(email);
		a.email = email;
		answer(r, 200, "ok", a);
	}

	private void answer(Req r, int code, String message, State.Account a) throws Exception {
		JSONObject o = new JSONObject().put("code", code).put("message", message);
		if (a != null) {
			o.put("userInfo", userInfo(a));
		}
		r.reply(200, o);
	}

	/** The account as /cn/user/info and the settings answers give it. */
	JSONObject userInfo(State.Account a) throws Exception {
		a.level = (a.password != null ? 1 : 0) | (notEmpty(a.phone) ? 2 : 0) | (notEmpty(a.email) ? 4 : 0);
		return new JSONObject()
				.put("userId", Long.parseLong(a.dUid))
				.put("nickName", a.nickname == null ? "" : a.nickname)
				.put("phoneNo", a.phone == null ? "" : a.phone)
				.put("email", a.email == null ? "" : a.email)
				.put("level", a.level)
				.put("levelType", 1 + Integer.bitCount(a.level));
	}

	/** The code /cn/account/verifycode (DStoreLoginArea) last sent to the phone. */
	private String sentPhoneCode(String phone) {
		return state.dStorePhoneCodes.get(phone);
	}

	private void usePhoneCode(String phone) {
		state.dStorePhoneCodes.remove(phone);
	}

	private static boolean notEmpty(String s) {
		return s != null && !s.isEmpty();
	}
}

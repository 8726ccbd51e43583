/*
 * Part of the stand-in server (see StandInServer): stands in for the LCM platform's social accounts
 * of its users (/auth/link/info, /auth/link, /auth/link/load, /auth/unlink, /auth/load) and the phone
 * verify code of the phone social provider (/auth/phone/code). The user is the one whose access
 * token the request bears; links and sent codes are kept in State (socialLinks, phoneCodes).
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.SecureRandom;

public class SocialArea extends Area {

	/** The social types the platform offers; link info lists one entry per type. */
	static final String[] SOCIAL_TYPES = {"cellphone"};
	/** A phone gets a new code only this long after the last one. */
	static final long CODE_INTERVAL_MS = 60000;

	private final SecureRandom random = new SecureRandom();

	SocialArea(State state) {
		super(state);
	}

	@Override
	public String[] paths() {
		return new String[] {"/auth/link", "/auth/unlink", "/auth/load", "/auth/phone/code"};
	}

	@Override
	public void handle(Req r) throws Exception {
		State.LcmUser user = state.userByToken(r.bearer());
		if (user == null) {
			r.reply(401, new JSONObject().put("message", "invalid access token"));
			return;
		}
		String route = r.method + " " + r.path;
		if ("GET /auth/link/info".equals(route)) {
			linkInfo(r, user);
		} else if ("POST /auth/phone/code".equals(route)) {
			phoneCode(r);
		} else if ("POST /auth/link".equals(route)) {
			link(r, user);
		} else if ("POST /auth/unlink".equals(route)) {
			unlink(r, user);
		} else if ("POST /auth/load".equals(route)) {
			load(r, user);
		} else if ("POST /auth/link/load".equals(route)) {
			// Loads the user the account belongs to, or links it when nobody has it yet.
			if (linkOf(r.param("social_type"), account(r)) != null) {
				load(r, user);
			} else {
				link(r, user);
			}
		} else {
			r.reply(404, new JSONObject().put("message", "no such path: " + route));
		}
	}

	private void linkInfo(Req r, State.LcmUser user) throws Exception {
		JSONArray list = new JSONArray();
		for (String type : SOCIAL_TYPES) {
			State.SocialLink l = linkOf(user.userId, type);
			list.put(new JSONObject().put("social_type", type)
					.put("social_account", l == null ? "" : l.socialAccount)
					.put("social_info", l == null ? "" : l.socialInfo));
		}
		r.reply(200, new JSONObject().put("linkInfo", list));
	}

	private void phoneCode(Req r) throws Exception {
		String phone = r.param("phoneNo");
		if (phone == null || !phone.matches("1\\d{10}")) {
			r.reply(400, new JSONObject().put("message", "invalid phone number"));
			return;
		}
		Long sentAt = state.phoneCodeSentAt.get(phone);
		long now = System.currentTimeMillis();
		if (sentAt != null && now - sentAt < CODE_INTERVAL_MS && state.phoneCodes.containsKey(phone)) {
			r.reply(200, new JSONObject().put("status", "2").put("message", "interval not reached"));
			return;
		}
		String code = String.format("%06d", random.nextInt(1000000));
		state.phoneCodes.put(phone, code);
		state.phoneCodeSentAt.put(phone, now);
		r.reply(200, new JSONObject().put("status", "0").put("verifyCode", code).put("message", "sent"));
	}

	private void link(Req r, State.LcmUser user) throws Exception {
		String type = r.param("social_type");
		String account = account(r);
		if (!known(type) || account == null || account.isEmpty()) {
			r.reply(400, new JSONObject().put("message", "invalid social account"));
			return;
		}
		if (!proved(r, type, account)) {
			r.reply(403, new JSONObject().put("message", "wrong verify code"));
			return;
		}
		State.SocialLink other = linkOf(type, account);
		if (other != null && other.userId != user.userId) {
			r.reply(409, new JSONObject().put("message", "account linked to another user"));
			return;
		}
		State.SocialLink old = linkOf(user.userId, type);
		if (old != null) {
			state.socialLinks.remove(old);
		}
		State.SocialLink l = new State.SocialLink();
		l.userId = user.userId;
		l.socialType = type;
		l.socialAccount = account;
		l.socialInfo = r.param("social_info");
		JSONObject info = info(r);
		if (info.has("phone_verify_code")) {
			// The code proved the account once; it is not kept with the link.
			info.remove("phone_verify_code");
			l.socialInfo = info.toString();
		}
		state.socialLinks.add(l);
		state.phoneCodes.remove(account);
		r.reply(200, new JSONObject().put("social_type", type).put("social_account", account));
	}

	private void unlink(Req r, State.LcmUser user) throws Exception {
		State.SocialLink l = linkOf(user.userId, r.param("social_type"));
		if (l == null) {
			r.reply(404, new JSONObject().put("message", "no such link"));
			return;
		}
		state.socialLinks.remove(l);
		r.reply(200, new JSONObject().put("social_type", l.socialType));
	}

	/** Switches the session to the user the social account is linked to. */
	private void load(Req r, State.LcmUser user) throws Exception {
		String type = r.param("social_type");
		String account = account(r);
		State.SocialLink l = linkOf(type, account);
		if (l == null || state.users.get(l.userId) == null) {
			r.reply(404, new JSONObject().put("message", "no user linked to this account"));
			return;
		}
		if (!proved(r, type, account)) {
			r.reply(403, new JSONObject().put("message", "wrong verify code"));
			return;
		}
		State.LcmUser target = state.users.get(l.userId);
		JSONObject before = userInfo(user);
		target.accessToken = state.newToken("at");
		state.phoneCodes.remove(account);
		r.reply(200, new JSONObject().put("userInfoBefore", before).put("userInfoAfter", userInfo(target))
				.put("accessToken", target.accessToken));
	}

	/** A phone account is proved by the code last sent to it (social_info.phone_verify_code). */
	private boolean proved(Req r, String type, String account) {
		if (!"cellphone".equals(type)) {
			return true;
		}
		String code = info(r).optString("phone_verify_code");
		return !code.isEmpty() && code.equals(state.phoneCodes.get(account));
	}

	/** social_account, or for the phone provider the userId its social_info names. */
	private String account(Req r) {
		String account = r.param("social_account");
		if (account == null || account.isEmpty() || "null".equals(account)) {
			account = info(r).optString("userId", null);
		}
		return account;
	}

	private static JSONObject info(Req r) {
		String info = r.param("social_info");
		try {
			return info == null ? new JSONObject() : new JSONObject(info);
		} catch (Exception e) {
			return new JSONObject();
		}
	}

	private static boolean known(String type) {
		for (String t : SOCIAL_TYPES) {
			if (t.equals(type)) {
				return true;
			}
		}
		return false;
	}

	private State.SocialLink linkOf(long userId, String type) {
		for (State.SocialLink l : state.socialLinks) {
			if (l.userId == userId && l.socialType.equals(type)) {
				return l;
			}
		}
		return null;
	}

	private State.SocialLink linkOf(String type, String account) {
		for (State.SocialLink l : state.socialLinks) {
			if (l.socialType.equals(type) && l.socialAccount.equals(account)) {
				return l;
			}
		}
		return null;
	}

	private static JSONObject userInfo(State.LcmUser u) throws Exception {
		return new JSONObject().put("userId", u.userId)
				.put("storeAccount", new JSONObject().put("storeUserId", u.storeUid).put("storeType", u.storeType));
	}
}

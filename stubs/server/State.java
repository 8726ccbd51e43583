/*
 * Part of the stand-in server (see StandInServer): its in-memory state, shared by the areas.
 * Each area keeps what only it needs in its own block below.
 */
package server;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public final class State {

	/** Scenario switches set through the admin path. */
	public final Map<String, String> admin = new ConcurrentHashMap<String, String>();
	/** "METHOD path" of every request, in order. */
	public final List<String> log = new CopyOnWriteArrayList<String>();
	private final AtomicLong ids = new AtomicLong(100000);

	public long nextId() {
		return ids.incrementAndGet();
	}

	public String newToken(String prefix) {
		return prefix + UUID.randomUUID().toString().replace("-", "");
	}

	/** A D-Store account. */
	public static final class Account {
		public String dUid;
		public String name;
		public String password;
		public String phone;
		public String email;
		public String nickname;
		public String wechatCode;
		public String deviceId;
		/** The D-Store access token handed to the client at login (the store credential). */
		public String token;
		/** The sso token the client saves for the next automatic login. */
		public String ssoToken;
		public int level;
		public final Map<String, String> extra = new ConcurrentHashMap<String, String>();
	}

	public final Map<String, Account> accounts = new ConcurrentHashMap<String, Account>();

	public Account newAccount() {
		Account a = new Account();
		a.dUid = String.valueOf(nextId());
		a.token = newToken("dt");
		a.ssoToken = newToken("sso");
		accounts.put(a.dUid, a);
		return a;
	}

	/** The account whose access token or sso token is the given one, or null. */
	public Account accountByToken(String token) {
		if (token == null) {
			return null;
		}
		for (Account a : accounts.values()) {
			if (token.equals(a.token) || token.equals(a.ssoToken)) {
				return a;
			}
		}
		return null;
	}

	/** An LCM platform user. */
	public static final class LcmUser {
		public long userId;
		public String accessToken;
		public String storeType;
		public String storeUid;
		public final Map<String, String> extra = new ConcurrentHashMap<String, String>();
	}

	public final Map<Long, LcmUser> users = new ConcurrentHashMap<Long, LcmUser>();

	public LcmUser userByToken(String accessToken) {
		if (accessToken == null) {
			return null;
		}
		for (LcmUser u : users.values()) {
			if (accessToken.equals(u.accessToken)) {
				return u;
			}
		}
		return null;
	}

	public LcmUser userByStoreUid(String storeType, String storeUid) {
		for (LcmUser u : users.values()) {
			if (storeUid != null && storeUid.equals(u.storeUid)
					&& (storeType == null || storeType.equals(u.storeType))) {
				return u;
			}
		}
		return null;
	}
}

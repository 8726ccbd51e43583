/*
 * Part of the stand-in server (see StandInServer): its in-memory state, shared by the areas.
 * Each area keeps what only it needs in its own block below.
 */
package server;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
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

	// --- social (CsArea, SocialArea) ---
	/** A customer-service chat message; adminId 0 = the user's own, else the agent's. */
	public static final class CsMessage {
		public int id;
		public int adminId;
		public String content;
		/** Seconds. */
		public long timeStamp;
	}

	/** LCM userId -> that user's chat, ascending by id. */
	public final Map<Long, List<CsMessage>> csChats = new ConcurrentHashMap<Long, List<CsMessage>>();

	/** A social account linked to an LCM user. */
	public static final class SocialLink {
		public long userId;
		public String socialType;
		public String socialAccount;
		public String socialInfo;
	}

	public final List<SocialLink> socialLinks = new CopyOnWriteArrayList<SocialLink>();
	/** phone -> the verify code last sent to it. */
	public final Map<String, String> phoneCodes = new ConcurrentHashMap<String, String>();
	/** phone -> when (ms) that code was sent. */
	public final Map<String, Long> phoneCodeSentAt = new ConcurrentHashMap<String, Long>();
	// --- end social ---

	// --- settings (DStoreSettingsArea) ---
	/** e-mail -> the verify code last sent to it by /cn/account/verifyemail. */
	public final Map<String, String> emailCodes = new ConcurrentHashMap<String, String>();
	/** e-mail -> when (ms) that code was sent. */
	public final Map<String, Long> emailCodeSentAt = new ConcurrentHashMap<String, Long>();
	/** Words /cn/user/nickname refuses (HTTP 406) inside a nickname. */
	public final Set<String> sensitiveWords = ConcurrentHashMap.newKeySet();
	{
		sensitiveWords.add("管理员");
		sensitiveWords.add("admin");
	}
	// --- end settings ---

	// --- purchase (BankArea, DStorePayArea, GameTxArea) ---
	/** A VC bundle the bank sells; bundleDesc is JSON whose meta[].id are the game's item ids. */
	public static final class VcBundle {
		public String sku;
		public String itemName;
		public String bundleDesc;
		public String priceTier;
		public int value;
		public String displayPrice;
		public double price;
		public String currency;
	}

	/** sku -> bundle, in the order the product list shows them. */
	public final Map<String, VcBundle> vcBundles = Collections.synchronizedMap(new LinkedHashMap<String, VcBundle>());

	public VcBundle addVcBundle(String sku, String itemName, String itemId, int value, double price) {
		VcBundle b = new VcBundle();
		b.sku = sku;
		b.itemName = itemName;
		b.bundleDesc = "{\"meta\":[{\"id\":\"" + itemId + "\"}]}";
		b.priceTier = String.valueOf((int) price);
		b.value = value;
		b.displayPrice = String.format(Locale.ROOT, "\u00a5%.2f", price);
		b.price = price;
		b.currency = "CNY";
		vcBundles.put(sku, b);
		return b;
	}

	{
		addVcBundle("com.sydelix.g10000003.denacn.vc60", "60钻石", "1001", 60, 6);
		addVcBundle("com.sydelix.g10000003.denacn.vc300", "300钻石", "1002", 300, 30);
		addVcBundle("com.sydelix.g10000003.denacn.vc680", "680钻石", "1003", 680, 68);
	}

	/** A bank order (createOrder) with the D-Store order that pays for it. */
	public static final class BankOrder {
		public String transactionId;
		public String dTransactionId;
		public long userId;
		public String sku;
		public int quantity;
		public String memo;
		/** Payway type (1 Alipay, 2 WeChat) of the D-Store payment order made for it, 0 = none. */
		public int prepayType;
		/** The last result the client reported to the D-Store (D_PURCHASE_...). */
		public String dResult;
		/** The D-Store recorded a payment for it. */
		public boolean paid;
		/**
		 * The bank sees the payment confirmed from its confirmAt-th notify or recovery on (the
		 * payment service's confirmation can come after the client's notify).
		 */
		public int confirmAt = 1;
		/** Notifies and recoveries the bank got for it. */
		public int notifies;
		public String payType;
		/** Its value was added to the user's paid balance. */
		public boolean credited;
		/** Last order state answered by notify: 200 credited, 201 not yet, 202 canceled, 203 failed. */
		public String serverStatus;
		/** The game server has handed out its item. */
		public boolean delivered;
	}

	public final Map<String, BankOrder> bankOrders = new ConcurrentHashMap<String, BankOrder>();

	public BankOrder bankOrderByD(String dTransactionId) {
		for (BankOrder o : bankOrders.values()) {
			if (o.dTransactionId.equals(dTransactionId)) {
				return o;
			}
		}
		return null;
	}

	/** userId -> {paid balance, free balance}. */
	public final Map<Long, int[]> bankBalances = new ConcurrentHashMap<Long, int[]>();

	public int[] bankBalance(long userId) {
		return bankBalances.computeIfAbsent(userId, k -> new int[2]);
	}

	/** Adds the order's value to its user's paid balance, once. */
	public void creditBankOrder(BankOrder o) {
		int[] balance = bankBalance(o.userId);
		synchronized (balance) {
			if (!o.credited) {
				o.credited = true;
				balance[0] += vcBundles.get(o.sku).value * o.quantity;
			}
		}
	}

	/** Purchase tracks received by the bank, each with "userId" added. */
	public final List<JSONObject> bankTracks = new CopyOnWriteArrayList<JSONObject>();
	// --- end purchase ---

	// --- lcm (LcmArea) ---
	/** "storeType/storeUid" -> the lid that store account logs in as now (reset/switch change it). */
	public final Map<String, Long> lcmCurrentLid = new ConcurrentHashMap<String, Long>();
	/** Events received by /rest/event/: {event_name, lid, value}. */
	public final List<JSONObject> lcmEvents = new CopyOnWriteArrayList<JSONObject>();

	/** The LCM users (lids) of one store account, by ascending userId. */
	public List<LcmUser> lcmUsersOf(String storeType, String storeUid) {
		List<LcmUser> list = new ArrayList<LcmUser>();
		for (LcmUser u : users.values()) {
			if (storeUid != null && storeUid.equals(u.storeUid) && storeType.equals(u.storeType)) {
				list.add(u);
			}
		}
		list.sort(Comparator.comparingLong(u -> u.userId));
		return list;
	}
	// --- end lcm ---

	// --- login (DStoreLoginArea) ---
	/** phone -> the code /cn/account/verifycode last sent to it, until a login or a bind uses it. */
	public final Map<String, String> dStorePhoneCodes = new ConcurrentHashMap<String, String>();
	/** phone -> when (ms) /cn/account/verifycode last sent it a code. */
	public final Map<String, Long> dStorePhoneCodeSentAt = new ConcurrentHashMap<String, Long>();

	/** The D-Store account whose phone, e-mail or name is the given login name, or null. */
	public Account accountByLogin(String login) {
		if (login == null || login.isEmpty()) {
			return null;
		}
		for (Account a : accounts.values()) {
			if (login.equals(a.phone) || login.equalsIgnoreCase(a.email == null ? "" : a.email) || login.equals(a.name)) {
				return a;
			}
		}
		return null;
	}
	// --- end login ---

	// --- game (GameArea) ---
	/** A game server of the game-list host's /_server_list. url null: this stand-in's game server. */
	public static final class GameServer {
		public int id;
		public String name;
		public int state;
		public String url;

		public GameServer(int id, String name, int state, String url) {
			this.id = id;
			this.name = name;
			this.state = state;
			this.url = url;
		}
	}

	public final List<GameServer> gameServers = new CopyOnWriteArrayList<GameServer>();
	/** Game session cookie (http_session_sid) -> the LCM user id whose token the game server verified. */
	public final Map<String, Long> gameSessions = new ConcurrentHashMap<String, Long>();
	/** Port of the game server's WebSocket endpoint (ws://localhost:port/ws), 0 until it listens. */
	public volatile int gameWsPort;
	/** Text messages the WebSocket endpoint received, in order. */
	public final List<String> gameWsMessages = new CopyOnWriteArrayList<String>();
	// --- end game ---
}

/*
 * Part of the stand-in server (see StandInServer): the game-list host's server list and the game
 * servers it lists. On the game-list host (https://game-live.example, game-staging):
 * GET /_server_list. On the game server (gameHost(), plain HTTP): the token verify POST to the
 * authorizeAPIPath (api/oauth/verify), the start page (game/start), and a WebSocket endpoint
 * (ws://localhost:<State.gameWsPort>/ws) that answers each text message with the same text.
 * Admin switch: "game_maintenance" set -> the token verify answers 503 (the game is in maintenance).
 */
package server;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

public class GameArea extends Area {

	private static final String VERIFY_PATH = "/api/oauth/verify";
	private static final String START_PATH = "/game/start";

	GameArea(State state) {
		super(state);
		if (state.gameServers.isEmpty()) {
			state.gameServers.add(new State.GameServer(1, "1区 晨曦", 4, null));
			state.gameServers.add(new State.GameServer(2, "2区 烈焰", 2, null));
			state.gameServers.add(new State.GameServer(3, "3区 星河", 1, null));
		}
		listenWebSocket();
	}

	@Override
	public String[] paths() {
		return new String[] {"/_server_list"};
	}

	@Override
	public String[] gamePaths() {
		return new String[] {VERIFY_PATH, START_PATH};
	}

	@Override
	public void handle(Req r) throws Exception {
		if (r.path.startsWith("/_server_list")) {
			serverList(r);
		} else if (r.path.equals(VERIFY_PATH) && "POST".equals(r.method)) {
			verify(r);
		} else if (r.path.startsWith(START_PATH)) {
			startPage(r);
		} else {
			r.reply(404, "text/plain", "");
		}
	}

	/** The servers, for a player the LCM platform knows (sdk_uid). */
	private void serverList(Req r) throws Exception {
		JSONObject o = new JSONObject();
		State.LcmUser user = user(r.param("sdk_uid"));
		o.put("success", user != null);
		if (user != null) {
			JSONArray list = new JSONArray();
			for (State.GameServer s : state.gameServers) {
				list.put(new JSONObject().put("name", s.name).put("id", s.id).put("state", s.state)
						.put("url", s.url != null ? s.url : StandInServer.get().gameHost()));
			}
			o.put("list", list);
		}
		r.reply(200, o);
	}

	/** Success when oauth_token is the access token the LCM platform gave the user sdk_uid. */
	private void verify(Req r) throws Exception {
		if (state.admin.containsKey("game_maintenance")) {
			r.reply(503, "text/plain", "maintenance");
			return;
		}
		State.LcmUser user = user(r.param("sdk_uid"));
		String token = r.param("oauth_token");
		boolean ok = user != null && token != null && token.equals(user.accessToken);
		if (ok) {
			String sid = state.newToken("sid");
			state.gameSessions.put(sid, user.userId);
			r.ex.getResponseHeaders().add("Set-Cookie", "http_session_sid=" + sid + "; Path=/");
		}
		r.reply(200, new JSONObject().put("success", ok));
	}

	/** The game's start page, greeting the player of the session cookie (none: maintenance). */
	private void startPage(Req r) throws Exception {
		Long userId = null;
		String cookies = r.header("Cookie");
		if (cookies != null) {
			for (String c : cookies.split(";")) {
				String[] kv = c.trim().split("=", 2);
				if (kv.length == 2 && kv[0].equals("http_session_sid")) {
					userId = state.gameSessions.get(kv[1]);
				}
			}
		}
		String body = userId != null ? "欢迎回来，玩家 " + userId : "服务器维护中，请稍后再来。";
		String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>游戏</title>"
				+ "<script>var $ = {nativefn: {callbacks: {}, callCallback: function(id, args) {"
				+ " var f = $.nativefn.callbacks[id]; if (f) f(args); }}};"
				+ " var websocketURL = 'ws://localhost:" + state.gameWsPort + "/ws';</script>"
				+ "</head><body><p id=\"player\">" + body + "</p>"
				+ "<script>console.log('nativefn:showGameView{}');</script></body></html>";
		r.reply(200, "text/html; charset=utf-8", html);
	}

	private State.LcmUser user(String sdkUid) {
		try {
			return sdkUid == null ? null : state.users.get(Long.valueOf(sdkUid));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	// --- the WebSocket endpoint (text messages) ---

	private void listenWebSocket() {
		final CountDownLatch started = new CountDownLatch(1);
		WebSocketServer server = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
			@Override
			public void onStart() {
				started.countDown();
			}

			@Override
			public void onOpen(WebSocket conn, ClientHandshake handshake) {
				if (!handshake.getResourceDescriptor().startsWith("/ws")) {
					conn.close(CloseFrame.POLICY_VALIDATION, "not found");
				}
			}

			@Override
			public void onMessage(WebSocket conn, String message) {
				state.gameWsMessages.add(message);
				conn.send(message);
			}

			@Override
			public void onClose(WebSocket conn, int code, String reason, boolean remote) {
			}

			@Override
			public void onError(WebSocket conn, Exception e) {
				started.countDown(); // the client went away, or the endpoint could not listen
			}
		};
		server.setDaemon(true);
		server.start();
		try {
			started.await();
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
		state.gameWsPort = server.getPort();
	}
}

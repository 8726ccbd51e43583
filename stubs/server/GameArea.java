/*
 * Part of the stand-in server (see StandInServer): the game-list host's server list and the game
 * servers it lists. On the game-list host (https://game-live.example, game-staging):
 * GET /_server_list. On the game server (gameHost(), plain HTTP): the token verify POST to the
 * authorizeAPIPath (api/oauth/verify), the start page (game/start), and a WebSocket endpoint
 * (ws://localhost:<State.gameWsPort>/ws) that answers each text message with the same text.
 * Admin switch: "game_maintenance" set -> the token verify answers 503 (the game is in maintenance).
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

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

	// --- the WebSocket endpoint (RFC 6455, text frames) ---

	private void listenWebSocket() {
		try {
			final ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
			state.gameWsPort = server.getLocalPort();
			Thread accept = new Thread(() -> {
				while (!server.isClosed()) {
					try {
						final Socket s = server.accept();
						Thread t = new Thread(() -> serveWebSocket(s), "stand-in websocket");
						t.setDaemon(true);
						t.start();
					} catch (IOException e) {
						return;
					}
				}
			}, "stand-in websocket accept");
			accept.setDaemon(true);
			accept.start();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private void serveWebSocket(Socket s) {
		try (Socket socket = s) {
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			String key = null;
			String line = readLine(in);
			boolean wsPath = line.startsWith("GET /ws");
			while (!(line = readLine(in)).isEmpty()) {
				int colon = line.indexOf(':');
				if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Sec-WebSocket-Key")) {
					key = line.substring(colon + 1).trim();
				}
			}
			if (!wsPath || key == null) {
				out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				return;
			}
			String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
					.digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.US_ASCII)));
			out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
					+ "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			out.flush();
			while (true) {
				int b0 = in.read();
				int b1 = in.read();
				if (b0 < 0 || b1 < 0) {
					return;
				}
				int len = b1 & 0x7f;
				if (len == 126) {
					len = (in.read() << 8) | in.read();
				} else if (len == 127) {
					long l = 0;
					for (int i = 0; i < 8; i++) {
						l = (l << 8) | in.read();
					}
					len = (int) l;
				}
				byte[] mask = (b1 & 0x80) != 0 ? in.readNBytes(4) : null;
				byte[] payload = in.readNBytes(len);
				for (int i = 0; mask != null && i < payload.length; i++) {
					payload[i] ^= mask[i % 4];
				}
				int opcode = b0 & 0x0f;
				if (opcode == 0x8) {
					writeFrame(out, 0x8, new byte[0]);
					return;
				} else if (opcode == 0x9) {
					writeFrame(out, 0xA, payload);
				} else if (opcode == 0x1) {
					state.gameWsMessages.add(new String(payload, StandardCharsets.UTF_8));
					writeFrame(out, 0x1, payload);
				}
			}
		} catch (Exception e) {
			// the client went away
		}
	}

	/** A server frame: final, unmasked. */
	private static void writeFrame(OutputStream out, int opcode, byte[] payload) throws IOException {
		ByteArrayOutputStream f = new ByteArrayOutputStream();
		f.write(0x80 | opcode);
		if (payload.length < 126) {
			f.write(payload.length);
		} else {
			f.write(126);
			f.write(payload.length >> 8);
			f.write(payload.length);
		}
		f.write(payload);
		out.write(f.toByteArray());
		out.flush();
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			if (c != '\r') {
				sb.append((char) c);
			}
		}
		return sb.toString();
	}
}

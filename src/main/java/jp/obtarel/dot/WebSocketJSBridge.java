/*
 * Keeps each socket in a map under the page's id: parse adds it on open and looks it up for send
 * and close, and the socket removes itself once closed. Socket callbacks arrive on the library's
 * threads, and report posts every event to the main looper before building the JSON and handing it
 * to the web view client under the callback id from open.
 */
package jp.obtarel.dot;

import android.os.Handler;
import android.os.Looper;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebSockets for the page (the "websocket" native function). The page sends
 * websocket{"command":"open","id":ID,"url":"ws://...","callback":CB}, then "send" with "data" and
 * "close", naming the socket by its id. What happens on a socket reaches the page through the
 * callback given at open, as {"id":ID,"event":"open"|"message"|"close"|"error","data":...}.
 * Text messages only, over ws:// or wss://.
 */
public class WebSocketJSBridge {
	private static final String TAG = "WebSocketJSBridge";
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Touched by parse and by the socket threads' onClose, so every access is synchronized on the
	 * map.
	 */
	private final Map<String, Connection> connections = new HashMap<String, Connection>();

	public void parse(JSONObject args) throws JSONException {
		String command = args.getString("command");
		String id = args.getString("id");
		if (command.equals("open")) {
			// Read before the url is parsed, so a bad url can still be reported to the page.
			int callbackId = args.getInt("callback");
			Connection c;
			try {
				c = new Connection(id, new URI(args.getString("url")), callbackId);
			} catch (URISyntaxException e) {
				// A bad url gives an error event then a close event, as a failing socket would,
				// and nothing is stored.
				report(callbackId, id, "error", e.toString());
				report(callbackId, id, "close", null);
				return;
			}
			synchronized (connections) {
				// An open reusing a live id replaces the map entry; the earlier socket is then
				// unreachable by send or close.
				connections.put(id, c);
			}
			// connect returns at once; open, message, error and close events come later through
			// the callbacks.
			c.connect();
		} else {
			Connection c;
			synchronized (connections) {
				c = connections.get(id);
			}
			// Covers ids never opened or already closed; commands other than send and close are
			// ignored.
			if (c == null) {
				DotCrittercism.Log.w(TAG, "no socket " + id);
			} else if (command.equals("send")) {
				c.send(args.getString("data"));
			} else if (command.equals("close")) {
				c.close();
			}
		}
	}

	private void report(final int callbackId, final String id, final String event, final String data) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// id and data are quoted and event inserted as is, e.g. id "a", event "close", no
				// data gives {"id":"a","event":"close","data":null}.
				String args = String.format(Locale.US, "{\"id\":%s,\"event\":\"%s\",\"data\":%s}",
						JSONObject.quote(id), event, data == null ? "null" : JSONObject.quote(data));
				DotWebViewClient.sharedDotWebViewClient.registerCallback(callbackId, args);
			}
		});
	}

	private class Connection extends WebSocketClient {
		private final String id;
		private final int callbackId;

		Connection(String id, URI uri, int callbackId) {
			super(uri);
			this.id = id;
			this.callbackId = callbackId;
		}

		@Override
		public void onOpen(ServerHandshake handshake) {
			report(callbackId, id, "open", null);
		}

		@Override
		public void onMessage(String message) {
			report(callbackId, id, "message", message);
		}

		@Override
		public void onError(Exception e) {
			report(callbackId, id, "error", e.toString());
		}

		@Override
		public void onClose(int code, String reason, boolean remote) {
			synchronized (connections) {
				// Removed before close is reported, so a later send or close from the page finds
				// no socket.
				connections.remove(id);
			}
			report(callbackId, id, "close", null);
		}

		@Override
		public void send(String data) {
			try {
				// Sending before open or after close throws; that becomes an error event instead
				// of reaching parse.
				super.send(data);
			} catch (WebsocketNotConnectedException e) {
				report(callbackId, id, "error", e.toString());
			}
		}
	}
}

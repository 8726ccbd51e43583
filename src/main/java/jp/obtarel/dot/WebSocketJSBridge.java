package jp.obtarel.dot;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebSockets for the page (the "websocket" native function). The page sends
 * websocket{"command":"open","id":ID,"url":"ws://...","callback":CB}, then "send" with "data" and
 * "close", naming the socket by its id. What happens on a socket reaches the page through the
 * callback given at open, as {"id":ID,"event":"open"|"message"|"close"|"error","data":...}.
 * Text frames only (RFC 6455), over ws:// or wss://.
 */
public class WebSocketJSBridge {
	private static final String TAG = "WebSocketJSBridge";
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Map<String, Connection> connections = new HashMap<String, Connection>();

	public void parse(JSONObject args) throws JSONException {
		String command = args.getString("command");
		String id = args.getString("id");
		if (command.equals("open")) {
			Connection c = new Connection(id, args.getString("url"), args.getInt("callback"));
			synchronized (connections) {
				connections.put(id, c);
			}
			c.start();
		} else {
			Connection c;
			synchronized (connections) {
				c = connections.get(id);
			}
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
				String args = String.format(Locale.US, "{\"id\":%s,\"event\":\"%s\",\"data\":%s}",
						JSONObject.quote(id), event, data == null ? "null" : JSONObject.quote(data));
				DotWebViewClient.sharedDotWebViewClient.registerCallback(callbackId, args);
			}
		});
	}

	private class Connection extends Thread {
		private final String id;
		private final String url;
		private final int callbackId;
		private Socket socket;
		private OutputStream out;
		private boolean closeSent;

		Connection(String id, String url, int callbackId) {
			super("websocket-" + id);
			this.id = id;
			this.url = url;
			this.callbackId = callbackId;
		}

		@Override
		public void run() {
			try {
				URI uri = new URI(url);
				boolean secure = "wss".equals(uri.getScheme());
				int port = uri.getPort() != -1 ? uri.getPort() : (secure ? 443 : 80);
				socket = secure ? SSLSocketFactory.getDefault().createSocket(uri.getHost(), port)
						: new Socket(uri.getHost(), port);
				InputStream in = socket.getInputStream();
				synchronized (this) {
					out = socket.getOutputStream();
				}
				handshake(uri, port, in);
				report(callbackId, id, "open", null);
				readFrames(in);
			} catch (Exception e) {
				if (!closeSent) {
					report(callbackId, id, "error", e.toString());
				}
			} finally {
				synchronized (connections) {
					connections.remove(id);
				}
				try {
					if (socket != null) {
						socket.close();
					}
				} catch (IOException e) {
					// already closed
				}
				report(callbackId, id, "close", null);
			}
		}

		private void handshake(URI uri, int port, InputStream in) throws IOException {
			byte[] nonce = new byte[16];
			new SecureRandom().nextBytes(nonce);
			String path = (uri.getRawPath() == null || uri.getRawPath().isEmpty()) ? "/" : uri.getRawPath();
			if (uri.getRawQuery() != null) {
				path += "?" + uri.getRawQuery();
			}
			String request = "GET " + path + " HTTP/1.1\r\nHost: " + uri.getHost() + ":" + port
					+ "\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Key: "
					+ Base64.encodeToString(nonce, Base64.NO_WRAP) + "\r\nSec-WebSocket-Version: 13\r\n\r\n";
			synchronized (this) {
				out.write(request.getBytes("UTF-8"));
				out.flush();
			}
			String status = readLine(in);
			if (!status.startsWith("HTTP/1.1 101")) {
				throw new IOException("handshake refused: " + status);
			}
			while (!readLine(in).isEmpty()) {
				// headers of the switch
			}
		}

		private void readFrames(InputStream in) throws IOException {
			ByteArrayOutputStream message = new ByteArrayOutputStream();
			while (true) {
				int b0 = in.read();
				int b1 = in.read();
				if (b0 < 0 || b1 < 0) {
					return;
				}
				long length = b1 & 0x7f;
				if (length == 126) {
					length = (in.read() << 8) | in.read();
				} else if (length == 127) {
					length = 0;
					for (int i = 0; i < 8; i++) {
						length = (length << 8) | in.read();
					}
				}
				byte[] mask = null;
				if ((b1 & 0x80) != 0) {
					mask = readFully(in, 4);
				}
				byte[] payload = readFully(in, (int) length);
				if (mask != null) {
					for (int i = 0; i < payload.length; i++) {
						payload[i] ^= mask[i % 4];
					}
				}
				int opcode = b0 & 0x0f;
				if (opcode == 0x8) {
					close();
					return;
				} else if (opcode == 0x9) {
					sendFrame(0xA, payload);
				} else if (opcode == 0x0 || opcode == 0x1 || opcode == 0x2) {
					message.write(payload);
					if ((b0 & 0x80) != 0) {
						report(callbackId, id, "message", message.toString("UTF-8"));
						message.reset();
					}
				}
			}
		}

		void send(String data) {
			try {
				sendFrame(0x1, data.getBytes("UTF-8"));
			} catch (IOException e) {
				report(callbackId, id, "error", e.toString());
			}
		}

		/** Sends the close frame; the socket closes when the server's close frame comes back. */
		synchronized void close() {
			try {
				if (!closeSent && out != null) {
					closeSent = true;
					sendFrame(0x8, new byte[0]);
				}
			} catch (IOException e) {
				// the socket is gone already
			}
		}

		/** A client frame: final, masked with a random key. */
		private synchronized void sendFrame(int opcode, byte[] payload) throws IOException {
			if (out == null) {
				throw new IOException("not open");
			}
			ByteArrayOutputStream frame = new ByteArrayOutputStream();
			frame.write(0x80 | opcode);
			if (payload.length < 126) {
				frame.write(0x80 | payload.length);
			} else if (payload.length < 65536) {
				frame.write(0x80 | 126);
				frame.write(payload.length >> 8);
				frame.write(payload.length);
			} else {
				frame.write(0x80 | 127);
				for (int i = 7; i >= 0; i--) {
					frame.write((int) ((long) payload.length >> (8 * i)));
				}
			}
			byte[] mask = new byte[4];
			new SecureRandom().nextBytes(mask);
			frame.write(mask);
			for (int i = 0; i < payload.length; i++) {
				frame.write(payload[i] ^ mask[i % 4]);
			}
			out.write(frame.toByteArray());
			out.flush();
		}
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			if (c != '\r') {
				sb.append((char) c);
			}
		}
		if (c == -1 && sb.length() == 0) {
			throw new IOException("connection closed");
		}
		return sb.toString();
	}

	private static byte[] readFully(InputStream in, int n) throws IOException {
		byte[] buf = new byte[n];
		int off = 0;
		while (off < n) {
			int r = in.read(buf, off, n - off);
			if (r < 0) {
				throw new IOException("connection closed");
			}
			off += r;
		}
		return buf;
	}
}

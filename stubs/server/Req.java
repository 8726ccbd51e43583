/* Part of the stand-in server (see StandInServer): one request, its parameters and its reply. */
package server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Reads the body once as UTF-8, then fills params from the query and then from a JSON-object or
 * form body, so body keys overwrite same-named query keys. Each reply sets replied and sends
 * length -1 (no body) for empty data.
 */
public final class Req {

	public final HttpExchange ex;
	public final String method;
	public final String path;
	public final String body;
	/** Query, form body and the top-level fields of a JSON body, as strings. */
	public final Map<String, String> params = new HashMap<String, String>();
	boolean replied;

	Req(HttpExchange ex) throws Exception {
		this.ex = ex;
		method = ex.getRequestMethod();
		path = ex.getRequestURI().getPath();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try (InputStream in = ex.getRequestBody()) {
			in.transferTo(buf);
		}
		body = buf.toString(StandardCharsets.UTF_8);
		parseForm(ex.getRequestURI().getRawQuery());
		String trimmed = body.trim();
		if (trimmed.startsWith("{")) {
			JSONObject o = new JSONObject(trimmed);
			for (Iterator<String> it = o.keys(); it.hasNext();) {
				String k = it.next();
				params.put(k, String.valueOf(o.get(k)));
			}
		} else if (trimmed.contains("=")) {
			parseForm(trimmed);
		}
	}

	private void parseForm(String raw) {
		if (raw == null || raw.isEmpty()) {
			return;
		}
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
	}

	public String param(String name) {
		return params.get(name);
	}

	public String header(String name) {
		return ex.getRequestHeaders().getFirst(name);
	}

	/** The bearer token of the Authorization header, or null. */
	public String bearer() {
		String h = header("Authorization");
		return h != null && h.startsWith("Bearer ") ? h.substring(7).trim() : null;
	}

	public JSONObject json() throws Exception {
		return new JSONObject(body.trim().isEmpty() ? "{}" : body);
	}

	public void reply(int code, JSONObject o) throws Exception {
		reply(code, "application/json; charset=utf-8", o.toString());
	}

	public void reply(int code, String contentType, String text) throws Exception {
		replyBytes(code, contentType, text.getBytes(StandardCharsets.UTF_8));
	}

	public void replyBytes(int code, String contentType, byte[] data) throws Exception {
		replied = true;
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		if (data.length > 0) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(data);
			}
		}
	}
}

/*
 * Part of the stand-in server (see StandInServer): stands in for the LCM platform's customer-service
 * chat (/cs/list, /cs/ask). One chat per LCM user (found by the bearer token), kept in
 * State.csChats. An agent's reply is written through the admin path: the switch "cs_reply" (its
 * value = the reply text) is taken by the next /cs request and stored as the agent's message.
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class CsArea extends Area {

	/** adminId of the stand-in's agent; 0 is the user. */
	static final int AGENT_ID = 9001;

	CsArea(State state) {
		super(state);
	}

	@Override
	public String[] paths() {
		return new String[] {"/cs/"};
	}

	@Override
	public void handle(Req r) throws Exception {
		State.LcmUser user = state.userByToken(r.bearer());
		if (user == null) {
			r.reply(401, new JSONObject().put("message", "invalid access token"));
			return;
		}
		List<State.CsMessage> chat = state.csChats.computeIfAbsent(user.userId, k -> new ArrayList<State.CsMessage>());
		synchronized (chat) {
			String reply = state.admin.remove("cs_reply");
			if (reply != null) {
				add(chat, AGENT_ID, reply);
			}
			long position = parse(r.param("position"), Long.MAX_VALUE);
			if ("/cs/list".equals(r.path) && "GET".equals(r.method)) {
				long offset = parse(r.param("offset"), -10);
				if (offset < 0) {
					r.reply(200, answer(before(chat, position, (int) Math.min(-offset, Integer.MAX_VALUE))));
				} else {
					r.reply(200, answer(after(chat, position, (int) Math.min(offset, Integer.MAX_VALUE))));
				}
			} else if ("/cs/ask".equals(r.path) && "POST".equals(r.method)) {
				String content = r.param("content");
				if (content == null || content.trim().isEmpty()) {
					r.reply(400, new JSONObject().put("message", "empty content"));
					return;
				}
				add(chat, 0, content);
				r.reply(200, answer(after(chat, position, Integer.MAX_VALUE)));
			} else {
				r.reply(404, new JSONObject().put("message", "no such path: " + r.method + " " + r.path));
			}
		}
	}

	private void add(List<State.CsMessage> chat, int adminId, String content) {
		State.CsMessage m = new State.CsMessage();
		m.id = (int) state.nextId();
		m.adminId = adminId;
		m.content = content;
		m.timeStamp = System.currentTimeMillis() / 1000;
		chat.add(m);
	}

	/** The last n messages with id < position, ascending. */
	private static List<State.CsMessage> before(List<State.CsMessage> chat, long position, int n) {
		List<State.CsMessage> out = new ArrayList<State.CsMessage>();
		for (int i = chat.size() - 1; i >= 0 && out.size() < n; i--) {
			if (chat.get(i).id < position) {
				out.add(0, chat.get(i));
			}
		}
		return out;
	}

	/**
	 * The first n messages with id > position, ascending. A position of Integer.MAX_VALUE or more is
	 * the client's "no message held": every message follows it.
	 */
	private static List<State.CsMessage> after(List<State.CsMessage> chat, long position, int n) {
		long anchor = position >= Integer.MAX_VALUE ? Long.MIN_VALUE : position;
		List<State.CsMessage> out = new ArrayList<State.CsMessage>();
		for (State.CsMessage m : chat) {
			if (m.id > anchor && out.size() < n) {
				out.add(m);
			}
		}
		return out;
	}

	private static JSONObject answer(List<State.CsMessage> list) throws Exception {
		JSONArray a = new JSONArray();
		for (State.CsMessage m : list) {
			a.put(new JSONObject().put("id", m.id).put("adminId", m.adminId).put("chatType", 0)
					.put("content", m.content).put("timeStamp", m.timeStamp));
		}
		return new JSONObject().put("chatList", a);
	}

	private static long parse(String s, long dflt) {
		try {
			return s == null ? dflt : Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return dflt;
		}
	}
}

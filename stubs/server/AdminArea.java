/*
 * Part of the stand-in server (see StandInServer): its admin path. Scenario switches (an
 * announcement, a forced update, activation required, a session answer...) are data the stand-in
 * holds: POST /admin/<key> with the value as body sets one, DELETE clears it, GET reads it.
 */
package server;

public class AdminArea extends Area {

	AdminArea(State state) {
		super(state);
	}

	@Override
	public String[] paths() {
		return new String[] {"/admin/"};
	}

	@Override
	public void handle(Req r) throws Exception {
		String key = r.path.substring("/admin/".length());
		if ("POST".equals(r.method) || "PUT".equals(r.method)) {
			state.admin.put(key, r.body);
		} else if ("DELETE".equals(r.method)) {
			state.admin.remove(key);
		}
		String v = state.admin.get(key);
		r.reply(v == null ? 404 : 200, "text/plain", v == null ? "" : v);
	}
}

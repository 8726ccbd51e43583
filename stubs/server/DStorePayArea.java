/* Part of the stand-in server (see StandInServer). */
package server;

public class DStorePayArea extends Area {

	DStorePayArea(State state) {
		super(state);
	}

	@Override
	public void handle(Req r) throws Exception {
		r.reply(404, "text/plain", "");
	}
}

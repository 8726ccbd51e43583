/* Part of the stand-in server (see StandInServer). */
package server;

public class BankArea extends Area {

	BankArea(State state) {
		super(state);
	}

	@Override
	public void handle(Req r) throws Exception {
		r.reply(404, "text/plain", "");
	}
}

/* Part of the stand-in server (see StandInServer): one area of paths and its handler. */
package server;

public abstract class Area {

	protected final State state;

	protected Area(State state) {
		this.state = state;
	}

	/** Path prefixes served on the HTTPS server (the code's fixed hosts). */
	public String[] paths() {
		return new String[0];
	}

	/** Path prefixes served on the HTTP game server (gameHost()). */
	public String[] gamePaths() {
		return new String[0];
	}

	public abstract void handle(Req r) throws Exception;
}

/*
 * After login, the page opens a websocket to the server's game port through the websocket nativefn
 * command, with the socket keyed by the id s1. The open event arrives as the reply to callback 9.
 * The later message and close events are found only in the javascript the app loads into the web
 * view.
 */
package jp.obtarel.dot;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import support.App;

/** Websocket: the page opens a socket to the game server, sends, hears the answer, closes. */
@RunWith(RobolectricTestRunner.class)
public class WebSocketTest {

	@Test
	public void openSendReceiveClose() {
		Game.login();
		String url = "ws://localhost:" + App.server().state.gameWsPort + "/ws";
		Game.nativefn("websocket{\"command\":\"open\",\"id\":\"s1\",\"url\":\"" + url + "\",\"callback\":\"9\"}");
		assertTrue(Game.reply(9).contains("\"event\":\"open\""));

		Game.nativefn("websocket{\"command\":\"send\",\"id\":\"s1\",\"data\":\"你好\"}");
		App.until(() -> Game.lastLoaded().contains("\"event\":\"message\",\"data\":\"你好\""));
		assertTrue(App.server().state.gameWsMessages.contains("你好"));

		Game.nativefn("websocket{\"command\":\"close\",\"id\":\"s1\"}");
		App.until(() -> Game.lastLoaded().contains("\"event\":\"close\""));
	}
}

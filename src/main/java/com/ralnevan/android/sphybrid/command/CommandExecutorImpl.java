/*
 * Routes `sphybrid` URLs to Command objects registered by path. `execute` parses the URL, decodes
 * its fragment into parameters and passes them with the stored `Dot` to the command registered
 * under the URL's path. `getJSInterfaces` joins the JavaScript that each registered command
 * supplies.
 */
package com.ralnevan.android.sphybrid.command;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import jp.obtarel.dot.Dot;

public class CommandExecutorImpl implements CommandExecutor {

	private Dot activity;
	private Map<String, Command> map = new HashMap<String, Command>();

	public CommandExecutorImpl(Dot activity) {
		this.activity = activity;
	}

	public void register(String path, Command command) {
		// A second registration under the same path replaces the first, because `HashMap.put`
		// overwrites.
		this.map.put(path, command);
	}

	public void execute(String url) throws UnsupportedCommandException {
		Uri uri = Uri.parse(url);
		String path = uri.getPath();

		Map<String, String> params = parseFragment(uri.getEncodedFragment());

		Command command = this.map.get(path);
		// The path must match a registered key exactly, so an unknown path throws with the full
		// URL as its message.
		if (command == null) {
			throw new UnsupportedCommandException(url);
		}

		command.execute(this.activity, params);
	}
	
	public PurchaseItemCommand getPurchaseItemCommand() throws UnsupportedCommandException{
		Command command = this.map.get("/purchase_item");
		if (command == null) {
			throw new UnsupportedCommandException("");
		} 
	    return (PurchaseItemCommand)command;
	}

	protected Map<String, String> parseFragment(String fragment) {
		Map<String, String> hash = new HashMap<String, String>();
		if (fragment == null || fragment.length() <= 0) {
			return hash;
		}

		String[] pairStrings = fragment.split("&");
		for (String pairString : pairStrings) {
			String[] array = pairString.split("=");
			// Pieces without exactly one `=` are dropped: `a=b=c` and `flag` are both skipped. An
			// encoded `%3D` survives, because decoding runs only after the split.
			if (array.length == 2) {
				hash.put(Uri.decode(array[0]), Uri.decode(array[1]));
			}

		}

		return hash;
	}

	public String getJSInterfaces() {
		StringBuilder JSInterfaces = new StringBuilder();
		// `HashMap` keys come in no fixed order, so the scripts of the commands are joined in an
		// unspecified order.
		for (String key : this.map.keySet())
			JSInterfaces.append(((Command) this.map.get(key)).getJSInterface());

		return JSInterfaces.toString();
	}
}

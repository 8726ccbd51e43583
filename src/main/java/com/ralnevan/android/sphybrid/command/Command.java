package com.ralnevan.android.sphybrid.command;

import java.util.Map;

import jp.obtarel.dot.Dot;

/**
 * A command the page calls through a sphybrid:///<name>#k=v&... URL. getJSInterface is the script
 * injected into the page that defines the page's side of it.
 */
public interface Command {
	String getName();

	String getJSInterface();

	void execute(Dot activity, Map<String, String> params);
}

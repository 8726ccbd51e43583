package com.ralnevan.android.sphybrid.command;

/**
 * Runs the page's sphybrid commands by the path of their URL.
 */
public interface CommandExecutor {
	void register(String path, Command command);

	void execute(String url) throws UnsupportedCommandException;

	String getJSInterfaces();
}

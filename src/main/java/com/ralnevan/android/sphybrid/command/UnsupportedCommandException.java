package com.ralnevan.android.sphybrid.command;

/**
 * No command is registered for the URL's path.
 */
public class UnsupportedCommandException extends Exception {
	private static final long serialVersionUID = 1L;

	public UnsupportedCommandException(String url) {
		super(url);
	}
}

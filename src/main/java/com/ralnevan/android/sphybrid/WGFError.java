package com.ralnevan.android.sphybrid;

/**
 * An error reported to the page: a code and a description.
 */
public class WGFError {
	private int code;
	private String description;

	public WGFError(int code, String description) {
		this.code = code;
		this.description = description;
	}

	public int getCode() {
		return code;
	}

	public String getDescription() {
		return description;
	}

	@Override
	public String toString() {
		return "WGFError(" + code + ", " + description + ")";
	}
}

/*
 * Records every SDK callback in public fields that a test polls and checks: each callback
 * overwrites the latest value it carries, counters tell repeated calls apart, and remote messages
 * accumulate in a list.
 */
package com.sydelix.lcm.sdk;

import com.sydelix.lcm.sdk.activation.LCMActivation;
import com.sydelix.lcm.sdk.announcement.LCMAnnouncement;
import com.sydelix.lcm.sdk.update.LCMUpdater;
import com.sydelix.lcm.sdk.user.User;

import java.util.ArrayList;
import java.util.List;

/** An app's event handler that keeps what the SDK told it. */
public class Events implements LCMSDK.EventHandler {

	public String token;
	public User user;
	/**
	 * Counted so a test can wait for a given call, e.g. activations reaches 2 after a wrong
	 * activation code.
	 */
	public int logins;
	public int sessionUpdates;
	public LCMError sessionError;
	public LCMError initError;
	/**
	 * Each entry joins message and extras with "|", e.g. message "a" with extras "{}" gives
	 * "a|{}".
	 */
	public final List<String> remoteMessages = new ArrayList<String>();
	public LCMAnnouncement announcement;
	public LCMActivation activation;
	public int activations;
	public LCMUpdater update;
	/**
	 * Stays null until onQuitComplete; String.valueOf turns a null extra into "null", so any quit
	 * call makes it non-null.
	 */
	public String quit;

	@Override
	public void onLoginComplete(String token, User user) {
		this.token = token;
		this.user = user;
		logins++;
	}

	@Override
	public void onSessionUpdate(String token, User user) {
		// Overwrites token and user as a login does, so both always hold the latest session.
		this.token = token;
		this.user = user;
		sessionUpdates++;
	}

	@Override
	public void onSessionError(LCMError error) {
		sessionError = error;
	}

	@Override
	public void onInitError(LCMError error) {
		initError = error;
	}

	@Override
	public void onRemoteMessage(String message, String extras) {
		remoteMessages.add(message + "|" + extras);
	}

	@Override
	public void onAnnouncement(LCMAnnouncement announcement) {
		this.announcement = announcement;
	}

	@Override
	public void onActivation(LCMActivation activation) {
		this.activation = activation;
		activations++;
	}

	@Override
	public void onUpdate(LCMUpdater update) {
		this.update = update;
	}

	@Override
	public void onLogoutComplete(String extra) {
	}

	@Override
	public void onQuitComplete(String extra) {
		quit = String.valueOf(extra);
	}
}

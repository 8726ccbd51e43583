package com.sydelix.lcm.store;

import com.sydelix.lcm.exception.LCMException;

/**
 * Thrown when no store provider can be made for the apiProvider named by auth/init.
 */
public class StoreProviderException extends LCMException {

	private static final long serialVersionUID = 1L;

	public StoreProviderException(String message) {
		super(message);
	}
}

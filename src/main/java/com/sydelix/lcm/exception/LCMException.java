package com.sydelix.lcm.exception;

/**
 * Checked exception of the LCM SDK, thrown for example when no domain is configured.
 */
public class LCMException extends Exception {

    private static final long serialVersionUID = 1L;

    public LCMException(String message) {
        super(message);
    }
}

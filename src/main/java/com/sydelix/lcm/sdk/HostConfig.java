package com.sydelix.lcm.sdk;

import com.sydelix.lcm.exception.LCMException;

/**
 * Host config of one region. LCMSDK.init builds the subclass named for the appinfo region and
 * sets it here; every server address is made from its domain.
 */
public class HostConfig {

    private static HostConfig mInstance;

    protected boolean sandbox;

    /**
     * One of "dev", "stage" or "live".
     */
    protected String environment;

    protected String domain;

    protected HostConfig() {
    }

    /**
     * @throws LCMException when LCMSDK.init has not set a host config yet.
     */
    public static HostConfig getInstance() throws LCMException {
        if (mInstance == null) {
            throw new LCMException("HostConfig is not initialized");
        }
        return mInstance;
    }

    public static void setInstance(HostConfig hostConfig) {
        mInstance = hostConfig;
    }

    public String getDomain() {
        return domain;
    }
}

package com.sydelix.lcm.common;

import com.sydelix.lcm.exception.LCMException;
import com.sydelix.lcm.sdk.HostConfig;

/**
 * Base of the API constant classes: the domain every path is appended to.
 */
public class BaseApiConst {

    public static String getDomain() throws LCMException {
        return HostConfig.getInstance().getDomain();
    }
}

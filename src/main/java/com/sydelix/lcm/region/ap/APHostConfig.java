/*
 * Picks the AP region's server base address from two inputs: whether the sandbox server is wanted
 * and an environment name. The constructor stores both inputs in the inherited sandbox and
 * environment fields, then sets the inherited domain to one of six constants.
 */
package com.sydelix.lcm.region.ap;

import com.sydelix.lcm.sdk.HostConfig;

/**
 * APHostConfig contains the host config of ap region.
 * 
 */
public class APHostConfig extends HostConfig {

    private static final String DOMAIN_DEV_SANDBOX = "https://sandbox-ap-dev.example";
    private static final String DOMAIN_DEV_PRODUCT = "https://product-ap-dev.example";
    private static final String DOMAIN_STAGE_SANDBOX = "https://sandbox-ap-stage.example";
    private static final String DOMAIN_STAGE_PRODUCT = "https://product-ap-stage.example";
    private static final String DOMAIN_LIVE_SANDBOX = "https://sandbox-ap-live.example";
    private static final String DOMAIN_LIVE_PRODUCT = "https://product-ap-live.example";

    public APHostConfig(boolean sandBoxServer, String envType) {
        
        sandbox = sandBoxServer;
        environment = envType;
        
        // Only "dev" and "stage" are matched, ignoring case; any other name, including null, falls
        // to the live address. For example, false with "Stage" gives the stage product address.
        if (sandBoxServer == true) {
            if ("dev".equalsIgnoreCase(envType)) {
                domain = DOMAIN_DEV_SANDBOX;
            } else if ("stage".equalsIgnoreCase(envType)) {
                domain = DOMAIN_STAGE_SANDBOX;
            } else {
                domain = DOMAIN_LIVE_SANDBOX;
            }
        } else {
            if ("dev".equalsIgnoreCase(envType)) {
                domain = DOMAIN_DEV_PRODUCT;
            } else if ("stage".equalsIgnoreCase(envType)) {
                domain = DOMAIN_STAGE_PRODUCT;
            } else {
                domain = DOMAIN_LIVE_PRODUCT;
            }
        }
    }
    
}

package com.sydelix.lcm.entity;

import java.util.HashMap;

/**
 * Maps each upper-cased appinfo region to the HostConfig class loaded by reflection.
 */
public class HostConfigClassMap extends HashMap<String, String> {

    private static final long serialVersionUID = 1L;

    public HostConfigClassMap() {
        put("AP", "com.sydelix.lcm.region.ap.APHostConfig");
    }
}

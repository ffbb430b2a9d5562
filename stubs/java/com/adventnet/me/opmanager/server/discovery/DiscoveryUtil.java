// Stand-in for the hosting server's DiscoveryUtil: the default interface filter, whose
// "discovery" entry is a plain setting (system property opm.intfDiscovery, default true).
package com.adventnet.me.opmanager.server.discovery;

import java.util.HashMap;
import java.util.Map;

public class DiscoveryUtil {

    private static final DiscoveryUtil util = new DiscoveryUtil();

    public static DiscoveryUtil getInstance() {
        return util;
    }

    public Map getDefIntfFilterMap() {
        Map filter = new HashMap();
        filter.put("discovery", System.getProperty("opm.intfDiscovery", "true"));
        return filter;
    }
}

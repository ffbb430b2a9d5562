// Stand-in for the hosting server's APIDBUtil: counts the use of each tracked feature.
package com.adventnet.me.opmanager.server.api;

import java.util.concurrent.ConcurrentHashMap;

public class APIDBUtil {

    private static final APIDBUtil util = new APIDBUtil();

    private final ConcurrentHashMap<String, Integer> featureUse = new ConcurrentHashMap<>();

    public static APIDBUtil getInstance() {
        return util;
    }

    public void updateMETrackFeatureDetails(String feature) {
        featureUse.merge(feature, 1, Integer::sum);
    }
}

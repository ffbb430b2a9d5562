// Stand-in for the hosting server's StartupHandlerUtil: whether this is the primary server of a
// failover pair is a plain setting (system property opm.secondaryServer marks a secondary).
package com.adventnet.start.opm;

public class StartupHandlerUtil {

    private static final StartupHandlerUtil util = new StartupHandlerUtil();

    public static StartupHandlerUtil getInstance() {
        return util;
    }

    public boolean isPrimaryServer() {
        return !Boolean.getBoolean("opm.secondaryServer");
    }
}

// Stand-in for the hosting server's PureUtils: only the server home the module reads.
package com.adventnet.nms.util;

public class PureUtils {

    /** The server home: the system property server.home, else the working directory (the checkout). */
    public static String rootDir = System.getProperty("server.home", System.getProperty("user.dir"));
}

// Stand-in for the hosting server's network path constants: the one the module sends to agents.
package com.adventnet.me.opmanager.networkpath.server;

public class NetworkPathConstants {

    public static final int MAX_NP_PER_AGENT = 10;
}

// Stand-in for the hosting server's OnLineDemoXMLParser: whether this server is the online demo
// is a plain setting (system property opm.onlineDemo).
package com.adventnet.me.opmanager.server.util;

public class OnLineDemoXMLParser {

    private static final OnLineDemoXMLParser parser = new OnLineDemoXMLParser();

    public static OnLineDemoXMLParser getInstance() {
        return parser;
    }

    public boolean isOnLineDemo() {
        return Boolean.getBoolean("opm.onlineDemo");
    }
}

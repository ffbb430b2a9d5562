// Stand-in for the hosting server's LogMgr. This stand-in host configures no named log users,
// so every lookup answers null and callers fall back to a DefaultLogUser.
package com.adventnet.management.log;

public class LogMgr {

    public static LogUser getLogUser(String name) {
        return null;
    }
}

// Stand-in for the hosting server's FileMonitorDBUtil: stores a file monitor's status in
// FILEMONITORS.
package com.adventnet.me.opmanager.server.filefolder;

import com.adventnet.management.transaction.ConnectionPool;

import java.sql.PreparedStatement;

public class FileMonitorDBUtil {

    private static final FileMonitorDBUtil util = new FileMonitorDBUtil();

    public static FileMonitorDBUtil getInstance() {
        return util;
    }

    /** The monitor type and the last two counters are not kept by this stand-in. */
    public void updateFileMonitorStatus(long monitorId, String monitorType, int status, int pollCount, int failCount) throws Exception {
        try (PreparedStatement stmt = ConnectionPool.getInstance().getPreparedStatement("UPDATE FILEMONITORS SET STATUS=? WHERE FILEMONITORID=?")) {
            stmt.setInt(1, status);
            stmt.setLong(2, monitorId);
            stmt.executeUpdate();
        }
    }
}

// Stand-in for the hosting server's ProcessMonitorDBUtil: the process monitors configured for a
// device, from PROCESSMONITORS.
package com.adventnet.me.opmanager.server.process;

import com.adventnet.management.transaction.ConnectionPool;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class ProcessMonitorDBUtil {

    private static final ProcessMonitorDBUtil util = new ProcessMonitorDBUtil();

    public static ProcessMonitorDBUtil getInstance() {
        return util;
    }

    public boolean isProcessConfigured(long moid) throws Exception {
        return !getProcesses(moid, false).isEmpty();
    }

    /** The second argument asks for run-time details, which this stand-in does not keep. */
    public List getProcesses(long moid, boolean withDetails) throws Exception {
        List processes = new ArrayList();
        try (PreparedStatement stmt = ConnectionPool.getInstance().getPreparedStatement("SELECT ID, PRONAME, CMDLINEARGS, PATH FROM PROCESSMONITORS WHERE MOID=? ORDER BY ID")) {
            stmt.setLong(1, moid);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    Properties process = new Properties();
                    process.setProperty("id", rs.getString(1));
                    process.setProperty("proName", String.valueOf(rs.getString(2)));
                    process.setProperty("cmdLineArgs", String.valueOf(rs.getString(3)));
                    process.setProperty("path", String.valueOf(rs.getString(4)));
                    processes.add(process);
                }
            }
        }
        return processes;
    }
}

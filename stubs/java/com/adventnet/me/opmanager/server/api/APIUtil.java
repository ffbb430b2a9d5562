// Stand-in for the hosting server's APIUtil: devices are read from the ManagedObject table, and a
// device is agent-monitored when an AgentObject row is mapped to it.
package com.adventnet.me.opmanager.server.api;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.topodb.OpManagerObject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class APIUtil {

    private static final APIUtil util = new APIUtil();

    public static APIUtil getInstance() {
        return util;
    }

    public boolean isNumber(String value) {
        return value != null && value.matches("-?\\d+");
    }

    public OpManagerObject getMO(String name) throws Exception {
        try (PreparedStatement stmt = ConnectionPool.getInstance().getPreparedStatement("SELECT NAME, DISPLAYNAME, CATEGORY, STATUS, STATE, AGENTTYPE FROM ManagedObject WHERE NAME=?")) {
            stmt.setString(1, name);
            try (ResultSet rs = stmt.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                return new OpManagerObject(rs.getString(1), rs.getString(2), rs.getString(3), rs.getInt(4), rs.getInt(5), rs.getString(6));
            }
        }
    }

    public boolean isAgentMonitoredDevice(String name) {
        try (PreparedStatement stmt = ConnectionPool.getInstance().getPreparedStatement("SELECT 1 FROM ManagedObject mo JOIN AgentObject ao ON ao.MOID=mo.MOID WHERE mo.NAME=?")) {
            stmt.setString(1, name);
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}

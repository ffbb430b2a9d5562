// Stand-in for the hosting server's DeviceDetailsUtil: a device's polling properties from
// ManagedObject.
package com.adventnet.me.opmanager.server.util;

import com.adventnet.management.transaction.ConnectionPool;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

public class DeviceDetailsUtil {

    /** pollEnabled, state, moID and pollPeriod of the device, or null when there is none. */
    public static Properties getMOProperties(String name) throws Exception {
        try (PreparedStatement stmt = ConnectionPool.getInstance().getPreparedStatement("SELECT POLLENABLED, STATE, MOID, POLLPERIOD FROM ManagedObject WHERE NAME=?")) {
            stmt.setString(1, name);
            try (ResultSet rs = stmt.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                Properties props = new Properties();
                props.setProperty("pollEnabled", rs.getString(1));
                props.setProperty("state", rs.getString(2));
                props.setProperty("moID", rs.getString(3));
                props.setProperty("pollPeriod", rs.getString(4));
                return props;
            }
        }
    }
}

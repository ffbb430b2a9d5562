// Stand-in for the hosting server's device cache: devices are read from ManagedObject by MOID.
package com.me.opmanager.server.cache;

import com.adventnet.management.transaction.ConnectionPool;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class DeviceCacheHandler {

    private static final DeviceCacheHandler handler = new DeviceCacheHandler();

    public static DeviceCacheHandler getInstance() {
        return handler;
    }

    public DeviceCache getDevice(long moid) throws Exception {
        try (PreparedStatement stmt = ConnectionPool.getInstance().getPreparedStatement("SELECT AVAILABILITYNODE FROM ManagedObject WHERE MOID=?")) {
            stmt.setLong(1, moid);
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next() ? new DeviceCache(rs.getBoolean(1)) : null;
            }
        }
    }
}

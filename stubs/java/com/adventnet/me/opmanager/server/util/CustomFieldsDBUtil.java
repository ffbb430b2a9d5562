// Stand-in for the hosting server's CustomFieldsDBUtil: the serial number field of a device,
// kept in ManagedObject.SERIALNO.
package com.adventnet.me.opmanager.server.util;

import com.adventnet.management.transaction.ConnectionPool;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class CustomFieldsDBUtil {

    private static final CustomFieldsDBUtil util = new CustomFieldsDBUtil();

    public static CustomFieldsDBUtil getInstance() {
        return util;
    }

    public String getSerialNoCFsForDevice(String name) {
        try (PreparedStatement stmt = ConnectionPool.getInstance().getPreparedStatement("SELECT SERIALNO FROM ManagedObject WHERE NAME=?")) {
            stmt.setString(1, name);
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}

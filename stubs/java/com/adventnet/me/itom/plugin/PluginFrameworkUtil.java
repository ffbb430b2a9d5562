// Stand-in for the hosting server's plug-in framework: each plug-in's communication key is made
// once and kept in the database (PLUGINKEYS), so agents installed with it stay valid. It is random,
// unless the setting opm.agent.communicationKey (system property) gives the key to keep.
package com.adventnet.me.itom.plugin;

import com.adventnet.management.transaction.ConnectionPool;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.UUID;

public class PluginFrameworkUtil {

    private static final PluginFrameworkUtil util = new PluginFrameworkUtil();

    public static PluginFrameworkUtil getInstance() {
        return util;
    }

    public synchronized String getCommunicationKey(String plugin) {
        try (PreparedStatement select = ConnectionPool.getInstance().getPreparedStatement("SELECT COMMKEY FROM PLUGINKEYS WHERE PLUGIN=?")) {
            select.setString(1, plugin);
            try (ResultSet rs = select.executeQuery()) {
                if (rs.next()) {
                    return rs.getString(1);
                }
            }
            String key = System.getProperty("opm.agent.communicationKey", UUID.randomUUID().toString().replace("-", ""));
            try (PreparedStatement insert = ConnectionPool.getInstance().getPreparedStatement("INSERT INTO PLUGINKEYS (PLUGIN, COMMKEY) VALUES (?, ?)")) {
                insert.setString(1, plugin);
                insert.setString(2, key);
                insert.executeUpdate();
            }
            return key;
        } catch (Exception e) {
            throw new IllegalStateException("Communication key of " + plugin + " not available", e);
        }
    }
}

// Stand-in for the hosting server's NmsUtil: edition flags and server parameters are plain
// settings (system properties), strings come from the module's shipped AgentStrings.properties,
// and relapi runs queries on the database of the stand-in ConnectionPool.
package com.adventnet.nms.util;

import com.adventnet.management.transaction.ConnectionPool;

import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public class NmsUtil {

    public static boolean isOPM = Boolean.parseBoolean(System.getProperty("opm.isOPM", "true"));

    public static boolean isOPMPLUS = Boolean.getBoolean("opm.isOPMPLUS");

    public static boolean isCentral = Boolean.getBoolean("opm.isCentral");

    public static boolean isMSPProbe = Boolean.getBoolean("opm.isMSPProbe");

    public static boolean isOPMStandardEdition = Boolean.getBoolean("opm.isStandardEdition");

    public static boolean isOPMLiteEdition = Boolean.getBoolean("opm.isLiteEdition");

    public static RelationalAPI relapi = new RelationalAPI();

    private static final Properties strings = new Properties();

    static {
        try (InputStream in = NmsUtil.class.getResourceAsStream("/AgentStrings.properties")) {
            if (in != null) {
                strings.load(in);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The localized string of that key, or the key itself when none is shipped. */
    public static String GetString(String key) {
        return strings.getProperty(key, key);
    }

    public static String getParameter(String name) {
        return System.getProperty(name);
    }

    public static boolean isHttpsEnabled() {
        return Boolean.getBoolean("opm.https");
    }

    public static class RelationalAPI {

        /** Runs the query; closing the returned ResultSet closes its statement too. */
        public ResultSet query(String sql) throws SQLException {
            Statement stmt = ConnectionPool.getInstance().getConnection().createStatement();
            stmt.closeOnCompletion();
            return stmt.executeQuery(sql);
        }
    }
}

// Stand-in for the hosting server's ConnectionPool: one JDBC connection to the database named by
// the system property opm.db.url (default: an in-memory H2 database). On first use it runs the
// host schema (opm-host-schema.sql) and the agent module's schema (agent-schema.sql).
package com.adventnet.management.transaction;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConnectionPool {

    private static ConnectionPool pool = null;

    private final Connection connection;

    private final List<String> statementSqls = new CopyOnWriteArrayList<>();

    public static synchronized ConnectionPool getInstance() {
        if (pool == null) {
            pool = new ConnectionPool();
        }
        return pool;
    }

    private ConnectionPool() {
        try {
            connection = DriverManager.getConnection(System.getProperty("opm.db.url", "jdbc:h2:mem:opm;DB_CLOSE_DELAY=-1"));
            runScript("/opm-host-schema.sql");
            runScript("/agent-schema.sql");
        } catch (Exception e) {
            throw new IllegalStateException("Database not available", e);
        }
    }

    private void runScript(String resource) throws Exception {
        try (InputStream in = ConnectionPool.class.getResourceAsStream(resource); Statement stmt = connection.createStatement()) {
            for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                if (!sql.isBlank()) {
                    stmt.execute(sql);
                }
            }
        }
    }

    public Connection getConnection() {
        return connection;
    }

    public PreparedStatement getPreparedStatement(String sql) throws SQLException {
        return connection.prepareStatement(sql);
    }

    /** Registers the SQL and answers the id that fetchPreparedStatement takes. */
    public int getPreparedStatementID(String sql) {
        statementSqls.add(sql);
        return statementSqls.size() - 1;
    }

    public PreparedStatementWrapper fetchPreparedStatement(int id) throws SQLException {
        return new PreparedStatementWrapper(connection.prepareStatement(statementSqls.get(id)));
    }

    public int[] executeBatch(PreparedStatement stmt) throws SQLException {
        return stmt.executeBatch();
    }

    public void returnPreparedStatement(PreparedStatementWrapper wrapper) throws SQLException {
        if (wrapper != null) {
            wrapper.getPreparedStatement().close();
        }
    }
}

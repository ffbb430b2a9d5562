// Stand-in for the hosting server's PreparedStatementWrapper: holds a statement that
// ConnectionPool.fetchPreparedStatement hands out.
package com.adventnet.management.transaction;

import java.sql.PreparedStatement;

public class PreparedStatementWrapper {

    private final PreparedStatement statement;

    public PreparedStatementWrapper(PreparedStatement statement) {
        this.statement = statement;
    }

    public PreparedStatement getPreparedStatement() {
        return statement;
    }
}

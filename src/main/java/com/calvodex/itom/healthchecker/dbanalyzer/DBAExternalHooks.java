/*
 * Holds product-specific repair steps that the database analyzer runs against a JDBC Connection.
 * preAnalyzerUtil chooses cleanup routines by product type, base build number and whether the
 * database is PostgreSQL; each routine issues fixed DELETE or UPDATE statements and logs the
 * affected row counts. The do*ActionExternally hooks dispatch on table name, only the null-column
 * hook for LLDPCACHE does any work, and a failure caught in a hook is appended to the caller's
 * actionFailureMessage. The report and user id update builds one Transact-SQL batch from a
 * template whose $TABLENAME$ and $COLUMNNAME$ placeholders are filled from two ordered table maps.
 * The only shared state is the static logger, and no commit or rollback is issued here.
 */
package com.calvodex.itom.healthchecker.dbanalyzer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Per-product cleanup and fallback actions for the database analyzer. Every hook catches its own
 * exceptions, so a failure is logged and never reaches the caller.
 */
public class DBAExternalHooks {

    /**
     * Shared by every method and instance; all progress, row counts and caught exceptions go to
     * this one named logger.
     */
    private static Logger logger = Logger.getLogger("dbanalyzer");

    /**
     * Being protected, instances can only be made from this package or by subclasses.
     */
    protected DBAExternalHooks() {
    }

    /**
     * Each of the four checks below is tested on its own, so several routines can run in one call.
     * For example, a PPM database at build 128400 that is not PostgreSQL skips the ADS cleanup
     * (128400 is not below 128164) but runs the DTS cleanup, the TPI removal (128330 ≤ 128400 <
     * 128567) and the report id update. Any other dbaType runs nothing.
     */
    protected void preAnalyzerUtil(Connection con, int baseBuildNumber, boolean isPgSQLDB, DBAConstants.DBAType dbaType) {
        try {
            logger.log(Level.INFO, "Entered into preAnalyzerUtil");
            logger.log(Level.INFO, "baseBuildNumber :: {0} isPgSQLDB :: {1} :: dbaType :: {2}", new Object[]{baseBuildNumber, isPgSQLDB, dbaType});

            if (dbaType == DBAConstants.DBAType.PPM && baseBuildNumber < 128164) {
                checkAndRemoveStaleADSEntries(con);
            }
            if (dbaType == DBAConstants.DBAType.PPM && baseBuildNumber < 128581) {
                checkAndRemoveStaleDTSEntries(con);
            }
            if (dbaType == DBAConstants.DBAType.PPM && baseBuildNumber >= 128330 && baseBuildNumber < 128567) {
                removeTPIRelationshipEntries(con);
            }

            // Runs only when the database is not PostgreSQL; the statement that method builds uses
            // Transact-SQL forms such as IF EXISTS ... BEGIN ... END and NOCHECK CONSTRAINT.
            if (dbaType == DBAConstants.DBAType.PPM && !isPgSQLDB && baseBuildNumber < 128567) {
                updateReportIdOrphanedRowValues(con);
            }
        } catch (Exception e) {
            // Each routine also catches its own failures, so this catch only sees errors raised
            // outside them, such as a failure while building the report id query.
            logger.log(Level.SEVERE, "Exception occurred in preAnalyzerUtil ", e);
        }
    }

    /**
     * Only LLDPCACHE has a handler; any other table is just logged. handleLLDPCache logs its SQL
     * failures and passes them on, so they are appended to actionFailureMessage. A null tableName
     * makes the String switch throw NullPointerException, which is caught and appended.
     */
    protected void doNullColActionExternally(Connection con, String tableName, List<String> columnList, StringBuilder actionFailureMessage) {

        try {
            switch (tableName) {
                case "LLDPCACHE":
                    // The column list is not consulted: every LLDPCACHE row is deleted, whichever
                    // columns held nulls.
                    handleLLDPCache(con);
                    break;

                default:
                    logger.log(Level.WARNING, "{0}NullColAction flow is not specified externally for tableName :: {1}", new Object[]{" [DB_ACTION] ", tableName});
                    break;
            }

        } catch (Exception e) {
            // Appends the exception's toString(), so several failures across hooks pile up in the
            // same builder with no separator.
            actionFailureMessage.append(e);
            logger.log(Level.SEVERE, "Exception occurred in doNullColActionExternally ", e);
        }
    }

    /**
     * No table has a case here, so every tableName falls to the default branch and is only logged;
     * columnList and actionFailureMessage are left untouched on that path.
     */
    protected void doUniqueColActionExternally(Connection con, String tableName, List<String> columnList, StringBuilder actionFailureMessage) {

        try {
            switch (tableName) {
                default:
                    logger.log(Level.WARNING, "{0}UniqueColAction flow is not specified externally for tableName :: {1}", new Object[]{" [DB_ACTION] ", tableName});
                    break;
            }

        } catch (Exception e) {
            actionFailureMessage.append(e);
            logger.log(Level.SEVERE, "Exception occurred in doUniqueColActionExternally ", e);
        }
    }

    /**
     * Same shape as the other hooks: every tableName reaches the default branch, a warning is
     * logged and columnMaxSizeMap is not read.
     */
    protected void doSizeRedActionExternally(Connection con, String tableName, Map<String, Integer> columnMaxSizeMap, StringBuilder actionFailureMessage) {

        try {
            switch (tableName) {
                default:
                    logger.log(Level.WARNING, "{0}SizeRedAction flow is not specified externally for tableName :: {1}", new Object[]{" [DB_ACTION] ", tableName});
                    break;
            }

        } catch (Exception e) {
            actionFailureMessage.append(e);
            logger.log(Level.SEVERE, "Exception occurred in doSizeRedActionExternally ", e);
        }
    }

    /**
     * Every tableName reaches the default branch and only a warning is written; the builder gains
     * text only if logging itself throws.
     */
    protected void doDataTypeCompActionExternally(Connection con, String tableName, Map<String, String> columnDataTypeMap, StringBuilder actionFailureMessage) {

        try {
            switch (tableName) {
                default:
                    logger.log(Level.WARNING, "{0}DataTypeCompAction flow is not specified externally for tableName :: {1}", new Object[]{" [DB_ACTION] ", tableName});
                    break;
            }

        } catch (Exception e) {
            actionFailureMessage.append(e);
            logger.log(Level.SEVERE, "Exception occurred in doDataTypeCompActionExternally ", e);
        }
    }

    /**
     * Both column lists are passed through untouched; every tableName gets only the default
     * warning.
     */
    protected void doPKConsModActionExternally(Connection con, String tableName, List<String> columnList, List<String> filterColList, StringBuilder actionFailureMessage) {

        try {
            switch (tableName) {
                default:
                    logger.log(Level.WARNING, "{0}PKConsModAction flow is not specified externally for tableName :: {1}", new Object[]{" [DB_ACTION] ", tableName});
                    break;
            }

        } catch (Exception e) {
            actionFailureMessage.append(e);
            logger.log(Level.SEVERE, "Exception occurred in doPKConsModActionExternally ", e);
        }
    }

    /**
     * Every tableName takes the default branch; columnDetMap is not read on that path.
     */
    protected void doUKConsModActionExternally(Connection con, String tableName, Map<String, List<String>> columnDetMap, StringBuilder actionFailureMessage) {

        try {
            switch (tableName) {
                default:
                    logger.log(Level.WARNING, "{0}UKConsModAction flow is not specified externally for tableName :: {1}", new Object[]{" [DB_ACTION] ", tableName});
                    break;
            }

        } catch (Exception e) {
            actionFailureMessage.append(e);
            logger.log(Level.SEVERE, "Exception occurred in doUKConsModActionExternally ", e);
        }
    }

    /**
     * Every tableName is only logged as a warning through the default branch.
     */
    protected void doColumnNullRowsActionExternally(Connection con, String tableName, List<String> columnList, StringBuilder actionFailureMessage) {

        try {
            switch (tableName) {
                default:
                    logger.log(Level.WARNING, "{0}ColumnNullRowsAction flow is not specified externally for tableName :: {1}", new Object[]{" [DB_ACTION] ", tableName});
                    break;
            }

        } catch (Exception e) {
            actionFailureMessage.append(e);
            logger.log(Level.SEVERE, "Exception occurred in doColumnNullRowsActionExternally ", e);
        }
    }

    /**
     * Every tableName takes the default branch and produces only a warning.
     */
    protected void doDuplicateRowsActionExternally(Connection con, String tableName, List<String> columnList, StringBuilder actionFailureMessage) {

        try {
            switch (tableName) {
                default:
                    logger.log(Level.WARNING, "{0}DuplicateRowsAction flow is not specified externally for tableName :: {1}", new Object[]{" [DB_ACTION] ", tableName});
                    break;
            }

        } catch (Exception e) {
            actionFailureMessage.append(e);
            logger.log(Level.SEVERE, "Exception occurred in doDuplicateRowsActionExternally ", e);
        }
    }

    /**
     * Takes no column data at all; every tableName is only logged through the default branch.
     */
    protected void doOrphanedRowsActionExternally(Connection con, String tableName, StringBuilder actionFailureMessage) {

        try {
            switch (tableName) {
                default:
                    logger.log(Level.WARNING, "{0}OrphanedRowsAction flow is not specified externally for tableName :: {1}", new Object[]{" [DB_ACTION] ", tableName});
                    break;
            }

        } catch (Exception e) {
            actionFailureMessage.append(e);
            logger.log(Level.SEVERE, "Exception occurred in doOrphanedRowsActionExternally ", e);
        }
    }

    /**
     * Empties seven tables outright, with no WHERE clause, so every row in them is lost, not just
     * stale ones.
     */
    private void removeTPIRelationshipEntries(Connection con) {
        try {
            logger.log(Level.INFO, "Entered into removeTPIRelationshipEntries");
            int affectedRows = 0;

            try (PreparedStatement mappingStmt = con.prepareStatement("delete from TPI_RELATIONSHIP_MAPPING");
                    PreparedStatement typeStmt = con.prepareStatement("delete from TPI_RELATIONSHIP_TYPE");
                    PreparedStatement moduleMappingStmt = con.prepareStatement("delete from ITOM_RELATIONSHIP_MODULEMAPPING");
                    PreparedStatement relationshipsStmt = con.prepareStatement("delete from ITOM_RELATIONSHIPS");
                    PreparedStatement resourceMapperStmt = con.prepareStatement("delete from ITOM_ELEMENT_RESOURCE_MAPPER");
                    PreparedStatement detailsStmt = con.prepareStatement("delete from ITOM_ELEMENT_DETAILS");
                    PreparedStatement elementsStmt = con.prepareStatement("delete from ITOM_ELEMENTS")) {

                // The deletes run in this fixed order; if one throws, the later ones are skipped
                // and the earlier ones are not rolled back by this method, and the outer catch
                // only logs it.
                affectedRows = mappingStmt.executeUpdate();
                logger.log(Level.INFO, "TPI_RELATIONSHIP_MAPPING.delete() :: affected row count : [" + affectedRows + "]");
                affectedRows = typeStmt.executeUpdate();
                logger.log(Level.INFO, "TPI_RELATIONSHIP_TYPE.delete() :: affected row count : [" + affectedRows + "]");
                affectedRows = moduleMappingStmt.executeUpdate();
                logger.log(Level.INFO, "ITOM_RELATIONSHIP_MODULEMAPPING.delete() :: affected row count : [" + affectedRows + "]");
                affectedRows = relationshipsStmt.executeUpdate();
                logger.log(Level.INFO, "ITOM_RELATIONSHIPS.delete() :: affected row count : [" + affectedRows + "]");
                affectedRows = resourceMapperStmt.executeUpdate();
                logger.log(Level.INFO, "ITOM_ELEMENT_RESOURCE_MAPPER.delete() :: affected row count : [" + affectedRows + "]");
                affectedRows = detailsStmt.executeUpdate();
                logger.log(Level.INFO, "ITOM_ELEMENT_DETAILS.delete() :: affected row count : [" + affectedRows + "]");
                affectedRows = elementsStmt.executeUpdate();
                logger.log(Level.INFO, "ITOM_ELEMENTS.delete() :: affected row count : [" + affectedRows + "]");
            }
            logger.log(Level.INFO, "TPI_RELATIONSHIP_MAPPING, TPI_RELATIONSHIP_TYPE, ITOM_RELATIONSHIP_MODULEMAPPING, ITOM_RELATIONSHIPS, ITOM_ELEMENT_RESOURCE_MAPPER, ITOM_ELEMENT_DETAILS, ITOM_ELEMENTS tables are cleared");

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred in removeTPIRelationshipEntries ", e);
        }
    }

    private void checkAndRemoveStaleADSEntries(Connection con) {
        // Removes at most the two rows matching these exact API_NAME and API_URL pairs; other rows
        // in ADSProductAPIs stay.
        String delQuery = "DELETE FROM ADSProductAPIs WHERE (API_NAME= 'UPDATE_PASSWORD' AND API_URL ='/api/json/v2/admin/assignNewPassword') OR (API_NAME= 'CHANGE_PASSWORD' AND API_URL ='/api/json/admin/changePassword');";
        logger.log(Level.INFO, "Query to remove stale entries :: {0}", delQuery);
        try {
            try (PreparedStatement delStmt = con.prepareStatement(delQuery)) {
                int rowsCount = delStmt.executeUpdate();
                logger.log(Level.INFO, "Number of rows deleted :: {0}", rowsCount);
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred in checkAndRemoveStaleADSEntries ", e);
        }
    }

    /**
     * Deletes child rows whose key no longer appears in the parent table named in each subquery.
     */
    private void checkAndRemoveStaleDTSEntries(Connection con) {
        String[] queries = {
            "DELETE FROM MaintenanceDevices WHERE MD_INSTANCEID NOT IN (SELECT MS_INSTANCEID FROM MaintenanceTask)",
            "DELETE FROM CalendarSchedule WHERE CS_SCHEDULEID NOT IN (SELECT S_SCHEDULEID FROM OPMSchedule)",
            "DELETE FROM TaskInput WHERE TI_SCHEDULEID NOT IN (SELECT S_SCHEDULEID FROM OPMSchedule)"
        };

        for (String query : queries) {
            // Each query has its own try, so a failure in one is logged and the remaining queries
            // still run, unlike the single try in removeTPIRelationshipEntries.
            try (PreparedStatement stmt = con.prepareStatement(query)) {
                int rowsDeleted = stmt.executeUpdate();
                logger.log(Level.INFO, "Deleted {0} orphaned rows using query: {1}", new Object[]{rowsDeleted, query});
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception occurred in checkAndRemoveStaleDTSEntries ", e);
            }
        }
    }

    private void updateReportIdOrphanedRowValues(Connection con) {
        //Only needed when the central server has a probe migrated from ESS to EE.
        if (!isCentralHasEssToEEMigratedProbe(con)) {
            return;
        }
        // Both map passes reuse the same template; the two resulting strings are joined into one
        // batch that runs as a single statement.
        StringBuffer finalQuery = new StringBuffer();
        StringBuffer updateQuery = getReportIdOrphanedRowsUpdateQuery(con);
        finalQuery.append(getReportIdOrphanedRowsFinalQuery(getReportIDTablesForOrphanedRowsUpdate(), updateQuery));
        finalQuery.append(getReportIdOrphanedRowsFinalQuery(getUserIDTablesForOrphanedRowsUpdate(), updateQuery));
        logger.log(Level.INFO, "Query to update stale entries :: {0}", finalQuery.toString());
        try (PreparedStatement updateStmt = con.prepareStatement(finalQuery.toString())) {
            // The count logged is whatever the driver reports for that single executeUpdate over
            // the whole batch, not a per-table total.
            int rowsCount = updateStmt.executeUpdate();
            logger.log(Level.INFO, "Number of rows updated :: {0}", rowsCount);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred in updateOrphanedRowValues ", e);
        }
    }

    private boolean isCentralHasEssToEEMigratedProbe(Connection con) {
        // The outer count is non-zero only when CentralDetails has no non-null NOCServerProtocol
        // and BatchStartID has a StartID above 1; if CentralDetails has any such value, the WHERE
        // is false for every row and the count is 0.
        String query = "SELECT COUNT(StartID) from BatchStartID where (SELECT COUNT(NOCServerProtocol) from CentralDetails) = 0 and StartID > 1;";
        try {
            try (PreparedStatement statement = con.prepareStatement(query); ResultSet rs = statement.executeQuery()) {
                if (rs.next()) {
                    // COUNT always yields one row, so this branch is the normal exit; any positive
                    // count means true.
                    boolean isCentralHasEssToEEMigratedProbe = rs.getInt(1) > 0;
                    logger.log(Level.INFO, "isCentralHasEssToEEMigratedProbe :: {0}", isCentralHasEssToEEMigratedProbe);
                    return isCentralHasEssToEEMigratedProbe;
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while checking isCentralHasEssToEEMigratedProbe ", e);
        }
        // Reached when the query throws or returns no row, so a failed check is treated as false
        // and the update is skipped.
        logger.log(Level.INFO, "isCentralHasEssToEEMigratedProbe :: {0}", false);
        return false;
    }

    /*
        Builds the update block for one table and column; $TABLENAME$ and $COLUMNNAME$ are replaced later.
    */
    private StringBuffer getReportIdOrphanedRowsUpdateQuery(Connection con) {
        // The schema name is pasted into the literal, so the existence check is confined to the
        // connection's current schema.
        String dbSchema = DBAUtil.getCurrentSchema(con);
        StringBuffer updateQuery = new StringBuffer("IF EXISTS ( SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = '");
        updateQuery.append(dbSchema);
        // Each id below 10000000000 is raised by exactly that amount, e.g. 42 becomes 10000000042,
        // and ids already at or above it are left alone, so running the block twice changes
        // nothing more. Constraints are switched off around the table update and back on
        // afterwards, and the matching UVHValues row for the same table and column is raised the
        // same way.
        updateQuery.append("' AND TABLE_NAME = '$TABLENAME$') BEGIN ALTER TABLE $TABLENAME$ NOCHECK CONSTRAINT ALL UPDATE $TABLENAME$ SET $COLUMNNAME$ = $COLUMNNAME$ + 10000000000 WHERE $COLUMNNAME$ < 10000000000 ALTER TABLE $TABLENAME$ CHECK CONSTRAINT ALL  UPDATE UVHValues set GENVALUES = GENVALUES + 10000000000 WHERE TABLE_NAME = '$TABLENAME$' and COLUMN_NAME = '$COLUMNNAME$' and  GENVALUES < 10000000000 END ");
        return updateQuery;
    }

    /*
        tableMap contains key as table name and value is string or list string.
        updateQuery is string buffer frames update query and tableMap values are used to replace $TABLENAME$ and $COLUMNNAME$ in that query.
        Then returns a string query which is appended with multiple update blocks of multiple tables with columns.
     */
    private String getReportIdOrphanedRowsFinalQuery(Map<String, Object> tableMap, StringBuffer updateQuery) {
        StringBuffer query = new StringBuffer();
        // The key list is copied in the map's own iteration order, which for the LinkedHashMaps
        // passed in is insertion order, so blocks come out in the order the tables were put.
        List<String> tableList = new LinkedList<>(tableMap.keySet());
        for (String table : tableList) {
            Object colName = tableMap.get(table);
            if (colName instanceof String) {
                // replaceAll takes a regex, so the dollar signs are escaped to match literally;
                // every occurrence of both placeholders in the template is replaced. For
                // ReportDefinition with ID, one block updates ReportDefinition.ID.
                query.append(updateQuery.toString().replaceAll("\\$TABLENAME\\$", table).replaceAll("\\$COLUMNNAME\\$", (String) colName));
            } else if (colName instanceof List) {
                // A list yields one block per column, so SCHEDULETOUSERMAPPING produces two
                // blocks, first USERID and then LAST_MODIFIED_USERID.
                List<String> colNames = (List<String>) colName;
                for (String column : colNames) {
                    query.append(updateQuery.toString().replaceAll("\\$TABLENAME\\$", table).replaceAll("\\$COLUMNNAME\\$", column));
                }
            } else {
                // A value that is neither a String nor a List, including null, adds no block for
                // that table and only logs a warning.
                logger.log(Level.WARNING, "Invalid column name for table {0}", table);
            }
        }
        return query.toString();
    }

    /* 
        Gets Report Id Orphaned Rows Update Tables List.
        Value holds a String or List <String> values of columns.
    */
    private Map<String, Object> getReportIDTablesForOrphanedRowsUpdate() {
        // Each table here is updated on one id column, mostly REPORTID and for the last four ID.
        Map<String, Object> reportIDMigrationTables = new LinkedHashMap<>(); //Using LinkedHashMap to maintain the insertion order during iteration
        reportIDMigrationTables.put("REPORTBUILDERTOMOIDMAPPING", "REPORTID");
        reportIDMigrationTables.put("CustomQueryBlock", "REPORTID");
        reportIDMigrationTables.put("QueryBlockUserMap", "REPORTID");
        reportIDMigrationTables.put("CPReportToRule", "REPORTID");
        reportIDMigrationTables.put("REPORTUSERDETAILS", "REPORTID");
        reportIDMigrationTables.put("ReportDefaultBusinessRule", "REPORTID");
        reportIDMigrationTables.put("ReportDefaultVendor", "REPORTID");
        reportIDMigrationTables.put("ReportDefaultSSID", "ID");
        reportIDMigrationTables.put("MerakiOrgNetworkFilter", "ID");
        reportIDMigrationTables.put("ReportDefinition", "ID");
        reportIDMigrationTables.put("ReportWidgetID", "ID");
        return reportIDMigrationTables;
    }

    /*
        Gets User Id Orphaned Rows Update Tables List.
        Value holds a String or List <String> values of columns.
    */
    private Map<String, Object> getUserIDTablesForOrphanedRowsUpdate() {
        Map<String, Object> userIDTableMap = new LinkedHashMap<>(); //Using LinkedHashMap to maintain the insertion order during iteration
        // QueryBlockUserMap and REPORTUSERDETAILS also appear in the report id map, so those
        // tables get separate blocks for their user id columns as well.
        userIDTableMap.put("QueryBlockUserMap", "USER_ID");
        userIDTableMap.put("QueryVariablesUserMap", "USER_ID");
        // Two columns for this table give two blocks, each with its own existence check and
        // constraint toggle.
        userIDTableMap.put("SCHEDULETOUSERMAPPING", Arrays.asList(new String[]{"USERID", "LAST_MODIFIED_USERID"}));
        userIDTableMap.put("REPORTUSERDETAILS", Arrays.asList(new String[]{"USERID", "MODUSERID"}));
        return userIDTableMap;
    }

    /**
     * Unlike the other routines, this one rethrows after logging, so a caller sees the failure;
     * doNullColActionExternally relies on that to fill its failure message.
     */
    protected void handleLLDPCache(Connection con) throws Exception {

        // Deletes every row in LLDPCACHE, with no filter.
        String delQuery = "delete from LLDPCACHE";
        logger.log(Level.INFO, "Query to remove LLDPCACHE table entries :: {0}", delQuery);
        try {
            try (PreparedStatement delStmt = con.prepareStatement(delQuery)) {
                int rowsCount = delStmt.executeUpdate();
                logger.log(Level.INFO, "Number of rows deleted :: {0}", rowsCount);
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred in handleLLDPCache ", e);
            // The exception is logged here and again by doNullColActionExternally, so one failure
            // gives two SEVERE entries.
            throw e;
        }
    }

}

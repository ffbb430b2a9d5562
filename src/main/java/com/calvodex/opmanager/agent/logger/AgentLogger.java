/*
 * Holds four named log users, resolved once when the class loads, and static print helpers that
 * route a message and level to one of them. Each logger is fetched from LogMgr by name and, if the
 * lookup returns null, replaced by a DefaultLogUser at level 3, so the print methods never see a
 * null logger. Callers pick the general or upgrade pair, then the output or error side.
 */
package com.calvodex.opmanager.agent.logger;

import com.adventnet.management.log.DefaultLogUser;
import com.adventnet.management.log.LogMgr;
import com.adventnet.management.log.LogUser;

public class AgentLogger {

    public static LogUser agentOutLogger = null;
    public static LogUser agentErrLogger = null;

    //External Agent Upgrade Logs
    public static LogUser agentUgrdOutLogger = null;
    public static LogUser agentUgrdErrLogger = null;

    static{

        agentOutLogger = LogMgr.getLogUser("AGENTOUT");
        if ( agentOutLogger == null )
        {
            agentOutLogger = new DefaultLogUser(null, 3, null);
        }

        agentErrLogger = LogMgr.getLogUser("AGENTERROR");
        if ( agentErrLogger == null )
        {
            agentErrLogger = new DefaultLogUser(null, 3, null);
        }

        //External Agent Upgrade Logs
        agentUgrdOutLogger = LogMgr.getLogUser("AGENTUPGRADE");
        if ( agentUgrdOutLogger == null )
        {
            agentUgrdOutLogger = new DefaultLogUser(null, 3, null);
        }

        // The error side uses the same "AGENTUPGRADE" name as the output side, so upgrade errors
        // and upgrade messages go to the log user registered under that one name.
        agentUgrdErrLogger = LogMgr.getLogUser("AGENTUPGRADE");
        if ( agentUgrdErrLogger == null )
        {
            agentUgrdErrLogger = new DefaultLogUser(null, 3, null);
        }
    }

    public static void printLog(int logLevel, Object message) {
        // message.toString() is called directly, so passing a null message throws a
        // NullPointerException instead of logging.
        agentOutLogger.log(message.toString(), logLevel);
    }

    public static void printErr(int logLevel, Object message) {
        agentErrLogger.log(message.toString(), logLevel);
    }

    public static void printErr(int logLevel, Object message, Throwable exception) {
        agentErrLogger.log(message.toString(), logLevel);
        // A null exception is allowed; only the text line is written in that case.
        if(exception != null) {
            agentErrLogger.logException(exception, logLevel);
        }
    }

    /**
     * External Agent Upgrade Log
     * @param logLevel
     * @param message
     */
    public static void printUgrdLog(int logLevel, Object message) {
        agentUgrdOutLogger.log(message.toString(), logLevel);
    }

    /**
     * External Agent Upgrade ErrorLog
     * @param logLevel
     * @param message
     * @param exception
     */
    public static void printUgrdErr(int logLevel, Object message, Throwable exception) {
        agentUgrdErrLogger.log(message.toString(), logLevel);
        if(exception != null) {
            agentUgrdErrLogger.logException(exception, logLevel);
        }
    }
}

package com.calvodex.itom.agent.logger;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Log of the ITOM agent handlers. It writes through the JDK logger "Server", the one
 * ITOMAgentRequestFactoryImpl attaches its MEInfra_Agent_Wrapper file to: levels 1 to 3 at INFO,
 * higher levels at FINE, errors at SEVERE.
 */
public class ITOMAgentLogger {

    private static final Logger logger = Logger.getLogger("Server");

    public static void printLog(int logLevel, Object message) {
        logger.log(logLevel <= 3 ? Level.INFO : Level.FINE, String.valueOf(message));
    }

    public static void printErr(int logLevel, Object message) {
        logger.log(Level.SEVERE, String.valueOf(message));
    }

    public static void printErr(int logLevel, Object message, Throwable exception) {
        logger.log(Level.SEVERE, String.valueOf(message), exception);
    }
}

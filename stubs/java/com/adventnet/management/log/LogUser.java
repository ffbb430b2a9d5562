// Stand-in for the hosting server's LogUser: a named log that takes messages with a level.
package com.adventnet.management.log;

public interface LogUser {

    void log(String message, int logLevel);

    void logException(Throwable exception, int logLevel);
}

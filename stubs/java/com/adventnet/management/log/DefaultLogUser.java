// Stand-in for the hosting server's DefaultLogUser: prints what is logged at or under its level,
// to the given stream or, when none is given, to System.out.
package com.adventnet.management.log;

import java.io.PrintStream;

public class DefaultLogUser implements LogUser {

    private final String name;

    private final int level;

    private final PrintStream stream;

    public DefaultLogUser(String name, int level, PrintStream stream) {
        this.name = name;
        this.level = level;
        this.stream = stream;
    }

    private PrintStream out() {
        return stream != null ? stream : System.out;
    }

    public void log(String message, int logLevel) {
        if (logLevel <= level) {
            out().println((name != null ? "[" + name + "] " : "") + message);
        }
    }

    public void logException(Throwable exception, int logLevel) {
        if (logLevel <= level) {
            exception.printStackTrace(out());
        }
    }
}

/*
 * Checks that AgentLogger's four loggers fall back to DefaultLogUser writing to System.out, that
 * messages at levels 1 and 3 print while level 4 does not, and that an exception prints after its
 * message.
 */
package com.calvodex.opmanager.agent.logger;

import static org.junit.Assert.*;

import com.adventnet.management.log.DefaultLogUser;
import com.adventnet.management.log.LogUser;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class AgentLoggerTest {

    private static final String NL = System.lineSeparator();

    /**
     * Swaps System.out for an autoflushing buffer while the logging runs, and restores it in
     * finally even if the logging throws.
     */
    private static String printed(Runnable logging) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            logging.run();
        } finally {
            System.setOut(out);
        }
        return buffer.toString();
    }

    @Test
    public void agentLogsFallBackToDefaultLogUsersAtLevelThree() {
        for (LogUser user : new LogUser[] { AgentLogger.agentOutLogger, AgentLogger.agentErrLogger,
                AgentLogger.agentUgrdOutLogger, AgentLogger.agentUgrdErrLogger }) {
            assertTrue(user instanceof DefaultLogUser);
        }

        // Only the level 3 line appears; the level 4 call prints nothing.
        assertEquals("agent registered" + NL, printed(() -> {
            AgentLogger.printLog(3, "agent registered");
            AgentLogger.printLog(4, "request details");
        }));
    }

    @Test
    public void exceptionFollowsItsMessageWhenGiven() {
        String out = printed(() -> {
            AgentLogger.printUgrdErr(3, "upgrade failed", new IllegalStateException("zip missing"));
            AgentLogger.printErr(1, "no cause", null);
        });

        // The exception's toString line follows its message; a null exception prints only the
        // message.
        assertTrue(out, out.startsWith("upgrade failed" + NL + "java.lang.IllegalStateException: zip missing" + NL));
        assertTrue(out, out.endsWith(NL + "no cause" + NL));
    }
}

/*
 * Tests AgentAvailabilityHandler's loop, which pings agents that have an address, sleeps, then
 * parks on waitForUpdate until notified, and writes agentVsTimeMap into the AgentObject
 * LASTUPDATEDTIME column. await polls a condition until it holds. runningLoop finds the loop
 * thread that RegisterAgent.init starts, and parked interrupts its sleeps until it reaches the
 * wait. After each test stop shuts down the singleton and interrupts any thread the test found or
 * started.
 */
package com.calvodex.opmanager.agent;

import static org.junit.Assert.*;

import com.calvodex.opmanager.agent.servlets.RegisterAgent;
import com.calvodex.opmanager.agent.utils.AgentUtil;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;

public class AgentAvailabilityHandlerTest {

    /**
     * Set either by runningLoop inside an await lambda or by the test starting its own thread;
     * stop interrupts it when non-null.
     */
    private Thread loop;

    @After
    public void stop() throws Exception {
        AgentAvailabilityHandler.getInstance().shutdown();
        if (loop != null) {
            loop.interrupt();
        }
    }

    private static void await(String what, BooleanSupplier done) throws Exception {
        // Checks the condition first, then sleeps 50 ms between checks, and fails with the given
        // message once 6 seconds have passed.
        for (long end = System.currentTimeMillis() + 6000; !done.getAsBoolean(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) {
                fail(what);
            }
        }
    }

    private static Thread runningLoop() {
        // Matches any thread whose stack contains a frame of AgentAvailabilityHandler.run. It
        // returns null while no such thread is inside run, so await keeps retrying.
        String run = AgentAvailabilityHandler.class.getName() + ".run(";
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> Arrays.toString(t.getStackTrace()).contains(run)).findFirst().orElse(null);
    }

    /** Interrupts the loop's sleeps (the first one lasts eight minutes) until it parks on waitForUpdate. */
    private boolean parked() {
        // TIMED_WAITING means the loop is in a sleep; interrupting it moves the loop on toward
        // waitForUpdate.
        if (loop.getState() == Thread.State.TIMED_WAITING) {
            loop.interrupt();
        }
        // The handler's own THREAD_WAITING status is also required, so a WAITING state counts only
        // once the handler has marked itself as waiting.
        return loop.getState() == Thread.State.WAITING && AgentAvailabilityHandler.currentStatus == AgentConstants.THREAD_WAITING;
    }

    @Test
    public void startedWithTheModuleItPingsAgentsAndWaitsForContactTimes() throws Exception {
        TestData.sql("INSERT INTO AgentObject (AGENTKEY, IPADDRESS) VALUES (601, '127.0.0.1'), (600, '')");

        new RegisterAgent().init();

        await("agent pinged up", () -> AgentConstants.DEVICE_UP.equals(AgentUtil.getAgentProperty("601", "STATUS")));
        assertNull("an agent without an address is not pinged", AgentUtil.getAgentProperty("600", "STATUS"));
        // The assignment inside the lambda stores the found thread in loop for parked and stop.
        await("loop running", () -> (loop = runningLoop()) != null);
        await("parked", this::parked);
        AgentAvailabilityHandler.agentVsTimeMap.put("601", "1700000000601");
        // notifyAll must be called while holding the monitor, or it throws
        // IllegalMonitorStateException; the woken loop returns to a timed sleep.
        synchronized (AgentAvailabilityHandler.waitForUpdate) {
            AgentAvailabilityHandler.waitForUpdate.notifyAll();
        }
        await("woken", () -> loop.getState() == Thread.State.TIMED_WAITING);
    }

    @Test
    public void shutdownWakesTheParkedLoopAndDropsPendingTimes() throws Exception {
        TestData.sql("INSERT INTO AgentObject (AGENTKEY) VALUES (602)");
        // Here the test starts the loop itself instead of going through RegisterAgent.init.
        loop = new Thread(AgentAvailabilityHandler.getInstance());
        loop.start();
        await("parked", this::parked);
        AgentAvailabilityHandler.agentVsTimeMap.put("602", "1700000000602");

        // shutdown must wake the parked thread so that it ends within the 3-second join, and it
        // discards the pending time without writing it.
        AgentAvailabilityHandler.getInstance().shutdown();

        loop.join(3000);
        assertFalse(loop.isAlive());
        assertTrue(AgentAvailabilityHandler.agentVsTimeMap.isEmpty());
        assertNull(AgentUtil.getAgentProperty("602", "LASTUPDATEDTIME"));
    }

    @Test
    public void flushWritesContactTimesButANonNumericKeyDropsTheWholeBatch() throws Exception {
        TestData.sql("INSERT INTO AgentObject (AGENTKEY) VALUES (603), (604)");
        AgentAvailabilityHandler.agentVsTimeMap.put("603", "1700000000603");
        // Flushes the map to the database; the stored value reads back as the long 1700000000603.
        AgentAvailabilityHandler.getInstance().updateLastUpdatedTime();
        assertEquals(1700000000603L, AgentUtil.getAgentProperty("603", "LASTUPDATEDTIME"));

        AgentAvailabilityHandler.agentVsTimeMap.put("604", "1700000000604");
        // OPMAGENT is not a numeric key, and with it in the map the flush writes nothing, not even
        // 604's valid time.
        AgentAvailabilityHandler.agentVsTimeMap.put("OPMAGENT", "1700000000605");
        AgentAvailabilityHandler.getInstance().updateLastUpdatedTime();

        assertNull(AgentUtil.getAgentProperty("604", "LASTUPDATEDTIME"));
    }
}

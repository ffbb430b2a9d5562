/*
 * Tests AgentInterfaceUtil against rows written through TestData.sql. They cover grouping of
 * interfaces by poll interval, listing of status-polled interfaces, filtering of agent devices
 * from bulk discovery, the availability cache, and the discovery flag of the default interface
 * filter. The helper interfaces() builds the interface and IntfStats polling rows most tests read.
 * Each test uses its own device addresses and MOIDs, so its rows can be told apart from those of
 * other tests.
 */
package com.calvodex.opmanager.agent.utils;

import static org.junit.Assert.*;

import com.calvodex.opmanager.agent.AgentConstants;
import com.calvodex.opmanager.agent.TestData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class AgentInterfaceUtilTest {

    private static void interfaces(String device, int n, int period, String active) throws Exception {
        for (int i = 1; i <= n; i++) {
            String intf = "'" + device + "-if" + i + "'";
            TestData.sql("INSERT INTO SNMPINTERFACE VALUES (" + intf + ", " + i + ")",
                    "INSERT INTO POLLEDDATA (NAME, PARENTOBJ, AGENT, PERIOD, ACTIVE) VALUES ('IntfStats', " + intf + ", '"
                            + device + "', " + period + ", '" + active + "')");
        }
    }

    @Test
    public void interfacesAreSpreadOverPollIntervalsTwentyEach() throws Exception {
        interfaces("127.0.0.31", 25, 10, "true");
        interfaces("127.0.0.32", 1, 10, "false");

        // The result is keyed by poll interval, and each value is a list whose first element maps
        // interface index, as a string, to interface name.
        Map data = AgentInterfaceUtil.getIntfDetailsForAgentDevice("127.0.0.31");

        Map at10 = (Map) ((List) data.get(10)).get(0);
        Map at9 = (Map) ((List) data.get(9)).get(0);
        // The 25 active interfaces fall under two intervals: 20 under 10 and the other 5 under 9.
        assertEquals(2, data.size());
        assertEquals(20, at10.size());
        assertEquals(5, at9.size());
        // Merges both groups so that the last interface can be looked up by its index, "25".
        at10.putAll(at9);
        assertEquals("127.0.0.31-if25", at10.get("25"));
        assertTrue(AgentInterfaceUtil.getIntfDetailsForAgentDevice("127.0.0.32").isEmpty());
    }

    @Test
    public void statusPollListsInterfacesWithStatusPollingEnabled() throws Exception {
        interfaces("127.0.0.34", 2, 5, "true");
        // Only if1 has status polling enabled, so only its index, as a Long, is expected.
        TestData.sql("INSERT INTO ManagedObject (MOID, NAME, STATUSPOLLENABLED) VALUES"
                + " (3401, '127.0.0.34-if1', 'true'), (3402, '127.0.0.34-if2', 'false')");

        assertEquals(List.of(1L), AgentInterfaceUtil.getIntfSpollDetails("127.0.0.34"));
    }

    @Test
    public void bulkDiscoveryKeepsDevicesNoAgentMonitors() throws Exception {
        // Device .35 has an agent mapped to its MOID, .36 has only an agent with MOID -1, and .37
        // has no ManagedObject row at all.
        TestData.sql("INSERT INTO ManagedObject (MOID, NAME) VALUES (3501, '127.0.0.35'), (3502, '127.0.0.36')",
                "INSERT INTO AgentObject (AGENTKEY, MOID) VALUES (3501, 3501), (3502, -1)");
        List devices = List.of("127.0.0.35", "127.0.0.36", "127.0.0.37");

        // Only .35 is dropped, which leaves .36 and .37 in their original order.
        assertEquals(devices.subList(1, 3), AgentInterfaceUtil.getInstance().filterAgentDevicesForBulkIntfDisc(devices));
    }

    @Test
    public void availabilityIsCachedUnderTheAgentsDeviceWithCollectionTime() throws Exception {
        TestData.sql("INSERT INTO ManagedObject (MOID, NAME) VALUES (3801, '127.0.0.38'), (3803, '127.0.0.39')",
                "INSERT INTO AgentObject (AGENTKEY, MOID) VALUES (3801, 3801), (3802, -1), (3803, 3803)");
        Map data = new HashMap(Map.of("DataCollectedTime", "1700000000000", "3801", List.of(new HashMap(Map.of("1", "1")))));
        Map unmapped = new HashMap(Map.of("DataCollectedTime", "1700000000000", "3802", List.of(new HashMap())));
        AgentInterfaceUtil util = AgentInterfaceUtil.getInstance();

        util.populateIntfDataInCache(data, "3801");
        util.populateIntfDataInCache(unmapped, "3802");
        util.populateIntfDataInCache(new HashMap(Map.of("3803", List.of(new HashMap()))), "3803");

        // Only agent 3801 reaches the cache. Its entry is keyed by device name and holds the
        // interface map plus key -1 (an Integer) with the collection time as a Long. Agent 3802,
        // whose MOID is -1, adds nothing.
        assertEquals(Map.of("127.0.0.38", Map.of("1", "1", -1, 1700000000000L)), AgentConstants.intfAvailabilityCache);
        assertFalse(unmapped.containsKey("DataCollectedTime"));
    }

    @Test
    public void interfaceDiscoveryFollowsTheDefaultFilter() {
        // The filter defaults to true while opm.intfDiscovery is unset.
        assertTrue(AgentInterfaceUtil.isInterfaceDiscoveryEnabled());
        System.setProperty("opm.intfDiscovery", "false");
        try {
            assertFalse(AgentInterfaceUtil.isInterfaceDiscoveryEnabled());
        } finally {
            // Cleared in finally so that later tests see the default again, even when the
            // assertion fails.
            System.clearProperty("opm.intfDiscovery");
        }
    }
}

/*
 * Tests the Unix deploy commands that ITOMAgentUtil builds from
 * AgentRequestHandler.agentSettingsCache and system properties, and some smaller helpers: DC file
 * names, load-average instances, partition scheduling and the graph-to-metric map. Each test
 * changes the shared static settings cache or system properties, and the snapshot fields are put
 * back after every test so the tests stay independent. The helpers common and cmd call
 * getDeployAgentInfoUnix at the moment they run, so they see the settings as the test has just set
 * them.
 */
package com.calvodex.itom.agent.util;

import static com.calvodex.itom.agent.constants.ITOMAgentMetricConstants.OPMOID_VS_ITOMOID_MAP;
import static com.calvodex.itom.agent.constants.ITOMAgentMetricConstants.SET_DISKPARTITION_GRAPHS;
import static org.junit.Assert.*;

import com.calvodex.itom.agent.constants.ITOMAgentMetricConstants;
import com.calvodex.opmanager.agent.AgentRequestHandler;
import com.calvodex.opmanager.agent.utils.AgentUtil;
import com.site24x7.plus.server.util.enums.ServerMetrics;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.junit.After;
import org.junit.Test;

public class ITOMAgentUtilTest {

    private static final String SCRIPT = "OpManagerFullStackAgent_LinuxIns.sh";

    /**
     * JUnit creates a new instance for each test, so this copy is taken before that test changes
     * anything; restore puts it back.
     */
    private final Map settings = new HashMap(AgentRequestHandler.agentSettingsCache);
    /**
     * Cloned so that later setProperty calls change the live properties and not this snapshot.
     */
    private final Properties props = (Properties) System.getProperties().clone();

    @After
    public void restore() {
        // Clearing before putAll removes keys a test added, such as SEC_SERVER_NAME, instead of
        // only overwriting the keys that were already there.
        AgentRequestHandler.agentSettingsCache.clear();
        AgentRequestHandler.agentSettingsCache.putAll(settings);
        System.setProperties(props);
    }

    private static void failover(String name, String nat) {
        AgentRequestHandler.agentSettingsCache.putAll(Map.of("SEC_SERVER_NAME", name, "SEC_SERVER_IPADDRESS", "127.0.0.2", "SEC_SERVER_PORT", "8443",
                "SEC_SERVER_PROTOCOL", "https", "NAT_SERVER_NAME", nat));
    }

    private static Set common() {
        return ((Map) ITOMAgentUtil.getInstance().getDeployAgentInfoUnix().get("common")).keySet();
    }

    /**
     * The "common" entry holds the run command under cmd_Run, while each OS entry holds its
     * download command under cmd_ddInstaller.
     */
    private static String cmd(String os) {
        Map info = ITOMAgentUtil.getInstance().getDeployAgentInfoUnix();
        return ((Map<String, String>) info.get(os)).get(os.equals("common") ? "cmd_Run" : "cmd_ddInstaller");
    }

    @Test
    public void unixDeployUsesNatFailoverHostsAndSkipsSelfSignedCertCheck() {
        failover("standby.localhost", "nat.localhost");
        // opm.https and opm.cert.selfSigned are both set; the next test sets only selfSigned and
        // gets no certificate-skip flags.
        System.setProperty("opm.https", "true");
        System.setProperty("opm.cert.selfSigned", "true");

        assertEquals(Set.of("cmd_ddAgentUrl", "cmd_Extract", "cmd_Run"), common());
        // -host keeps the primary name, while -nat_server and the download use the NAT name on the
        // primary port. secondary_hosts lists the standby name, then the primary IP, then the
        // standby IP.
        assertEquals("bash " + SCRIPT + " -i -key=" + AgentUtil.getMonAgentAuthKey() + " -agent_type=server"
                + " -automation=true -ts_audit -dpath=/agent/resources/unix/installer/ -host=http://localhost:8080"
                + " -nat_server=http://nat.localhost:8080 -secondary_hosts=https://standby.localhost:8443,"
                + "http://127.0.0.1:8080,https://127.0.0.2:8443 -nocheckcert", cmd("common"));
        // The download target is "<script> <url>", so wget -O and curl -o save the file under the
        // script name.
        String download = SCRIPT + " http://nat.localhost:8080/agent/resources/unix/installer/" + SCRIPT;
        assertEquals("wget -O " + download + " --no-check-certificate", cmd("linux"));
        assertEquals(cmd("linux"), cmd("freebsd"));
        assertEquals("curl -o " + download + " -k", cmd("osx"));
    }

    @Test
    public void serverNamedLikeNatIsReachedByIpAndCertIsCheckedWithoutHttps() {
        System.setProperty("opm.cert.selfSigned", "true");

        assertTrue(cmd("common").endsWith(" -host=http://127.0.0.1:8080 -nat_server=http://localhost:8080"));
        // Without opm.https no -k or --no-check-certificate is appended, even though selfSigned is
        // true.
        assertTrue(cmd("linux").endsWith(SCRIPT));
        assertTrue(cmd("osx").endsWith(SCRIPT));
    }

    @Test
    public void withoutNatServerTheInstallerIsDownloadedFromThePrimaryServer() {
        // Removing the NAT name drops -nat_server and points the download at the primary
        // localhost:8080.
        AgentRequestHandler.agentSettingsCache.remove("NAT_SERVER_NAME");

        assertFalse(cmd("common").contains(" -nat_server="));
        assertEquals("wget -O " + SCRIPT + " http://localhost:8080/agent/resources/unix/installer/" + SCRIPT, cmd("linux"));
    }

    @Test
    public void onlineDemoHidesHostsAndOffersOnlyTheRunCommand() {
        failover("standby.localhost", "nat.localhost");
        System.setProperty("opm.onlineDemo", "true");

        // In online demo mode the common map holds only cmd_Run, and every host is masked as ***.
        assertEquals(Set.of("cmd_Run"), common());
        assertTrue(cmd("common").endsWith(" -host=*** -nat_server=***"));
        assertTrue(cmd("linux").contains(" ***/agent/resources/unix/installer/"));
    }

    @Test
    public void dcFileNeedsMillisAsSecondToLastPart() {
        ITOMAgentUtil util = ITOMAgentUtil.getInstance();
        // The name is split on underscores, and "millis" must be the second-to-last part: "secs"
        // in that place fails, and so does a name with one part.
        assertTrue(util.isITOMAgentDCFile("dc_millis_1700000000000"));
        assertFalse(util.isITOMAgentDCFile("dc_secs_1700000000000"));
        assertFalse(util.isITOMAgentDCFile("millis"));
    }

    @Test
    public void onlyLoadAverageGraphsGetPredefinedInstances() {
        // Each row is an empty first element followed by the instance name. Both load-average
        // graphs share the same three rows, and any other graph gets an empty list.
        List rows = List.of(List.of("", "OneMinuteValue"), List.of("", "FiveMinutesValue"), List.of("", "FifteenMinutesValue"));
        assertEquals(rows, ITOMAgentUtil.setGraphPreDefinedInstanceList("CLI-LoadAverage"));
        assertEquals(rows, ITOMAgentUtil.setGraphPreDefinedInstanceList("CLI-LoadAveragePerProcessor"));
        assertTrue(ITOMAgentUtil.setGraphPreDefinedInstanceList("CLI-CPUIdle").isEmpty());
    }

    @Test
    public void partitionAdditionKeepsEachDeviceOnceAndRemovalLeavesEmptySets() {
        ITOMAgentUtil util = ITOMAgentUtil.getInstance();
        String disk = "Linux-TotalDiskSpaceInGB";
        util.scheduleForPartitionAddition(disk, "127.0.0.21");
        util.scheduleForPartitionAddition(disk, "127.0.0.22");
        util.scheduleForPartitionAddition(disk, "127.0.0.21");
        util.scheduleForPartitionAddition("CLI-PartitionDetails", "127.0.0.21");
        Map scheduled = ITOMAgentMetricConstants.linAgentVsDiskPartitions;
        assertEquals(Set.of("127.0.0.21", "127.0.0.22"), scheduled.get(disk));

        // Removal takes the device out of every graph's set but keeps each key, so
        // CLI-PartitionDetails maps to an empty set rather than to null.
        util.removeAddPartitionForDevice("127.0.0.21");

        assertEquals(Set.of("127.0.0.22"), scheduled.get(disk));
        assertEquals(Set.of(), scheduled.get("CLI-PartitionDetails"));
    }

    @Test
    public void opmGraphsMapToServerMetrics() {
        // Every disk partition graph must have a metric mapping.
        assertTrue(OPMOID_VS_ITOMOID_MAP.keySet().containsAll(SET_DISKPARTITION_GRAPHS));
        assertEquals(ServerMetrics.DISK_USED_PERCENT, OPMOID_VS_ITOMOID_MAP.get("CLI-PartitionDetails"));
        assertEquals(ServerMetrics.SYSTEM_LOAD_5, OPMOID_VS_ITOMOID_MAP.get("FiveMinutesValue"));
    }
}

/*
 * Exercises the ITOM agent request handlers obtained from ITOMAgentRequestFactoryImpl against the
 * test database and the static caches of AgentRequestHandler and AgentConstants. The areas covered
 * are request validation, zip upload, status and upgrade, device configuration, process-list
 * answers, inventory, the monitoring check, server URLs, WMS answers and logging. Agents are
 * registered through the register test's helper. handler() fills in a handler's request object the
 * way an incoming request would, queue() puts waiting requests in agentVsRequests, and pending()
 * reads back what is left. Every test uses its own 2xx agent keys, because the tables and caches
 * persist between tests.
 */
package com.calvodex.itom.agent.servletImpl;

import static com.calvodex.itom.agent.servletImpl.ITOMAgentRegisterAgentImplTest.agent;
import static com.calvodex.itom.agent.servletImpl.ITOMAgentRegisterAgentImplTest.register;
import static com.calvodex.opmanager.agent.TestData.request;
import static com.calvodex.opmanager.agent.TestData.sql;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.when;

import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.calvodex.itom.agent.constants.ITOMAgentConstants;
import com.calvodex.itom.agent.factory.ITOMAgentRequestFactoryImpl;
import com.calvodex.opmanager.agent.AgentConstants;
import com.calvodex.opmanager.agent.AgentMsiHandler;
import com.calvodex.opmanager.agent.AgentRequestHandler;
import com.calvodex.opmanager.agent.AgentUpgradeHandler;
import com.calvodex.opmanager.agent.utils.AgentUtil;
import com.site24x7.plus.client.api.handler.ServerAgentRequestHandler;
import com.site24x7.plus.client.util.dto.AgentRequestObject;
import com.site24x7.plus.client.util.dto.ConfigurationData;
import com.site24x7.plus.client.util.dto.InventoryInput;
import com.site24x7.plus.util.dto.AgentUpgradeObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ITOMAgentHandlersTest {

    final ITOMAgentRequestFactoryImpl factory = new ITOMAgentRequestFactoryImpl();

    /**
     * The unchecked cast lets the caller's variable type choose the handler class. The request
     * object carries the agent key and build number with no parameters. setLogRequestId then
     * raises itomAgentReqCount and, as the last test checks, writes the handler's log line.
     */
    static <T extends ServerAgentRequestHandler> T handler(Object handler, String agentKey, String bno) {
        T h = (T) handler;
        h.agentReqObject = new AgentRequestObject(agentKey, bno, Map.of());
        h.setLogRequestId();
        return h;
    }

    /**
     * The first call for an agent creates its CopyOnWriteArrayList; later calls append, so
     * requests stay in the order they were queued.
     */
    static void queue(String agentKey, String reqId, String reqType) {
        Properties request = new Properties();
        request.setProperty(AgentConstants.REQUEST_ID, reqId);
        request.setProperty(AgentConstants.REQUEST_TYPE, reqType);
        AgentRequestHandler.agentVsRequests.computeIfAbsent(agentKey, key -> new CopyOnWriteArrayList<>()).add(request);
    }

    /**
     * Returns the agent's still-waiting requests as JSON array text, which is "[]" once every
     * request has been answered or removed.
     */
    static String pending(String agentKey) {
        return AgentRequestHandler.getInstance().fetchRequestListForITOMAgent(agentKey);
    }

    /**
     * Lower-case hex, matching the form of the upgrade checksums compared against it.
     */
    static String sha256(byte[] data) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    @Test
    public void validatorAnswersCodes() throws Exception {
        String session = register(agent("MEAGENT", "201", "host201")).monitorConfig.getSessionKey();
        ITOMAgentRequestValidatorImpl validator = (ITOMAgentRequestValidatorImpl) factory.getValidatorImpl();
        // A single setLogRequestId call must raise the shared request counter by exactly one.
        long count = AgentRequestHandler.itomAgentReqCount;
        validator.setLogRequestId();
        assertEquals(count + 1, AgentRequestHandler.itomAgentReqCount);

        // The agent's own key with its session passes, and so does "MEAGENT" with the server
        // communication key, which is how a first registration authenticates.
        assertEquals(AgentConstants.VALIDATION_SUCCESS, validator.validateRequest(new AgentRequestObject("201", null, Map.of(AgentConstants.SESSION_KEY, session))));
        assertEquals(AgentConstants.VALIDATION_SUCCESS, validator.validateRequest(new AgentRequestObject("MEAGENT", null, Map.of(AgentConstants.SESSION_KEY, AgentUtil.getMonAgentAuthKey()))));
        assertEquals(AgentConstants.AGENT_KEY_IS_NULL, validator.validateRequest(new AgentRequestObject(null, null, Map.of(AgentConstants.SESSION_KEY, session))));
        assertEquals(AgentConstants.AGENT_INVALID, validator.validateRequest(new AgentRequestObject("299", null, Map.of(AgentConstants.SESSION_KEY, session))));
        assertEquals(AgentConstants.AGENT_INVALID, validator.validateRequest(new AgentRequestObject("201", null, Map.of(AgentConstants.SESSION_KEY, "wrong"))));
        // An agent session paired with "MEAGENT" is refused: that key accepts only the
        // communication key.
        assertEquals(AgentConstants.AGENT_INVALID, validator.validateRequest(new AgentRequestObject("MEAGENT", null, Map.of(AgentConstants.SESSION_KEY, session))));
    }

    /**
     * The mocked request carries the file name as the FILENAME parameter and serves the body from
     * a byte array; read returns -1 at the end, which ends the copy.
     */
    static HttpServletRequest upload(String fileName, byte[] data) throws Exception {
        ByteArrayInputStream body = new ByteArrayInputStream(data);
        HttpServletRequest request = request("FILENAME", fileName);
        when(request.getInputStream()).thenReturn(new ServletInputStream() {
            public int read() { return body.read(); }
            public boolean isFinished() { return body.available() == 0; }
            public boolean isReady() { return true; }
            public void setReadListener(ReadListener listener) { }
        });
        return request;
    }

    @Test
    public void fileCollectorStoresOnlyZipNames() throws Exception {
        ITOMAgentFileCollectorImpl collector = handler(factory.getFileCollectorImpl(), "202", null);
        // Includes 0xff, a negative Java byte, so a copy that mangles high bytes fails the array
        // comparison.
        byte[] data = { 'P', 'K', 3, 4, 0, (byte) 0xff };
        collector.loadZipData(upload("dc_millis_1.zip", data));
        File agentDir = new File(PureUtils.rootDir, "agent/data/202");
        assertArrayEquals(data, Files.readAllBytes(new File(agentDir, "dc_millis_1.zip").toPath()));

        // Parent-directory names with either separator, and a name that is not a zip, must throw
        // SecurityException and leave only the first upload in the agent's directory.
        for (String bad : new String[] { "../dc.zip", "..\\dc.zip", "dc_millis_2.txt" }) {
            try {
                collector.loadZipData(upload(bad, data));
                // Reached only if loadZipData accepted the name.
                fail(bad);
            } catch (SecurityException e) {
                assertEquals(1, agentDir.list().length);
            }
        }
    }

    @Test
    public void statusUpdate() throws Exception {
        register(agent("MEAGENT", "203", "host203"));
        queue("203", "1", AgentConstants.ACTIVE_PROCESS);
        // Build number "1" differs from the central version, so an upgrade is due for this
        // handler.
        ITOMAgentStatusUpdateImpl status = handler(factory.getStatusUpdateImpl(), "203", "1");

        JSONArray requests = new JSONArray(status.getConsolidatedWMSRequests());
        assertEquals("1", requests.getJSONObject(0).getString(AgentConstants.REQUEST_ID));
        // The two updates write different codes into the STATUS column, DEVICE_DOWN and then
        // AGENT_DOWN.
        status.updateServerDown(10, null);
        assertEquals(AgentConstants.DEVICE_DOWN, AgentUtil.getAgentProperty("203", "STATUS"));
        status.updateAgentServiceDown(10, null);
        assertEquals(AgentConstants.AGENT_DOWN, AgentUtil.getAgentProperty("203", "STATUS"));

        // One upgrader sits in an arm subfolder. Each file's content is its own name, so the
        // expected checksum can be computed here.
        String[] files = { "OpManager_Linux_32bit_Upgrade.tar.gz", "OpManager_Linux_64bit_Upgrade.tar.gz", "OpManager_Hybrid_Upgrade.tar.gz", "arm/OpManager_Linux_64bit_Upgrade.tar.gz" };
        for (String file : files) {
            File upgrader = new File(AgentConstants.AGENT_UNIX_UPGRADER_PATH, file);
            upgrader.getParentFile().mkdirs();
            Files.write(upgrader.toPath(), file.getBytes());
        }
        // Checksums are keyed by path relative to the upgrader folder, including "arm/…", and the
        // upgrade path is given relative to the server.
        AgentUpgradeObject upgrade = status.getAgentUpgradeReq("203");
        assertEquals("/agent/resources/unix/upgrader", upgrade.getUpgradePath());
        for (String file : files) {
            assertEquals(sha256(file.getBytes()), upgrade.getChecksums().get(file));
        }
        // not due on the central version
        ITOMAgentStatusUpdateImpl current = handler(factory.getStatusUpdateImpl(), "203", AgentUpgradeHandler.getInstance().getLinCentralVersion().replace(".", ""));
        // The build number is the central version with its dots removed, the form in which it is
        // compared.
        assertNull(current.getAgentUpgradeReq("203"));
        // none when an upgrader file is missing
        assertNull(AgentMsiHandler.getInstance().getExactFileChecksum("arm_missing.tar.gz"));
        // With a single package gone, the whole request is null rather than missing one checksum.
        new File(AgentConstants.AGENT_UNIX_UPGRADER_PATH, files[2]).delete();
        assertNull(status.getAgentUpgradeReq("203"));
    }

    @Test
    public void configurationOfMappedDevice() throws Exception {
        register(agent("MEAGENT", "204", "host204"));
        register(agent("MEAGENT", "205", "host205"));
        // The MOIDs equal the agent keys, so setting MOID=AGENTKEY maps each agent to its own
        // device. Device 204 polls every 15 and watches one process; device 205 has polling turned
        // off.
        sql("INSERT INTO ManagedObject (MOID, NAME, POLLPERIOD) VALUES (204, 'host204', 15)",
                "INSERT INTO ManagedObject (MOID, NAME, POLLENABLED) VALUES (205, 'host205', 'false')",
                "INSERT INTO PROCESSMONITORS VALUES (1, 204, 'sshd', '-D', '/usr/sbin/sshd')",
                "UPDATE AgentObject SET MOID=AGENTKEY WHERE AGENTKEY IN (204, 205)");
        ITOMAgentConfigurationServletImpl configuration = handler(factory.getConfigurationServletImpl(), "204", null);

        ConfigurationData data = configuration.getConfigurationInfo();
        assertEquals("300", data.getAgentPushInterval());
        // The poll interval is the mapped device's POLLPERIOD of 15, not the default of 5.
        assertEquals(15, data.getPollInterval());
        assertEquals("sshd", data.getProcessInfo().getJSONObject(0).getString("pn"));
        // Each process entry gives the name as "pn" and its status as "st".
        assertEquals("1", data.getProcessInfo().getJSONObject(0).getString("st"));

        // A device with polling disabled and an agent with no mapped device (201) both get null.
        assertNull(((ITOMAgentConfigurationServletImpl) handler(factory.getConfigurationServletImpl(), "205", null)).getConfigurationInfo());
        assertNull(((ITOMAgentConfigurationServletImpl) handler(factory.getConfigurationServletImpl(), "201", null)).getConfigurationInfo());
        // An availability-node device still gets a configuration, but no process list.
        sql("UPDATE ManagedObject SET AVAILABILITYNODE=TRUE WHERE MOID=204");
        assertNull(configuration.getConfigurationInfo().getProcessInfo());

        queue("204", "1", AgentConstants.DOWNLOAD_QUERYCONF);
        queue("204", "2", AgentConstants.UPDATE_CONFIG);
        queue("204", "3", AgentConstants.ACTIVE_PROCESS);
        // Post-processing removes the configuration-download and update-config requests and keeps
        // the waiting active-process request.
        configuration.doPostProcessingActions(null, null);
        assertEquals(1, new JSONArray(pending("204")).length());
        assertTrue(pending("204").contains(AgentConstants.ACTIVE_PROCESS));
    }

    @Test
    public void activeProcessListReachesRequests() throws Exception {
        // Agent 206 is never registered; the process answer depends only on the queued requests.
        queue("206", "1", AgentConstants.ACTIVE_PROCESS);
        queue("206", "2", AgentConstants.ACTIVE_PROCESS);
        ITOMAgentChildDiscoveryImpl childDiscovery = handler(factory.getChildDiscoveryServletImpl(), "206", null);
        // A single process list answers both waiting requests: each response map gets it under
        // "processData", and both are removed from the queue.
        childDiscovery.addProcessAndServices("{\"Process Details\":[{\"pn\":\"sshd\"}]}");
        for (String reqId : new String[] { "1", "2" }) {
            JSONArray processes = (JSONArray) ((Map) AgentRequestHandler.requestIdVsResponse.get(reqId)).get("processData");
            assertEquals("sshd", processes.getJSONObject(0).getString("pn"));
        }
        assertEquals("[]", pending("206"));

        // an error reaches every waiting request
        queue("206", "3", AgentConstants.ACTIVE_PROCESS);
        queue("206", "4", AgentConstants.ACTIVE_PROCESS);
        // An answer without process details gives every waiting request the no-data message; text
        // that is not JSON gives the internal-error message.
        childDiscovery.addProcessAndServices("{}");
        queue("206", "5", AgentConstants.ACTIVE_PROCESS);
        childDiscovery.addProcessAndServices("not json");
        for (String reqId : new String[] { "3", "4" }) {
            assertEquals(NmsUtil.GetString("webclient.devices.snapshot.activeprocess.noDataAvailable"), ((Map) AgentRequestHandler.requestIdVsResponse.get(reqId)).get("ErrMsg"));
        }
        assertEquals(NmsUtil.GetString("webclient.devices.snapshot.activeprocess.internalerror"), ((Map) AgentRequestHandler.requestIdVsResponse.get("5")).get("ErrMsg"));
        // Shows the key resolves to real text, so the comparisons above do not pass just because
        // both sides are the raw key.
        assertFalse(NmsUtil.GetString("webclient.devices.snapshot.activeprocess.internalerror").startsWith("webclient"));
        assertEquals("[]", pending("206"));
    }

    @Test
    public void inventoryLandsOnAgentRow() throws Exception {
        register(agent("MEAGENT", "207", "host207"));
        // Both a rediscover request and a mapping request wait, to show which of them sets
        // DISCOVERTYPE.
        queue("207", "9", AgentConstants.REDISCOVER_DEVICE);
        queue("207", "8", AgentConstants.MAPPING_DEVICE);
        ITOMAgentInventoryReceiverImpl inventory = handler(factory.getInventoryReceiverImpl(), "207", null);
        // Traced through the asserts below: hostName plus domainName gives FULLNAME
        // "inv207.example.localhost"; 8192.7 MB of RAM is stored as 8192; 250000 MB of disk is
        // stored as 244, i.e. 250000/1024 = 244.1 truncated; collectionTime one second back makes
        // TIMEDIFF at least 1000 ms.
        inventory.inventoryInput = new InventoryInput(new JSONObject().put("hostName", "inv207").put("domainName", "example.localhost")
                .put("ramsizeMb", 8192.7).put("diskTotalSizeMB", 250000).put("primaryIp", "127.0.0.7").put("ipaddress", "127.0.0.7,127.0.0.8")
                .put("serialNo", "SN-207").put("collectionTime", System.currentTimeMillis() - 1000));
        inventory.processInventoryData();

        assertEquals("inv207.example.localhost", AgentUtil.getAgentProperty("207", "FULLNAME"));
        assertEquals(8192L, AgentUtil.getAgentProperty("207", "RAMSIZE"));
        assertEquals(244L, AgentUtil.getAgentProperty("207", "DISKSIZE"));
        assertEquals("127.0.0.7", AgentUtil.getAgentProperty("207", "IPADDRESS"));
        assertEquals("127.0.0.7,127.0.0.8", AgentUtil.getAgentProperty("207", "IPADDRESSLIST"));
        // The inventory sends no OS, so "Linux" is still the value from registration.
        assertEquals("Linux", AgentUtil.getAgentProperty("207", "OS"));
        assertEquals("SN-207", AgentUtil.getAgentProperty("207", "SERIALNO"));
        assertTrue((Long) AgentUtil.getAgentProperty("207", "TIMEDIFF") >= 1000);
        // While both requests wait, the mapping request decides the discover type.
        assertEquals(AgentConstants.MAPPING_DEVICE, AgentUtil.getAgentProperty("207", "DISCOVERTYPE"));

        // Once the mapping request is gone, the rediscover request decides, and its id 9 lands in
        // REDISCOVERID; with no domainName, FULLNAME is the bare host name.
        AgentRequestHandler.getInstance().deleteAgentRequestsForReqType(new String[] { AgentConstants.MAPPING_DEVICE }, "207");
        inventory.inventoryInput = new InventoryInput(new JSONObject().put("hostName", "inv207").put("primaryIp", "127.0.0.7").put("diskTotalSizeMB", 1));
        inventory.processInventoryData();
        assertEquals("inv207", AgentUtil.getAgentProperty("207", "FULLNAME"));
        assertEquals(AgentConstants.REDISCOVER_DEVICE, AgentUtil.getAgentProperty("207", "DISCOVERTYPE"));
        assertEquals("9", AgentUtil.getAgentProperty("207", "REDISCOVERID"));
    }

    @Test
    public void monitoringStatusCheck() throws Exception {
        register(agent("MEAGENT", "208", "host208"));
        assertTrue(ITOMAgentConstants.isAgentMonitoringAllowed);
        // Monitoring needs both the global flag and a registered agent; unregistered 298 is
        // refused even while the flag is on.
        assertTrue(((ITOMAgentMonitoringStatusCheckImpl) handler(factory.getStatusActionCheckImpl(), "208", null)).isMonitoringEnabled());
        assertFalse(((ITOMAgentMonitoringStatusCheckImpl) handler(factory.getStatusActionCheckImpl(), "298", null)).isMonitoringEnabled());
        ITOMAgentConstants.isAgentMonitoringAllowed = false;
        try {
            assertFalse(((ITOMAgentMonitoringStatusCheckImpl) handler(factory.getStatusActionCheckImpl(), "208", null)).isMonitoringEnabled());
        } finally {
            // The flag is static, so it is restored for later tests even if the assert fails.
            ITOMAgentConstants.isAgentMonitoringAllowed = true;
        }
    }

    @Test
    public void monitorConfigurationServerUrls() throws Exception {
        ITOMAgentMonConfigurationServletImpl monConfiguration = handler(factory.getAgentConfigurationServletImpl(), "209", null);
        // primary server whose name is the NAT name: the IP is handed out
        assertEquals("http://127.0.0.1:8080", monConfiguration.getPrimaryHost());
        // With no secondary server, the NAT host keeps its name and there are no failover hosts.
        assertEquals("http://localhost:8080", monConfiguration.getNatServerHost());
        assertEquals(0, monConfiguration.getFailoverHosts().length);

        Map settings = AgentRequestHandler.agentSettingsCache;
        settings.putAll(Map.of("SEC_SERVER_NAME", "localhost", "SEC_SERVER_IPADDRESS", "127.0.0.2", "SEC_SERVER_PORT", "8443", "SEC_SERVER_PROTOCOL", "https"));
        // The secondary server's settings count only while opm.secondaryServer is "true".
        System.setProperty("opm.secondaryServer", "true");
        try {
            // When the secondary's name is the NAT name, the primary is the secondary's IP with
            // its own protocol and port, and the failover list holds the main server by name and
            // then by IP.
            assertEquals("https://127.0.0.2:8443", monConfiguration.getPrimaryHost());
            assertArrayEquals(new String[] { "http://localhost:8080", "http://127.0.0.1:8080" }, monConfiguration.getFailoverHosts());
            settings.put("SEC_SERVER_NAME", "sec.localhost");
            // Once the secondary has its own name, the main server's NAT URL is the primary, and
            // the failover list is the secondary by name, the main IP, then the secondary IP.
            assertEquals("http://localhost:8080", monConfiguration.getPrimaryHost());
            assertArrayEquals(new String[] { "https://sec.localhost:8443", "http://127.0.0.1:8080", "https://127.0.0.2:8443" }, monConfiguration.getFailoverHosts());
        } finally {
            System.clearProperty("opm.secondaryServer");
        }

        queue("209", "1", AgentConstants.DOWNLOAD_QUERYCONF);
        queue("209", "2", AgentConstants.UPDATE_METRIC_PROFILE);
        queue("209", "3", AgentConstants.FETCH_FAILOVER_CONFIG);
        // A metric-profile post removes the query-config and metric-profile requests, leaving only
        // the failover one.
        monConfiguration.doPostProcessingActions(request("type", AgentConstants.REQ_METRIC_PROFILE), null);
        assertEquals(1, new JSONArray(pending("209")).length());
        List<Level> levels = new ArrayList<>();
        // The filter records each level and returns true, so records are still published while the
        // test checks that an unknown type logs nothing SEVERE and removes nothing.
        Logger.getLogger("Server").setFilter(record -> levels.add(record.getLevel()));
        monConfiguration.doPostProcessingActions(request("type", "OTHER"), null);
        Logger.getLogger("Server").setFilter(null);
        assertFalse(levels.contains(Level.SEVERE));
        assertEquals(1, new JSONArray(pending("209")).length());
        monConfiguration.doPostProcessingActions(request("type", AgentConstants.REQ_FAILOVER_CONFIG), null);
        assertEquals("[]", pending("209"));
    }

    @Test
    public void answerReachesAsker() throws Exception {
        queue("210", "7", AgentConstants.DISCOVER_PROCESS);
        ITOMAgentWMSResponseServletImpl wmsResponse = handler(factory.getWMSResponseServletImpl(), "210", null);
        // The raw answer text becomes the response for request 7, and the request leaves the
        // queue.
        wmsResponse.processWMSResponse("7", AgentConstants.DISCOVER_PROCESS, "{\"processes\":[]}");
        assertEquals("{\"processes\":[]}", AgentRequestHandler.requestIdVsResponse.get("7"));
        assertEquals("[]", pending("210"));
    }

    @Test
    public void handlersLogToAgentWrapperFile() throws Exception {
        // A nanoTime key makes the matched log line belong to this run.
        String agentKey = String.valueOf(System.nanoTime());
        handler(factory.getStatusUpdateImpl(), agentKey, null);
        File log = new File(FileConstants.LOGS_DIR + "opm", "MEInfra_Agent_Wrapper_0.txt");
        // The expected line is time with milliseconds, then date, then a bracketed field, then the
        // logger name Server and level INFO, then the message with the agent key.
        assertTrue(Files.readAllLines(log.toPath()).stream().anyMatch(line -> line.matches(
                "\\[\\d\\d:\\d\\d:\\d\\d:\\d{3}\\]\\|\\[\\d\\d-\\d\\d-\\d{4}\\]\\|\\[.+\\]\\|\\[Server\\]\\|\\[INFO\\]: Inside StatusUpdateServlet call\\.\\. AgentKey:-" + agentKey)));
    }
}

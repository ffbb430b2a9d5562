/*
 * Checks how the ITOM register handler creates, updates, clones and replaces agents, using the
 * test database and the AgentConstants caches. register() calls the handler's steps in the
 * framework's order: the input is set, isMonitorAdded decides between addMonitor with
 * postAdditionActions and doExistingMonitorActions, and doPostProcessingActions always runs last.
 * Registering with monAgentKey "MEAGENT" is a fresh install; passing the agent's own key as
 * monAgentKey marks a returning agent. Agent keys 1xx keep these tests apart from the handler
 * tests that reuse the helpers.
 */
package com.calvodex.itom.agent.servletImpl;

import static com.calvodex.opmanager.agent.TestData.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adventnet.me.opmanager.server.cache.ITOMCacheUtil;
import com.calvodex.itom.agent.factory.ITOMAgentRequestFactoryImpl;
import com.calvodex.opmanager.agent.AgentConstants;
import com.calvodex.opmanager.agent.AgentUpgradeHandler;
import com.calvodex.opmanager.agent.utils.AgentDetailsUtil;
import com.calvodex.opmanager.agent.utils.AgentUtil;
import com.site24x7.plus.client.util.dto.RaInput;
import com.site24x7.plus.server.util.S247Exception;
import com.site24x7.plus.server.util.enums.S247ErrorCodes;

import org.json.JSONObject;
import org.junit.Test;

public class ITOMAgentRegisterAgentImplTest {

    /**
     * Registration accepts only this Linux central version; wrongVersionIsRefused shows any other
     * is rejected.
     */
    static final String VERSION = AgentUpgradeHandler.getInstance().getLinCentralVersion();

    /**
     * The domain ends in a dot, while the stored FULLNAME has none, e.g. "host101" with
     * "example.localhost." becomes "host101.example.localhost".
     */
    static JSONObject agent(String monAgentKey, String uniqueId, String hostname) {
        return new JSONObject().put("monAgentKey", monAgentKey).put("version", VERSION).put("hostname", hostname)
                .put("domainName", "example.localhost.").put("agentUniqueId", uniqueId).put("ipAddress", "127.0.0.1")
                .put("osType", "Linux").put("timestamp", System.currentTimeMillis());
    }

    /** Registers as the agent framework does; answers the handler with its monitorConfig. */
    static ITOMAgentRegisterAgentImpl register(JSONObject input) throws Exception {
        ITOMAgentRegisterAgentImpl handler = (ITOMAgentRegisterAgentImpl) new ITOMAgentRequestFactoryImpl().getRegisterAgentImpl();
        handler.setLogRequestId();
        handler.raInput = new RaInput(input);
        // A null answer means no agent matches, so a new one is added; otherwise the existing
        // agent is updated.
        if (handler.isMonitorAdded(handler.raInput, handler.monitorConfig) == null) {
            handler.addMonitor(handler.raInput, handler.monitorConfig);
            handler.postAdditionActions();
        } else {
            handler.doExistingMonitorActions();
        }
        handler.doPostProcessingActions(null, null);
        return handler;
    }

    @Test
    public void newLinuxAgentRegisters() throws Exception {
        ITOMAgentRegisterAgentImpl handler = register(agent("MEAGENT", "101", "host101"));

        // The unique id becomes both the agent key and the monitor id, and an unmapped agent gets
        // DEFAULT_POLL_INTERVAL.
        assertEquals("101", handler.monitorConfig.getAgentKey());
        assertEquals(Long.valueOf(101), handler.monitorConfig.getMonitorId());
        assertEquals(AgentDetailsUtil.DEFAULT_POLL_INTERVAL, handler.monitorConfig.getPollInterval());
        assertFalse(handler.monitorConfig.isReInstall());
        String session = handler.monitorConfig.getSessionKey();
        // The session is kept both in memory and in the SESSIONID column, while the zip password
        // in the cache is a separate value.
        assertEquals(session, AgentConstants.agentKeyVsSessionId.get("101"));
        assertEquals(session, AgentUtil.getAgentProperty("101", "SESSIONID"));
        assertEquals(handler.monitorConfig.getZKey(), ITOMCacheUtil.getInstance().get(AgentConstants.AGENTZIPPASSWORD, "101"));
        assertNotEquals(session, handler.monitorConfig.getZKey());
        assertEquals("host101.example.localhost", AgentUtil.getAgentProperty("101", "FULLNAME"));
        assertEquals("Linux", AgentUtil.getAgentProperty("101", "OS"));
        assertEquals(VERSION, AgentConstants.agentKeyVsVersion.get("101"));
    }

    @Test
    public void wrongVersionIsRefused() throws Exception {
        try {
            // A "1.0" agent fails with INVALID_AGENT_VERSION, and no AgentObject row is left for
            // it.
            register(agent("MEAGENT", "102", "host102").put("version", "1.0"));
            fail();
        } catch (S247Exception e) {
            assertEquals(S247ErrorCodes.INVALID_AGENT_VERSION, e.getErrorCode());
        }
        assertFalse(AgentUtil.isAgentDevice("102"));
    }

    @Test
    public void knownKeyIsAnExistingMonitor() throws Exception {
        String session = register(agent("MEAGENT", "103", "host103")).monitorConfig.getSessionKey();
        // The agent is put in the upgrade list so the check below can show that re-registering
        // takes it out.
        AgentUpgradeHandler.getInstance().getUpgradeAgentVector().add("103");

        // A returning agent keeps its key and session, while its IP address and serial number are
        // overwritten.
        ITOMAgentRegisterAgentImpl handler = register(agent("103", "103", "host103").put("ipAddress", "127.0.0.3").put("serialNo", "SN-103"));

        assertEquals("103", handler.monitorConfig.getAgentKey());
        assertEquals(session, handler.monitorConfig.getSessionKey());
        assertEquals("127.0.0.3", AgentUtil.getAgentProperty("103", "IPADDRESS"));
        assertEquals("SN-103", AgentUtil.getAgentProperty("103", "SERIALNO"));
        assertFalse(AgentUpgradeHandler.getInstance().getUpgradeAgentVector().contains("103"));
    }

    @Test
    public void cloneRegistersAnew() throws Exception {
        register(agent("MEAGENT", "104", "host104"));
        // not mapped to a device: another DNS name makes a clone
        ITOMAgentRegisterAgentImpl clone = register(agent("104", "104", "other104"));
        // An unmapped agent reporting another DNS name gets a new key, and the original row keeps
        // its name.
        assertNotEquals("104", clone.monitorConfig.getAgentKey());
        assertEquals("other104.example.localhost", AgentUtil.getAgentProperty(clone.monitorConfig.getAgentKey(), "FULLNAME"));
        assertEquals("host104.example.localhost", AgentUtil.getAgentProperty("104", "FULLNAME"));

        // mapped to a device: another serial number makes a clone, the same one does not
        register(agent("MEAGENT", "105", "host105"));
        // Maps agent 105 to a device whose serial is SN-A.
        sql("INSERT INTO ManagedObject (MOID, NAME, SERIALNO) VALUES (105, 'host105.example.localhost', 'SN-A')", "UPDATE AgentObject SET MOID=105 WHERE AGENTKEY=105");
        // For a mapped agent the serial number decides: SN-B makes a clone, while SN-A keeps key
        // 105 even under a new host name.
        assertNotEquals("105", register(agent("105", "105", "host105").put("serialNo", "SN-B")).monitorConfig.getAgentKey());
        assertEquals("105", register(agent("105", "105", "renamed105").put("serialNo", "SN-A")).monitorConfig.getAgentKey());
    }

    @Test
    public void reinstalledAgentIsFlagged() throws Exception {
        String oldSession = register(agent("MEAGENT", "106", "host106")).monitorConfig.getSessionKey();
        // The same unique id under "MEAGENT" again counts as a reinstall: the flag is set,
        // REINSTALL holds "true", and a new session is issued.
        ITOMAgentRegisterAgentImpl again = register(agent("MEAGENT", "106", "host106"));
        assertTrue(again.monitorConfig.isReInstall());
        assertEquals("true", AgentUtil.getAgentProperty("106", "REINSTALL"));
        assertNotEquals(oldSession, again.monitorConfig.getSessionKey());

        // a new unique id on a known DNS name replaces the old agent
        ITOMAgentRegisterAgentImpl moved = register(agent("MEAGENT", "107", "host106"));
        assertTrue(moved.monitorConfig.isReInstall());
        // The old agent's row and its in-memory session are both gone, as deleteAgentDetails
        // removes them.
        assertFalse(AgentUtil.isAgentDevice("106"));
        assertNull(AgentConstants.agentKeyVsSessionId.get("106"));
        assertTrue(AgentUtil.isAgentDevice("107"));
    }
}

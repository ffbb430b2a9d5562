package com.calvodex.opmanager.agent.utils;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.cache.ITOMCacheUtil;
import com.adventnet.me.opmanager.server.util.DeviceDetailsUtil;
import com.calvodex.opmanager.agent.AgentConstants;
import com.calvodex.opmanager.agent.logger.AgentLogger;

import java.sql.PreparedStatement;
import java.util.Properties;

/**
 * Looks up the stored details of agents and the devices they are mapped to.
 */
public class AgentDetailsUtil {

    /**
     * Data collection interval, in minutes, of an agent whose device is not mapped.
     */
    public static final int DEFAULT_POLL_INTERVAL = 5;

    /**
     * NAME of the device mapped to the agent; null when the agent is unknown or not mapped
     * (AgentConstants.AGENT_MO_NOTMAPPED and the other negative sentinels).
     */
    public static String getDeviceNameForAgentKey(String agentKey) {
        Object moid = AgentUtil.getAgentProperty(agentKey, "MOID");
        if (moid == null || ((Number) moid).longValue() < 0) {
            return null;
        }
        return (String) AgentUtil.queryValue("SELECT NAME FROM ManagedObject WHERE MOID=?", moid);
    }

    public static String getAgentKeyForDnsName(String dnsName) {
        Object agentKey = AgentUtil.queryValue("SELECT AGENTKEY FROM AgentObject WHERE " + AgentConstants.COLUMN_DNS + "=?", dnsName);
        return agentKey != null ? agentKey.toString() : null;
    }

    /**
     * Removes the agent's row and its cached session, version and zip password.
     */
    public static void deleteAgentDetails(String agentKey) {
        try (PreparedStatement stmt = ConnectionPool.getInstance().getPreparedStatement("DELETE FROM AgentObject WHERE AGENTKEY=?")) {
            stmt.setLong(1, Long.parseLong(agentKey));
            stmt.executeUpdate();
        } catch (Exception e) {
            AgentLogger.printErr(1, "[AgentDetailsUtil]:: Exception occured while deleting the agent : " + agentKey, e);
        }
        AgentConstants.agentKeyVsSessionId.remove(agentKey);
        AgentConstants.agentKeyVsVersion.remove(agentKey);
        ITOMCacheUtil.getInstance().remove(AgentConstants.AGENTZIPPASSWORD, agentKey);
    }

    /**
     * The poll period of the agent's device, or DEFAULT_POLL_INTERVAL when it has none.
     */
    public static int getDataCollPollIntervalForItomAgent(String agentKey) {
        try {
            String devMoName = getDeviceNameForAgentKey(agentKey);
            Properties moProps = devMoName != null ? DeviceDetailsUtil.getMOProperties(devMoName) : null;
            if (moProps != null) {
                return Integer.parseInt(moProps.getProperty("pollPeriod"));
            }
        } catch (Exception e) {
            AgentLogger.printErr(1, "[AgentDetailsUtil]:: Exception occured while fetching the poll interval of agent : " + agentKey, e);
        }
        return DEFAULT_POLL_INTERVAL;
    }
}

/*
 * Keeps one TimerTask per type string in a static map: getInstance creates or reuses it, and
 * cancel drops it so the next getInstance returns a fresh task, since a cancelled TimerTask cannot
 * be scheduled again. A run does work only for the PING type. It first reads every agent key and
 * non-empty address from AgentObject, then tests each address and records DEVICE_UP or DEVICE_DOWN
 * through AgentStatusHandler. If the read fails partway, the rows already read are still pinged.
 */
package com.calvodex.opmanager.agent.utils;

import com.adventnet.management.transaction.ConnectionPool;
import com.calvodex.opmanager.agent.AgentConstants;
import com.calvodex.opmanager.agent.AgentStatusHandler;
import com.calvodex.opmanager.agent.logger.AgentLogger;

import java.net.InetAddress;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Scheduled check of the agents; the "ping" notifier records whether each stored agent's address
 * answers.
 */
public class AgentSocketNotifier extends TimerTask {

    /**
     * computeIfAbsent creates the notifier for a type atomically, so concurrent callers with the
     * same type share a single instance.
     */
    private static final ConcurrentHashMap<String, AgentSocketNotifier> typeVsNotifier = new ConcurrentHashMap<>();

    /**
     * Minutes between two runs.
     */
    public int pingInterval = 5;

    private final String type;

    private AgentSocketNotifier(String type) {
        this.type = type;
    }

    public static AgentSocketNotifier getInstance(String type) {
        return typeVsNotifier.computeIfAbsent(type, AgentSocketNotifier::new);
    }

    /**
     * Also forgets this notifier, so getInstance then hands out a new one that can be scheduled.
     */
    @Override
    public boolean cancel() {
        // The two-argument remove takes the entry out only while it still maps to this instance,
        // so cancelling an old notifier cannot evict a newer one registered under the same type.
        typeVsNotifier.remove(type, this);
        return super.cancel();
    }

    public void run() {
        if (!AgentConstants.PING.equals(type)) {
            return;
        }
        // Addresses are gathered first, so the statement and result set are closed before the slow
        // pings start.
        Map<String, String> agentVsAddress = new HashMap<>();
        try (PreparedStatement stmt = ConnectionPool.getInstance().getPreparedStatement("SELECT AGENTKEY, IPADDRESS FROM AgentObject WHERE IPADDRESS IS NOT NULL AND IPADDRESS <> ''");
                ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                agentVsAddress.put(rs.getString(1), rs.getString(2));
            }
        } catch (Exception e) {
            AgentLogger.printErr(1, "[AgentSocketNotifier]:: Exception occured while fetching the agent addresses", e);
        }
        agentVsAddress.forEach((agentKey, address) -> {
            try {
                // Each address gets up to 3000 ms and they are tried one after another, so a run
                // can last about three seconds per unreachable agent; a name that cannot be
                // resolved throws, and that agent's status is left unchanged.
                boolean isReachable = InetAddress.getByName(address).isReachable(3000);
                AgentStatusHandler.updateAgentStatus(agentKey, isReachable ? AgentConstants.DEVICE_UP : AgentConstants.DEVICE_DOWN);
            } catch (Exception e) {
                AgentLogger.printErr(3, "[AgentSocketNotifier]:: Unable to ping agent : " + agentKey + " address : " + address, e);
            }
        });
    }
}

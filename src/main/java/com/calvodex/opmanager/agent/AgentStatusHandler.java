/*
 * Writes an agent's status string onto its AgentObject row with one parameterized UPDATE.
 */
package com.calvodex.opmanager.agent;

import com.adventnet.management.transaction.ConnectionPool;
import com.calvodex.opmanager.agent.logger.AgentLogger;

import java.sql.PreparedStatement;

/**
 * Keeps the status of each agent (AgentConstants.DEVICE_UP, DEVICE_DOWN, AGENT_DOWN, ...) in
 * AgentObject.
 */
public class AgentStatusHandler {

	public static void updateAgentStatus(String agentKey, String status) {
		try (PreparedStatement stmt = ConnectionPool.getInstance().getPreparedStatement("UPDATE AgentObject SET STATUS=? WHERE AGENTKEY=?")) {
			stmt.setString(1, status);
			// A non-numeric key makes Long.parseLong throw, which the catch only logs, and an
			// unknown key updates no row. Neither case reports anything to the caller.
			stmt.setLong(2, Long.parseLong(agentKey));
			stmt.executeUpdate();
			AgentLogger.printLog(4, "[AgentStatusHandler]:: Agent : " + agentKey + " status : " + status);
		} catch (Exception e) {
			AgentLogger.printErr(1, "[AgentStatusHandler]:: Exception occured while updating the status of agent : " + agentKey, e);
		}
	}
}

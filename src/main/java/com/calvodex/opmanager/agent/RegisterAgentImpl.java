/*
 * Registers agents in the AgentObject table. doRegister and addAgentDevice insert a row keyed by
 * the numeric agent key, and updateAgentProps then writes every agent property that propVsColumn
 * maps to a column. Session ids and zip passwords live both on the row and in memory
 * (AgentConstants.agentKeyVsSessionId and the ITOMCacheUtil zip password cache). doRegister fills
 * both stores, and loadAgentCaches refills the caches from the table. checkAgentUpgrade compares
 * the agent's version with the server's Windows version.
 */
package com.calvodex.opmanager.agent;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.cache.ITOMCacheUtil;
import com.calvodex.opmanager.agent.logger.AgentLogger;
import com.calvodex.opmanager.agent.utils.AgentUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Registers agents and keeps their details in AgentObject.
 */
public class RegisterAgentImpl {

	private static RegisterAgentImpl impl = null;

	/**
	 * Agent properties that are kept on the agent's AgentObject row, with their column.
	 */
	private static final Map<String, String> propVsColumn = new LinkedHashMap<>();

	static {
		// Insertion order is the order of the SET clauses and bound values in updateAgentProps.
		// Only properties listed here ever reach the row.
		propVsColumn.put("monagentDNS", AgentConstants.COLUMN_DNS);
		propVsColumn.put("osName", AgentConstants.COLUMN_OS);
		propVsColumn.put("agentVersion", "AGENT_VERSION");
		propVsColumn.put("IpAddress", "IPADDRESS");
		propVsColumn.put("timeDiff", AgentConstants.COLUMN_TIMEDIFF);
		propVsColumn.put("serialNo", "SERIALNO");
		propVsColumn.put("MACAddress", "MACADDRESS");
		propVsColumn.put("ramSize", "RAMSIZE");
		propVsColumn.put("diskSize", "DISKSIZE");
		propVsColumn.put("ipAddressList", "IPADDRESSLIST");
		propVsColumn.put("agentSessionID", "SESSIONID");
		propVsColumn.put("zipPassword", "ZIPPASSWORD");
		propVsColumn.put("reinstall", "REINSTALL");
		propVsColumn.put("agentDiscoverType", "DISCOVERTYPE");
		propVsColumn.put("reDiscoverId", "REDISCOVERID");
	}

	public static synchronized RegisterAgentImpl getInstance() {
		if (impl == null) {
			impl = new RegisterAgentImpl();
		}
		return impl;
	}

	private RegisterAgentImpl() {
	}

	/**
	 * Compares the agent's version with the server's Windows agent version, dots removed.
	 */
	public int checkAgentUpgrade(Properties agentProps) {
		// Dots are stripped before comparing, so "12.5.3" becomes 1253. Against a central "12.6.0"
		// (1260) the agent is lower and gets AGENTUPGRADE_REQUIRED. A missing agentVersion parses
		// "" and throws NumberFormatException to the caller.
		long agentVersion = Long.parseLong(agentProps.getProperty("agentVersion", "").replace(".", ""));
		long centralVersion = Long.parseLong(AgentUpgradeHandler.getInstance().getWinCentralVersion().replace(".", ""));
		if (agentVersion < centralVersion) {
			return AgentConstants.AGENTUPGRADE_REQUIRED;
		}
		// Equal numbers mean no upgrade is needed, and an agent higher than the server gets
		// AGENTUPGRADE_RESTRICTED.
		return agentVersion == centralVersion ? AgentConstants.AGENTUPGRADE_NOTREQUIRED : AgentConstants.AGENTUPGRADE_RESTRICTED;
	}

	/**
	 * Stores the agent under its agentUniqueID. A new agent gets a session id and a zip password;
	 * a stored one keeps its own. The returned agentKey is empty when the agent could not be stored.
	 */
	public Properties doRegister(Properties agentProps) {
		Properties agentDetails = new Properties();
		String agentKey = agentProps.getProperty("agentUniqueID", "");
		// A stored agent keeps its session id and zip password, and a new one gets freshly
		// generated values. The default argument is evaluated in either case, so
		// generateAgentAuthkey runs even when its result is discarded.
		Properties stored = getPropsForReupgrade(agentKey);
		agentProps.setProperty("agentSessionID", stored.getProperty("sessionID", AgentUtil.generateAgentAuthkey()));
		agentProps.setProperty("zipPassword", stored.getProperty("zipPassword", AgentUtil.generateAgentAuthkey()));
		// An existing device skips the insert, and a new one is inserted first. Either way the row
		// update must hit exactly one row before the caches are filled.
		if ((AgentUtil.isAgentDevice(agentKey) || insertAgent(agentKey)) && updateAgentProps(agentKey, agentProps)) {
			AgentConstants.agentKeyVsSessionId.put(agentKey, agentProps.getProperty("agentSessionID"));
			ITOMCacheUtil.getInstance().put(AgentConstants.AGENTZIPPASSWORD, agentKey, agentProps.getProperty("zipPassword"));
			agentDetails.setProperty("sessionID", agentProps.getProperty("agentSessionID"));
			agentDetails.setProperty("zipPassword", agentProps.getProperty("zipPassword"));
		} else {
			// An empty agentKey in the result tells the caller the agent was not stored. No
			// session id or zip password is returned in that case.
			agentKey = "";
		}
		agentDetails.setProperty("agentKey", agentKey);
		if (agentProps.getProperty("isVirtualHost") != null) {
			agentDetails.setProperty("isVirtualHost", agentProps.getProperty("isVirtualHost"));
		}
		AgentLogger.printLog(3, "[RegisterAgentImpl]:: doRegister - Agent : " + agentKey + " DNS : " + agentProps.getProperty("monagentDNS"));
		return agentDetails;
	}

	/**
	 * Stores a new ITOM agent under its agentUniqueID. An agent sent with NewAgentID=YES (a clone)
	 * gets a key of its own, which replaces agentUniqueID in agentProps.
	 */
	public boolean addAgentDevice(Properties agentProps) {
		// A clone gets the next key after the highest stored one. For example, a maximum of
		// 1700000000001 gives 1700000000002, and an empty table gives 1.
		if ("YES".equals(agentProps.getProperty("NewAgentID"))) {
			try (PreparedStatement stmt = ConnectionPool.getInstance().getPreparedStatement("SELECT COALESCE(MAX(AGENTKEY), 0) + 1 FROM AgentObject"); ResultSet rs = stmt.executeQuery()) {
				rs.next();
				agentProps.setProperty("agentUniqueID", String.valueOf(rs.getLong(1)));
			} catch (Exception e) {
				AgentLogger.printErr(1, "[RegisterAgentImpl]:: Exception occured while making a new agent key", e);
				return false;
			}
		}
		String agentKey = agentProps.getProperty("agentUniqueID");
		return insertAgent(agentKey) && updateAgentProps(agentKey, agentProps);
	}

	/**
	 * Returns false when the key is not numeric or the insert fails, for example because the key
	 * already exists. Both cases are logged.
	 */
	private boolean insertAgent(String agentKey) {
		try (PreparedStatement stmt = ConnectionPool.getInstance().getPreparedStatement("INSERT INTO AgentObject (AGENTKEY) VALUES (?)")) {
			stmt.setLong(1, Long.parseLong(agentKey));
			return stmt.executeUpdate() == 1;
		} catch (Exception e) {
			AgentLogger.printErr(1, "[RegisterAgentImpl]:: Exception occured while adding the agent : " + agentKey, e);
			return false;
		}
	}

	/**
	 * Writes the properties that have an AgentObject column onto the agent's row.
	 */
	public boolean updateAgentProps(String agentKey, Properties props) {
		List<String> values = new ArrayList<>();
		// The no-op AGENTKEY=AGENTKEY lets each mapped column be appended as ", COL=?", and it
		// keeps the statement valid when no property is present.
		StringBuilder sql = new StringBuilder("UPDATE AgentObject SET AGENTKEY=AGENTKEY");
		propVsColumn.forEach((prop, column) -> {
			if (props.getProperty(prop) != null) {
				sql.append(", ").append(column).append("=?");
				values.add(props.getProperty(prop));
			}
		});
		try (PreparedStatement stmt = ConnectionPool.getInstance().getPreparedStatement(sql.append(" WHERE AGENTKEY=?").toString())) {
			for (int i = 0; i < values.size(); i++) {
				stmt.setString(i + 1, values.get(i));
			}
			// The key is bound after all the values. With two mapped properties, placeholders 1
			// and 2 take the values and 3 takes the key.
			stmt.setLong(values.size() + 1, Long.parseLong(agentKey));
			// The result is true only when the agent's row exists and was updated.
			return stmt.executeUpdate() == 1;
		} catch (Exception e) {
			AgentLogger.printErr(1, "[RegisterAgentImpl]:: Exception occured while updating the agent : " + agentKey, e);
			return false;
		}
	}

	/**
	 * Fills the session and zip password caches from the stored agents, as registration leaves them.
	 */
	public void loadAgentCaches() {
		// Rows with a null session or password add nothing to the matching cache, so each cache
		// holds only the values the table has.
		try (PreparedStatement stmt = ConnectionPool.getInstance().getPreparedStatement("SELECT AGENTKEY, SESSIONID, ZIPPASSWORD FROM AgentObject"); ResultSet rs = stmt.executeQuery()) {
			while (rs.next()) {
				if (rs.getString(2) != null) {
					AgentConstants.agentKeyVsSessionId.put(rs.getString(1), rs.getString(2));
				}
				if (rs.getString(3) != null) {
					ITOMCacheUtil.getInstance().put(AgentConstants.AGENTZIPPASSWORD, rs.getString(1), rs.getString(3));
				}
			}
		} catch (Exception e) {
			AgentLogger.printErr(1, "[RegisterAgentImpl]:: Exception occured while loading the stored agents' sessions", e);
		}
	}

	public void addAgentVersionInCache(String agentKey, String version) {
		AgentConstants.agentKeyVsVersion.put(agentKey, version);
	}

	/**
	 * @return the stored sessionID and zipPassword of the agent, those it has
	 */
	public Properties getPropsForReupgrade(String agentId) {
		Properties props = new Properties();
		// Either value may be missing. The result then lacks that key, and doRegister falls back
		// to a freshly generated value.
		Object sessionId = AgentUtil.getAgentProperty(agentId, "SESSIONID");
		Object zipPassword = AgentUtil.getAgentProperty(agentId, "ZIPPASSWORD");
		if (sessionId != null) {
			props.setProperty("sessionID", sessionId.toString());
		}
		if (zipPassword != null) {
			props.setProperty("zipPassword", zipPassword.toString());
		}
		return props;
	}
}

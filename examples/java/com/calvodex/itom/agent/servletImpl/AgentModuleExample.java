/*
 * Drives one sample Linux agent on loopback through each handler that ITOMAgentRequestFactoryImpl
 * hands out, in the order an agent meets them: registration, validation, upload, status,
 * configuration, answers, inventory and the helper utilities. AGENT_KEY ties all the steps
 * together. The static maps of AgentRequestHandler connect the queued requests to the handlers
 * that answer them: queue fills agentVsRequests, and the answers are read back from
 * requestIdVsResponse. Registration must run first, because its session key feeds the validation
 * step. The SQL block seeds the device, process and interface rows that the later steps read.
 */
package com.calvodex.itom.agent.servletImpl;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.nms.util.FileConstants;
import com.calvodex.itom.agent.constants.ITOMAgentMetricConstants;
import com.calvodex.itom.agent.factory.ITOMAgentRequestFactoryImpl;
import com.calvodex.itom.agent.util.ITOMAgentUtil;
import com.calvodex.opmanager.agent.AgentAvailabilityHandler;
import com.calvodex.opmanager.agent.AgentConstants;
import com.calvodex.opmanager.agent.AgentRequestHandler;
import com.calvodex.opmanager.agent.AgentUpgradeHandler;
import com.calvodex.opmanager.agent.logger.AgentLogger;
import com.calvodex.opmanager.agent.utils.AgentInterfaceUtil;
import com.calvodex.opmanager.agent.utils.AgentSocketNotifier;
import com.calvodex.opmanager.agent.utils.AgentUtil;
import com.site24x7.plus.client.api.handler.ChildDiscoveryServletHandler;
import com.site24x7.plus.client.api.handler.FileCollectorHandler;
import com.site24x7.plus.client.api.handler.InventoryReceiverHandler;
import com.site24x7.plus.client.api.handler.ServerAgentRequestHandler;
import com.site24x7.plus.client.util.dto.AgentRequestObject;
import com.site24x7.plus.client.util.dto.InventoryInput;
import com.site24x7.plus.client.util.dto.RaInput;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Plays the agent framework and the server for one sample Linux agent on loopback: takes each
 * handler from ITOMAgentRequestFactoryImpl, calls it as the framework would, then makes the
 * server's own calls. Prints what each returns.
 */
public class AgentModuleExample {

	/**
	 * Must stay a string of decimal digits: the server code parses agent keys with Long.parseLong,
	 * and the AgentObject UPDATE below appends it to the SQL unquoted.
	 */
	static final String AGENT_KEY = "1700000000001";

	static void show(String what, Object result) {
		System.out.println("== " + what + " -> " + result);
	}

	/**
	 * Gives a handler the request object and request count it would get for a real request. T is
	 * inferred from the assignment target, so a factory result of another type throws
	 * ClassCastException at the caller's assignment. Most steps pass null for bno and params.
	 */
	static <T extends ServerAgentRequestHandler> T handler(Object handler, String bno, Map<String, String> params) {
		T h = (T) handler;
		// Every request in this example carries AGENT_KEY, so each handler works on the agent
		// registered in step 1.
		h.agentReqObject = new AgentRequestObject(AGENT_KEY, bno, params);
		h.setLogRequestId();
		return h;
	}

	/**
	 * Queues a request for the agent the way the server would when it asks the agent something.
	 * The list is created as a CopyOnWriteArrayList, so the removeIf calls in AgentRequestHandler
	 * can change it while other code iterates it.
	 */
	static void queue(String reqId, String reqType) {
		Properties request = new Properties();
		request.setProperty(AgentConstants.REQUEST_ID, reqId);
		request.setProperty(AgentConstants.REQUEST_TYPE, reqType);
		AgentRequestHandler.agentVsRequests.computeIfAbsent(AGENT_KEY, key -> new CopyOnWriteArrayList<>()).add(request);
	}

	public static void main(String[] args) throws Exception {
		ITOMAgentRequestFactoryImpl factory = new ITOMAgentRequestFactoryImpl();
		// The agent registers with the Linux version the server itself reports.
		String linVersion = AgentUpgradeHandler.getInstance().getLinCentralVersion();

		// 1. registration of a new Linux agent
		ITOMAgentRegisterAgentImpl register = (ITOMAgentRegisterAgentImpl) factory.getRegisterAgentImpl();
		register.setLogRequestId();
		// agentUniqueId carries AGENT_KEY, the key that every later step uses for this agent.
		register.raInput = new RaInput(new JSONObject().put("monAgentKey", "MEAGENT").put("version", linVersion).put("hostname", "agent-host")
				.put("domainName", "example.local").put("agentUniqueId", AGENT_KEY).put("ipAddress", "127.0.0.1").put("osType", "Linux")
				.put("serialNo", "SN-1").put("timestamp", System.currentTimeMillis()));
		// A null id means no monitor exists for this input, so the new-agent path adds one.
		// Otherwise the existing-monitor actions run, which lets the example be rerun.
		Long monitorId = register.isMonitorAdded(register.raInput, register.monitorConfig);
		if (monitorId == null) {
			register.addMonitor(register.raInput, register.monitorConfig);
			register.postAdditionActions();
		} else {
			register.doExistingMonitorActions();
		}
		register.doPostProcessingActions(null, null);
		// The session key created here is the one step 2 expects to pass validation.
		String session = register.monitorConfig.getSessionKey();
		show("register: key, session, zip key, poll interval, reinstall", register.monitorConfig.getAgentKey() + ", " + session + ", "
				+ register.monitorConfig.getZKey() + ", " + register.monitorConfig.getPollInterval() + ", " + register.monitorConfig.isReInstall());

		// the server's own data: the device the agent is mapped to, a process monitor, an interface
		try (Statement stmt = ConnectionPool.getInstance().getConnection().createStatement()) {
			// MERGE ... KEY turns these inserts into upserts, so rerunning the example does not
			// fail on duplicate keys.
			stmt.execute("MERGE INTO ManagedObject (MOID, NAME, DISPLAYNAME, CATEGORY, POLLPERIOD) KEY (MOID) VALUES (1001, 'agent-host.example.local', 'agent-host', 'Server', 10)");
			stmt.execute("MERGE INTO PROCESSMONITORS KEY (ID) VALUES (1, 1001, 'sshd', '-D', '/usr/sbin/sshd')");
			stmt.execute("MERGE INTO SNMPINTERFACE KEY (NAME) VALUES ('agent-host.example.local_IF-2', 2)");
			stmt.execute("MERGE INTO ManagedObject (MOID, NAME) KEY (MOID) VALUES (1002, 'agent-host.example.local_IF-2')");
			// POLLEDDATA has no merge key here, so its row for this agent is deleted and inserted
			// again to keep it single.
			stmt.execute("DELETE FROM POLLEDDATA WHERE AGENT='agent-host.example.local'");
			stmt.execute("INSERT INTO POLLEDDATA (NAME, PARENTOBJ, AGENT, PERIOD) VALUES ('IntfStats', 'agent-host.example.local_IF-2', 'agent-host.example.local', 5)");
			// Maps the agent's AgentObject row to device 1001, the managed object seeded above.
			stmt.execute("UPDATE AgentObject SET MOID=1001 WHERE AGENTKEY=" + AGENT_KEY);
		}

		// 2. validation
		ITOMAgentRequestValidatorImpl validator = (ITOMAgentRequestValidatorImpl) factory.getValidatorImpl();
		validator.setLogRequestId();
		// For a key other than the AGENTKEY_DEF_ITOM placeholder, the validator checks the session
		// against the one stored for the key. Here it should return VALIDATION_SUCCESS, and with
		// "wrong" it returns AGENT_INVALID.
		show("validate good session", validator.validateRequest(new AgentRequestObject(AGENT_KEY, null, Map.of(AgentConstants.SESSION_KEY, session))));
		show("validate wrong session", validator.validateRequest(new AgentRequestObject(AGENT_KEY, null, Map.of(AgentConstants.SESSION_KEY, "wrong"))));

		// 3. data file upload
		FileCollectorHandler collector = handler(factory.getFileCollectorImpl(), null, null);
		// The request is the proxy built by upload, so the handler reads the FILENAME parameter
		// and the in-memory body.
		collector.loadZipData(upload("dc_millis_1.zip", "sample data".getBytes()));
		show("file collector stored", new File(com.adventnet.nms.util.PureUtils.rootDir, "agent/data/" + AGENT_KEY + "/dc_millis_1.zip").isFile());

		// 4. status update, with requests the server queued for the agent and upgrader files it ships
		queue("1", AgentConstants.ACTIVE_PROCESS);
		queue("2", AgentConstants.ACTIVE_PROCESS);
		queue("3", AgentConstants.DISCOVER_PROCESS);
		queue("4", AgentConstants.UPDATE_CONFIG);
		// Writes each upgrader file with its own name as content, only when it is missing. The
		// files then exist for checksum lookups and keep the same checksum across runs. mkdirs is
		// needed for the arm subfolder.
		for (String file : Arrays.asList("OpManager_Linux_32bit_Upgrade.tar.gz", "OpManager_Linux_64bit_Upgrade.tar.gz", "OpManager_Hybrid_Upgrade.tar.gz", "arm/OpManager_Linux_64bit_Upgrade.tar.gz")) {
			File upgrader = new File(AgentConstants.AGENT_UNIX_UPGRADER_PATH, file);
			upgrader.getParentFile().mkdirs();
			if (!upgrader.exists()) {
				Files.write(upgrader.toPath(), file.getBytes());
			}
		}
		// The status update runs with bno "128099" and an empty parameter map instead of null.
		ITOMAgentStatusUpdateImpl status = handler(factory.getStatusUpdateImpl(), "128099", Map.of());
		show("status: consolidated requests", status.getConsolidatedWMSRequests());
		status.updateAgentServiceDown(0, null);
		// Reads back the STATUS that updateAgentServiceDown(0, null) left for the agent.
		show("status: agent service down", AgentUtil.getAgentProperty(AGENT_KEY, "STATUS"));
		com.site24x7.plus.util.dto.AgentUpgradeObject upgrade = status.getAgentUpgradeReq(AGENT_KEY);
		// A null upgrade object means no upgrade was offered to this agent.
		show("status: upgrade", upgrade == null ? null : upgrade.getUpgradePath() + " " + upgrade.getChecksums());

		// 5. configuration
		ITOMAgentConfigurationServletImpl configuration = handler(factory.getConfigurationServletImpl(), null, null);
		show("configuration", configuration.getConfigurationInfo());
		configuration.doPostProcessingActions(null, null);
		// Lists the agent's requests that are still pending after configuration post-processing,
		// as a JSON array.
		show("configuration: pending after post-processing", AgentRequestHandler.getInstance().fetchRequestListForITOMAgent(AGENT_KEY));

		// 6. active process list
		ChildDiscoveryServletHandler childDiscovery = handler(factory.getChildDiscoveryServletImpl(), null, null);
		// The process sshd matches the PROCESSMONITORS row seeded above. The answers are looked up
		// below under request ids 1 and 2.
		childDiscovery.addProcessAndServices("{\"Process Details\":[{\"pn\":\"sshd\",\"pid\":1}]}");
		show("active processes for requests 1 and 2", AgentRequestHandler.requestIdVsResponse.get("1") + " " + AgentRequestHandler.requestIdVsResponse.get("2"));

		// 7. inventory
		InventoryReceiverHandler inventory = handler(factory.getInventoryReceiverImpl(), null, null);
		// Sizes are given in megabytes: 8192 MB of RAM and 250000 MB of disk.
		inventory.inventoryInput = new InventoryInput(new JSONObject().put("hostName", "agent-host").put("domainName", "example.local").put("ramsizeMb", 8192)
				.put("diskTotalSizeMB", 250000).put("primaryIp", "127.0.0.1").put("ipaddress", "127.0.0.1").put("serialNo", "SN-1")
				.put("collectionTime", System.currentTimeMillis()));
		inventory.processInventoryData();
		// Prints the RAMSIZE and DISKSIZE that processing left on the agent's properties.
		show("inventory: RAM, disk GB", AgentUtil.getAgentProperty(AGENT_KEY, "RAMSIZE") + ", " + AgentUtil.getAgentProperty(AGENT_KEY, "DISKSIZE"));

		// 8. monitoring status check
		ITOMAgentMonitoringStatusCheckImpl statusCheck = handler(factory.getStatusActionCheckImpl(), null, null);
		show("monitoring enabled", statusCheck.isMonitoringEnabled());

		// 9. monitor configuration
		ITOMAgentMonConfigurationServletImpl monConfiguration = handler(factory.getAgentConfigurationServletImpl(), null, null);
		show("monitor configuration: primary, NAT, failover", monConfiguration.getPrimaryHost() + ", " + monConfiguration.getNatServerHost() + ", "
				+ Arrays.toString(monConfiguration.getFailoverHosts()));

		// 10. an answer to a pending request
		ITOMAgentWMSResponseServletImpl wmsResponse = handler(factory.getWMSResponseServletImpl(), null, null);
		// Stores the JSON under request id 3 in requestIdVsResponse and removes pending request 3
		// of type DISCOVER_PROCESS.
		wmsResponse.processWMSResponse("3", AgentConstants.DISCOVER_PROCESS, "{\"processes\":[\"sshd\"]}");
		show("answer to request 3", AgentRequestHandler.requestIdVsResponse.get("3"));

		// 11. the ITOM agent log
		show("ITOM agent log", FileConstants.LOGS_DIR + "opm" + File.separator + "MEInfra_Agent_Wrapper_0.txt");

		// 14. Unix agent deployment commands
		show("deploy agent info", ITOMAgentUtil.getInstance().getDeployAgentInfoUnix());

		// 15. ITOM data helpers
		show("isITOMAgentDCFile", ITOMAgentUtil.getInstance().isITOMAgentDCFile("dc_millis_1.zip"));
		show("setGraphPreDefinedInstanceList", ITOMAgentUtil.setGraphPreDefinedInstanceList("CLI-LoadAverage"));
		ITOMAgentUtil.getInstance().scheduleForPartitionAddition("Telnet-DiskUtilization", "agent-host.example.local");
		// The partition map is printed before and after removal, so the effect of each call shows
		// on its own.
		show("partitions scheduled", ITOMAgentMetricConstants.linAgentVsDiskPartitions);
		ITOMAgentUtil.getInstance().removeAddPartitionForDevice("agent-host.example.local");
		show("partitions after removal", ITOMAgentMetricConstants.linAgentVsDiskPartitions);
		show("CLI-CPUIdle metric", ITOMAgentMetricConstants.OPMOID_VS_ITOMOID_MAP.get("CLI-CPUIdle"));

		// 16. upgrade batching
		AgentUpgradeHandler upgradeHandler = AgentUpgradeHandler.getInstance();
		show("agents pending upgrade", upgradeHandler.getUpgradeAgentVector());
		// The example uses agent key "42" for the forced-upgrade check and removes its entry again
		// right after.
		show("force upgrade of 42", upgradeHandler.checkForUpgrade("42", true, true));
		upgradeHandler.removeUpgradeEntry("42");
		// Shuts the upgrade handler down once the example is done with it.
		upgradeHandler.shutDown();

		// 17. availability
		AgentAvailabilityHandler.agentVsTimeMap.put(AGENT_KEY, "1700000000000");
		AgentAvailabilityHandler.getInstance().updateLastUpdatedTime();
		show("last updated time", AgentUtil.getAgentProperty(AGENT_KEY, "LASTUPDATEDTIME"));
		// run() is called directly, so the ping runs on this thread before the status is read
		// back.
		AgentSocketNotifier.getInstance("ping").run();
		show("status after ping", AgentUtil.getAgentProperty(AGENT_KEY, "STATUS"));
		// Shuts the availability handler down once the example is done with it.
		AgentAvailabilityHandler.getInstance().shutdown();

		// 18. interface monitoring
		show("interface details", AgentInterfaceUtil.getIntfDetailsForAgentDevice("agent-host.example.local"));
		show("status-poll interfaces", AgentInterfaceUtil.getIntfSpollDetails("agent-host.example.local"));
		// Of the two names, only agent-host.example.local is an agent-monitored device.
		show("devices not agent-monitored", AgentInterfaceUtil.getInstance().filterAgentDevicesForBulkIntfDisc(Arrays.asList("agent-host.example.local", "printer")));
		show("interface discovery enabled", AgentInterfaceUtil.isInterfaceDiscoveryEnabled());

		// 19. agent logging
		AgentLogger.printLog(3, "AgentModuleExample done");
	}

	/**
	 * Builds a minimal HttpServletRequest as a dynamic proxy. Every method not listed returns
	 * null, so any method with a primitive return type, such as getContentLength, throws
	 * NullPointerException when the null is unboxed.
	 */
	static HttpServletRequest upload(String fileName, byte[] data) {
		ByteArrayInputStream body = new ByteArrayInputStream(data);
		ServletInputStream in = new ServletInputStream() {
			// Returns -1 once the bytes are used up, as ByteArrayInputStream does, which ends the
			// caller's copy.
			public int read() { return body.read(); }
			public boolean isFinished() { return body.available() == 0; }
			public boolean isReady() { return true; }
			// No listener is kept, so only blocking reads through read() are supported.
			public void setReadListener(ReadListener listener) { }
		};
		return (HttpServletRequest) Proxy.newProxyInstance(AgentModuleExample.class.getClassLoader(), new Class[] { HttpServletRequest.class },
				(proxy, method, methodArgs) -> switch (method.getName()) {
					// Only the FILENAME parameter has a value. Every other name returns null.
					case "getParameter" -> "FILENAME".equals(methodArgs[0]) ? fileName : null;
					case "getInputStream" -> in;
					case "getRemoteAddr" -> "127.0.0.1";
					default -> null;
				});
	}
}

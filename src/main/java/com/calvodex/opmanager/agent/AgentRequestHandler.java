package com.calvodex.opmanager.agent;

import com.adventnet.nms.util.PureUtils;
import com.calvodex.opmanager.agent.logger.AgentLogger;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps what the server asks its agents and what they answer: the pending requests of each agent,
 * the answers by request id, the server settings handed to agents, and the request counters.
 */
public class AgentRequestHandler {

	private static AgentRequestHandler handler = null;

	public static long itomAgentReqCount = 0;

	public static long agentReqCount = 0;

	/**
	 * How agents reach this server, read once from conf/AgentSettings.properties under the server
	 * home when the class loads.
	 */
	public static ConcurrentHashMap agentSettingsCache = new ConcurrentHashMap();

	/**
	 * Agent key to its pending requests, oldest first. Each request holds at least
	 * AgentConstants.REQUEST_ID and REQUEST_TYPE; whoever asks an agent for something adds it here.
	 */
	public static ConcurrentHashMap<String, List<Properties>> agentVsRequests = new ConcurrentHashMap<>();

	/**
	 * Request id to the agent's answer, where the asker reads it.
	 */
	public static ConcurrentHashMap<String, Object> requestIdVsResponse = new ConcurrentHashMap<>();

	static {
		try (FileInputStream fis = new FileInputStream(PureUtils.rootDir + File.separator + "conf" + File.separator + "AgentSettings.properties")) {
			Properties settings = new Properties();
			settings.load(fis);
			agentSettingsCache.putAll(settings);
		} catch (Exception e) {
			AgentLogger.printErr(1, "[AgentRequestHandler]:: Exception occured while loading the agent settings", e);
		}
	}

	public static synchronized AgentRequestHandler getInstance() {
		if (handler == null) {
			handler = new AgentRequestHandler();
		}
		return handler;
	}

	private AgentRequestHandler() {
	}

	public static synchronized void incrementReqCount() {
		agentReqCount++;
	}

	private List<Properties> getRequests(String agentKey) {
		return agentVsRequests.getOrDefault(agentKey, Collections.emptyList());
	}

	/**
	 * @return request type to the ids of the agent's pending requests of that type, oldest first;
	 *         only types with a pending request are present
	 */
	public Map getRequestIdforAgentReqTypes(String[] reqTypes, String agentKey) {
		Map reqMap = new HashMap();
		List types = Arrays.asList(reqTypes);
		for (Properties request : getRequests(agentKey)) {
			String reqType = request.getProperty(AgentConstants.REQUEST_TYPE);
			if (types.contains(reqType)) {
				((List) reqMap.computeIfAbsent(reqType, type -> new ArrayList())).add(request.getProperty(AgentConstants.REQUEST_ID));
			}
		}
		return reqMap;
	}

	/**
	 * Keeps data as the answer to the request id and, with delete, removes the request from the
	 * pending ones.
	 */
	public void setAndDeleteAgentRequest(String reqId, String reqType, Object data, boolean delete) {
		requestIdVsResponse.put(reqId, data);
		if (delete) {
			for (List<Properties> requests : agentVsRequests.values()) {
				requests.removeIf(request -> reqId.equals(request.getProperty(AgentConstants.REQUEST_ID)) && reqType.equals(request.getProperty(AgentConstants.REQUEST_TYPE)));
			}
		}
		AgentLogger.printLog(4, "[AgentRequestHandler]:: Response set for Request ID : " + reqId + " Type : " + reqType + " deleted : " + delete);
	}

	/**
	 * Removes the agent's pending requests of these types; null reqTypes removes none.
	 */
	public void deleteAgentRequestsForReqType(String[] reqTypes, String agentKey) {
		List types = reqTypes == null ? List.of() : Arrays.asList(reqTypes);
		getRequests(agentKey).removeIf(request -> types.contains(request.getProperty(AgentConstants.REQUEST_TYPE)));
	}

	/**
	 * @return the agent's pending requests as a JSON array string
	 */
	public String fetchRequestListForITOMAgent(String agentKey) {
		JSONArray requestList = new JSONArray();
		for (Properties request : getRequests(agentKey)) {
			requestList.put(new JSONObject(request));
		}
		return requestList.toString();
	}
}

/*
 * Takes the active process list that an agent sends and passes it to the requests waiting for it.
 * addProcessAndServices parses the JSON and keeps the "Process Details" array, or records a
 * localized error message if the key is missing or parsing fails. It then calls
 * setAPDataForUserRequest, which looks up all pending ACTIVE_PROCESS request ids for the agent and
 * hands the same result map to each one.
 */
package com.calvodex.itom.agent.servletImpl;

import com.adventnet.nms.util.NmsUtil;
import com.calvodex.itom.agent.ITOMAgentRequestProcessor;
import com.calvodex.itom.agent.logger.ITOMAgentLogger;
import com.calvodex.opmanager.agent.AgentConstants;
import com.calvodex.opmanager.agent.AgentRequestHandler;
import com.site24x7.plus.client.api.handler.ChildDiscoveryServletHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ITOMAgentChildDiscoveryImpl extends ChildDiscoveryServletHandler
{

	@Override
	public void setLogRequestId() {
		// Bumps the shared request counter in ITOMAgentRequestProcessor; every handler in this
		// package does the same.
		ITOMAgentRequestProcessor.incrementReqCount();
	}

	@Override
	public void addProcessAndServices(String json) {
		Map retMap = new HashMap();
		String errCause = null;

		try {
			ITOMAgentLogger.printLog(4,"[ChildDiscovery]:: addProcessAndServices - Got Active Process List from agent device : "+agentReqObject.getAgentKey() +" :: Json : "+json);
			JSONObject data = new JSONObject(json);
			// If the key is missing, the result map ends up holding only "ErrMsg".
			if(data.has("Process Details")) {
				retMap.put("processData", data.getJSONArray("Process Details"));
			} else {
				errCause = "webclient.devices.snapshot.activeprocess.noDataAvailable";
			}
			
		} catch (Exception ex) {
			// This also covers the case where "Process Details" is present but is not a JSON
			// array, because getJSONArray throws.
			errCause = "webclient.devices.snapshot.activeprocess.internalerror";
			ITOMAgentLogger.printErr(1,"[ChildDiscovery]:: Exception occured while parsing Active Process list from Agent : "+agentReqObject.getAgentKey());
		}

		if (errCause != null) {
			retMap.put("ErrMsg", NmsUtil.GetString(errCause));
		}

		// This runs on both success and error, so waiting requests always receive either the data
		// or the error text.
		setAPDataForUserRequest(retMap);

		ITOMAgentLogger.printLog(3,"[ChildDiscovery]:: Processed the Active Process UI Type data from agent : "+agentReqObject.getAgentKey() +" DATA : "+retMap.toString());
	}
	
	private void setAPDataForUserRequest(Map dataMap) {
		String[] reqTypes = { AgentConstants.ACTIVE_PROCESS };
		
		try {
			// The returned map goes from request type to a list of request ids; the type is absent
			// when nothing is pending.
			Map reqMap = AgentRequestHandler.getInstance().getRequestIdforAgentReqTypes(reqTypes, agentReqObject.getAgentKey());

			if (reqMap.containsKey(AgentConstants.ACTIVE_PROCESS)) {								
				ArrayList<String> reqIdList = (ArrayList<String>) reqMap.get(AgentConstants.ACTIVE_PROCESS);
				// hand the data to every pending request
				for (int idIter = 0; idIter < reqIdList.size(); idIter++) {
					AgentRequestHandler.getInstance().setAndDeleteAgentRequest(reqIdList.get(idIter), AgentConstants.ACTIVE_PROCESS, dataMap, true);
					ITOMAgentLogger.printLog(4,"[ChildDiscovery]:: Populated Active Process Type data into Agent DO Cache for User Interaction. Request ID : "+reqIdList.get(idIter)+" AgentKey : "+agentReqObject.getAgentKey());
				}
			}
		} catch (Exception re) {
			// Failures are logged and not rethrown, so the agent's request still completes.
			ITOMAgentLogger.printErr(1,"[ChildDiscovery]:: Exception Occured while populating Active Process Type data into Agent DO Cache - User Interaction for Agent : "+agentReqObject.getAgentKey(), re);
		}
	}

}

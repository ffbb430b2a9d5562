/*
 * Supplies the configuration an agent fetches and clears the pending configuration requests once a
 * response has gone out. getConfigurationInfo uses getDevAvailMonitorDetails to read the device's
 * managed-object properties. It returns data only when polling is enabled and the state is not 3,
 * filling in push interval, poll interval and, through setDiscoveredProcesses, the configured
 * process monitors. doPostProcessingActions then removes the DOWNLOAD_QUERYCONF and UPDATE_CONFIG
 * requests for the agent.
 */
package com.calvodex.itom.agent.servletImpl;

import com.adventnet.me.opmanager.server.process.ProcessMonitorDBUtil;
import com.adventnet.me.opmanager.server.util.DeviceDetailsUtil;
import com.calvodex.itom.agent.ITOMAgentRequestProcessor;
import com.calvodex.itom.agent.logger.ITOMAgentLogger;
import com.calvodex.opmanager.agent.AgentConstants;
import com.calvodex.opmanager.agent.AgentRequestHandler;
import com.calvodex.opmanager.agent.utils.AgentDetailsUtil;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;
import com.site24x7.plus.client.api.handler.ConfigurationServletHandler;
import com.site24x7.plus.client.util.dto.ConfigurationData;
import com.site24x7.plus.server.util.JSONArrayWrapper;
import com.site24x7.plus.server.util.JSONObjectWrapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ITOMAgentConfigurationServletImpl extends ConfigurationServletHandler
{

	@Override
	public void setLogRequestId() {
		ITOMAgentRequestProcessor.incrementReqCount();
	}
	
	@Override
	public void doPostProcessingActions(HttpServletRequest req, HttpServletResponse response) {
		
		String[] reqTypes = { AgentConstants.DOWNLOAD_QUERYCONF, AgentConstants.UPDATE_CONFIG }; // processed request types to remove from the cache
		try {
			
			AgentRequestHandler.getInstance().deleteAgentRequestsForReqType(reqTypes,agentReqObject.getAgentKey());
		}catch(Exception dx) {
			ITOMAgentLogger.printErr(1,"[Agent Configuration]-PostProcessingActions:: Exception occured while deleting the processed request Types from DO cache. ReqTypes : "+reqTypes
					+" Agent : "+agentReqObject.getAgentKey(), dx);
		}
	}

	@Override
	public ConfigurationData getConfigurationInfo() {
		
		Map sPollInfo = getDevAvailMonitorDetails(agentReqObject.getAgentKey());
		
		// A null map comes back for an empty key, an unknown device, missing properties or a parse
		// failure, and leads to a null result. When the map is non-null, sPollAllowed is always
		// present, so the unboxing is safe to rely on.
		if(sPollInfo != null && (Boolean)sPollInfo.get("sPollAllowed")) {
			
			ConfigurationData agentConfData = new ConfigurationData();
			
			 // The push interval is a fixed string, while the poll interval is read per agent.
			 agentConfData.setAgentPushInterval("300");
			 agentConfData.setPollInterval(AgentDetailsUtil.getDataCollPollIntervalForItomAgent(agentReqObject.getAgentKey()));
			 setDiscoveredProcesses(agentConfData,(Long)sPollInfo.get("devMoid"));
			
			 ITOMAgentLogger.printLog(4,"[ConfigurationData]:: Agent : "+agentReqObject.getAgentKey()+" data : "+agentConfData.toString());
			return agentConfData;
		}
		return null;
	}
	
	private Map getDevAvailMonitorDetails(String agentKey) {
		Map availMap = null;
		
			// A null or empty agent key returns null before any lookup.
			if(agentKey == null || "".equals(agentKey)) {
				return availMap;
			}
			
			String devMoName = AgentDetailsUtil.getDeviceNameForAgentKey(agentKey);
			
			if(devMoName != null) {
				try {
					Properties moProps = DeviceDetailsUtil.getMOProperties(devMoName);
					
					if(moProps != null) {
						availMap = new HashMap();
						// For example, pollEnabled "true" with state "1" gives true, while state
						// "3" gives false. A missing pollEnabled parses as false, and a missing
						// state, moID or pollPeriod makes parsing throw, which leads to the null
						// return below.
						availMap.put("sPollAllowed", 
								(Boolean.parseBoolean(moProps.getProperty("pollEnabled")) &&
										Integer.parseInt(moProps.getProperty("state")) != 3));
						availMap.put("devMoid", Long.parseLong(moProps.getProperty("moID")));
						availMap.put("sPollInterval", Integer.parseInt(moProps.getProperty("pollPeriod")));
					}
				}catch(Exception ex) {
					ITOMAgentLogger.printErr(1,"[ConfigurationData]:: Exception occured while fetching spoll details for agent device : "+devMoName,ex);
					return null;
				}
			}
		
		return availMap;
	}
	
	private void setDiscoveredProcesses(ConfigurationData confData,long devMoid) {
		
		try {
			//Add configured process monitor details to the agent configuration
			DeviceCache device = DeviceCacheHandler.getInstance().getDevice(devMoid);
			// For availability nodes, processInfo is never set on the configuration.
			if (device != null && device.getAvailabilityNode()) { 		// No Process Monitoring for availability nodes
				return;
			}
			boolean processMonitorsConfigured = ProcessMonitorDBUtil.getInstance().isProcessConfigured(devMoid);

			if (processMonitorsConfigured) {
				
				JSONArrayWrapper processInfo = new JSONArrayWrapper();
				List procListArr = ProcessMonitorDBUtil.getInstance().getProcesses(devMoid, false);
				// Each process becomes an object with short keys, and st is always "1". A bad
				// entry is logged and skipped while the rest are still added.
				procListArr.forEach(process -> {
					try {
						Properties procProp = (Properties)process;
						
						JSONObjectWrapper pJson = new JSONObjectWrapper();
						pJson.put("id" , procProp.getProperty("id"));
						pJson.put("pn" , procProp.getProperty("proName"));
						pJson.put("args" , procProp.getProperty("cmdLineArgs"));
						pJson.put("pth" , procProp.getProperty("path"));
						pJson.put("st" , "1");
						processInfo.add(pJson);
					} catch(Exception px) {
						
						ITOMAgentLogger.printErr(1,"[ConfigurationData]:: Exception occured while parsing process details for device:: Moid : "+devMoid+" agentKey : "+agentReqObject.getAgentKey(), px);
					}
				 
				});
				// This is set whenever monitors are reported as configured, even if the list turns
				// out empty.
				confData.setProcessInfo(processInfo);
				ITOMAgentLogger.printLog(4,"[ConfigurationData]:: Process Monitor details sync successfully for device:: Moid : "+devMoid+" agentKey : "+agentReqObject.getAgentKey());
			}
		}catch(Exception dpx) {
			ITOMAgentLogger.printErr(1,"[ConfigurationData]:: Exception occured while populating process monitor list in Agent configuration request for device:: Moid : "+devMoid+" agentKey : "+agentReqObject.getAgentKey(),dpx);
		}
		
	}

}

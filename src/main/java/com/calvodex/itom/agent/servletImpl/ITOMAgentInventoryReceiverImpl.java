/*
 * Turns an agent's inventory report into device properties and hands them to
 * RegisterAgentImpl.updateAgentProps. processInventoryData first fills the properties from
 * inventoryInput, then adds any pending mapping or rediscovery request, and then updates the
 * agent. This order lets setRequestDetails include monagentDNS in its error log. An exception
 * anywhere is logged, and if it happens before the update, the update is skipped.
 */
package com.calvodex.itom.agent.servletImpl;

import com.calvodex.itom.agent.ITOMAgentRequestProcessor;
import com.calvodex.itom.agent.logger.ITOMAgentLogger;
import com.calvodex.opmanager.agent.AgentConstants;
import com.calvodex.opmanager.agent.AgentRequestHandler;
import com.calvodex.opmanager.agent.RegisterAgentImpl;
import com.calvodex.opmanager.agent.utils.AgentUtil;
import com.site24x7.plus.client.api.handler.InventoryReceiverHandler;

import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

public class ITOMAgentInventoryReceiverImpl extends InventoryReceiverHandler
{

	@Override
	public void setLogRequestId() {
		ITOMAgentRequestProcessor.incrementReqCount();
	}

	@Override
	public void logJSONDataForDebugging(JSONObject data) {
		
			ITOMAgentLogger.printLog(4, "[ITOMAgentInventoryReceiver]:: data - "+data);
	}
	
	@Override
	public void processInventoryData() {

		Properties agentProps = new Properties();

		try {
			// Add dev inventory info to props
			setDevInventoryProps(agentProps);

			// Add pending discovery request details to props
			setRequestDetails(agentProps);

			// Update Device Agent props for importing it on Server
			RegisterAgentImpl.getInstance().updateAgentProps(agentReqObject.getAgentKey(), agentProps);
		} catch (Exception ex) {
			ITOMAgentLogger.printErr(1,"[ITOMAgentInventoryReceiver]:: Error Occured while Processing the Inventory Data Received!!! - AgentKey : "+agentReqObject.getAgentKey()
					+" device : "+agentProps.getProperty("monagentDNS"), ex);
		}
	}
	
	private void setDevInventoryProps(Properties agentProps) {

		String monAgentKey = agentReqObject.getAgentKey();
		String domainName;
		String dnsName;

		domainName = inventoryInput.getDomainName();
		dnsName = inventoryInput.getHostName();

		// "-" marks a missing domain: host "web01" with domain "corp.local" gives
		// "web01.corp.local", while domain "-" leaves "web01".
		if(!"-".equals(domainName)) {
			dnsName = dnsName + "." + domainName;
		}

		agentProps.setProperty("monagentKey", monAgentKey);
		// The same key is stored under both names.
		agentProps.setProperty("agentUniqueID", monAgentKey);
		agentProps.setProperty("monagentDNS", dnsName);
		agentProps.setProperty("monagentID", inventoryInput.getHostName());
		
		// The cast drops any fraction, for example 7982.6 becomes "7982".
		agentProps.setProperty("ramSize", String.valueOf((long)inventoryInput.getRamsizeMb()));
		// Integer division by 1024, so 512000 MB gives "500", and sizes under 1024 MB give "0".
		agentProps.setProperty("diskSize", String.valueOf(inventoryInput.getDiskTotalSizeMB().longValue() / 1024L));
		agentProps.setProperty("IpAddress", inventoryInput.getPrimaryIp());
		agentProps.setProperty("osName", AgentUtil.getAgentProperty(monAgentKey, AgentConstants.COLUMN_OS).toString());
		
		if(inventoryInput.getCollectionTime() > 0) {
			// This is the server clock minus the reported collection time, and it is skipped when
			// the agent sends 0 or a negative value.
			agentProps.setProperty("timeDiff", String.valueOf(System.currentTimeMillis() - inventoryInput.getCollectionTime()));
		}
		
		// "-" means the value is absent, and the property is left unset.
		if(!"-".equals(inventoryInput.getSerialNo())) {
			agentProps.setProperty("serialNo", inventoryInput.getSerialNo());
		}
		if(!"-".equals(inventoryInput.getIpaddress())) {
			agentProps.setProperty("ipAddressList", inventoryInput.getIpaddress());
		}
		agentProps.setProperty("ITOMLinuxAgent", "true");
	}
	
	private void setRequestDetails(Properties agentProps) {
		
		String[] reqTypes = { AgentConstants.MAPPING_DEVICE, AgentConstants.REDISCOVER_DEVICE };
		
		try {
			Map reqMap = AgentRequestHandler.getInstance().getRequestIdforAgentReqTypes(reqTypes, agentReqObject.getAgentKey());
	
			if (!reqMap.isEmpty()) {
	
				// When both request types are pending, MAPPING_DEVICE wins and no reDiscoverId is
				// set.
				if (reqMap.containsKey(AgentConstants.MAPPING_DEVICE)) {
					agentProps.setProperty("agentDiscoverType", AgentConstants.MAPPING_DEVICE);
				} else if (reqMap.containsKey(AgentConstants.REDISCOVER_DEVICE)) {
					agentProps.setProperty("agentDiscoverType", AgentConstants.REDISCOVER_DEVICE);
					// the first pending request id is used as rediscover id
					agentProps.setProperty("reDiscoverId", ((ArrayList<String>) reqMap.get(AgentConstants.REDISCOVER_DEVICE)).get(0));
				}
			}
		}catch(Exception re) {
			// This is caught here, so the inventory properties are still saved, just without the
			// discovery type.
			ITOMAgentLogger.printErr(1,"[ITOMAgentInventoryReceiver]:: Exception Occured while updating request details on Inventory data Processing for device:"+agentProps.getProperty("monagentDNS"), re);
		}
		
	}
	
}

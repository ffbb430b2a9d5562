/*
 * Handles status-update calls from the agent, mapping heartbeat events onto status, request and
 * upgrade handling. Each hook works on the agent key of the inherited agentReqObject. Device-down
 * and service-down events set distinct statuses, pending requests are fetched from the request
 * handler, and an upgrade offer carries a checksum for each upgrader package. Heartbeat time,
 * request removal and data-collection errors change nothing here; errors are only logged.
 */
package com.calvodex.itom.agent.servletImpl;

import com.calvodex.itom.agent.ITOMAgentRequestProcessor;
import com.calvodex.itom.agent.logger.ITOMAgentLogger;
import com.calvodex.opmanager.agent.AgentConstants;
import com.calvodex.opmanager.agent.AgentMsiHandler;
import com.calvodex.opmanager.agent.AgentRequestHandler;
import com.calvodex.opmanager.agent.AgentStatusHandler;
import com.calvodex.opmanager.agent.AgentUpgradeHandler;
import com.calvodex.opmanager.agent.logger.AgentLogger;
import com.site24x7.plus.client.api.handler.StatusUpdateHandler;
import com.site24x7.plus.server.util.S247Exception;
import com.site24x7.plus.util.dto.AgentUpgradeObject;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class ITOMAgentStatusUpdateImpl extends StatusUpdateHandler
{
    @Override
    public void setLogRequestId()
    {
        ITOMAgentLogger.printLog(3, "Inside StatusUpdateServlet call.. AgentKey:-"+ agentReqObject.getAgentKey());
        ITOMAgentRequestProcessor.incrementReqCount();
    }

    @Override
    protected String getConsolidatedWMSRequests()
    {
        try
        {
            // Any exception while fetching the list is logged and turns into a null result instead
            // of reaching the caller.
            return AgentRequestHandler.getInstance().fetchRequestListForITOMAgent(agentReqObject.getAgentKey());
        }
        catch(Exception e)
        {
            ITOMAgentLogger.printErr(1, "[AgentStatusUpdater] :: Exception occured while initiating Consolidated request list gather process. AgentKey- "+ agentReqObject.getAgentKey(), e);
            return null;
        }
    }

    @Override
    protected void updateServerDown(long downtime, HttpServletRequest req)
    {
        ITOMAgentLogger.printLog(3, "[AgentStatusUpdater] :: Agent device got down!!! AgentKey - "+ agentReqObject.getAgentKey() +" downtime-"+downtime);
        // A whole-device outage is recorded as DEVICE_DOWN. The agent-service outage below uses
        // AGENT_DOWN, so the two stay distinguishable.
        AgentStatusHandler.updateAgentStatus(agentReqObject.getAgentKey(), AgentConstants.DEVICE_DOWN);
    }

    @Override
    protected void updateAgentServiceDown(long downtime, HttpServletRequest req)
    {
        ITOMAgentLogger.printLog(3, "[AgentStatusUpdater] :: Agent service got down!!! AgentKey-"+ agentReqObject.getAgentKey() +" downtime-"+downtime);
        AgentStatusHandler.updateAgentStatus(agentReqObject.getAgentKey(), AgentConstants.AGENT_DOWN);
    }
    
    /**
     * Heartbeat time is not stored here, and the request-removal hook below is likewise empty.
     */
    protected void updateHeartbeatTime(long heartbeatTime){}
    
    @Override
    protected void removeConsolidatedRequests(){}
    
    @Override
    protected void updateErrorCodeStatus(HeartbeatErrorCode hbErrorCode, long time)
    {
        // Data-collection errors are logged with the agent timestamp and the error name only; no
        // status is changed.
        ITOMAgentLogger.printLog(3, "[AgentStatusUpdater] :: Agent datacollection got stopped. AgentKey- "+agentReqObject.getAgentKey()+" timestamp-"+ agentReqObject.get("timeStamp") +" Error-"+hbErrorCode.name());
    }
    
    @Override
    protected AgentUpgradeObject getAgentUpgradeReq(String agentKey)
    {
        // An upgrade object is built only when checkForMEInfraAgentUpgrade approves this agent key
        // and build number; otherwise null is returned.
        if(AgentUpgradeHandler.getInstance().checkForMEInfraAgentUpgrade(agentKey, agentReqObject.getBno()))
        {
            AgentMsiHandler msiHandler = AgentMsiHandler.getInstance();
            Map<String, String> checksumMap = new HashMap<>();
            checksumMap.put(AgentConstants.AGENT_UNIX_UPGRADER_LINUX_32, msiHandler.getExactFileChecksum(AgentConstants.AGENT_UNIX_UPGRADER_LINUX_32));           
            checksumMap.put(AgentConstants.AGENT_UNIX_UPGRADER_LINUX_64, msiHandler.getExactFileChecksum(AgentConstants.AGENT_UNIX_UPGRADER_LINUX_64));
            checksumMap.put(AgentConstants.AGENT_UNIX_UPGRADER_HYBRID, msiHandler.getExactFileChecksum(AgentConstants.AGENT_UNIX_UPGRADER_HYBRID));
            // For the ARM package, the map key is a path under "arm/", while the checksum is
            // looked up under the underscore-joined file name.
            checksumMap.put("arm/OpManager_Linux_64bit_Upgrade.tar.gz", msiHandler.getExactFileChecksum("arm_OpManager_Linux_64bit_Upgrade.tar.gz"));
            
            try
            {
               // If building the upgrade object throws S247Exception, the error goes to the
               // upgrade log and no upgrade is offered.
               return new AgentUpgradeObject(AgentConstants.AGENT_UNIX_UPGRADER_URL, checksumMap);
            }
            catch(S247Exception e)
            {
                AgentLogger.printUgrdErr(1, "[StatusUpdateCall]:: Exception occured while populating Upgrade details for the agent : "+agentKey, e);
                return null;
            }
        }
        return null;   
    }

    @Override
    protected void updateAgentUpgradeSentTime(Long updatedtime)
    {
        // The value of updatedtime is not stored; only a log line confirms that the upgrade
        // request was set.
        AgentLogger.printUgrdLog(4, "[StatusUpdateCall]:: MEInfraAgent Upgrade request has been set successfully. AgentKey : "+agentReqObject.getAgentKey());
    }
}

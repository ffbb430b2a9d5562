// Stand-in for the agent framework's StatusUpdateHandler, with only the members the module calls.
package com.site24x7.plus.client.api.handler;

import com.site24x7.plus.util.dto.AgentUpgradeObject;

import javax.servlet.http.HttpServletRequest;

public abstract class StatusUpdateHandler extends ServerAgentRequestHandler {

    public enum HeartbeatErrorCode {
        DATA_COLLECTION_STOPPED
    }

    protected abstract String getConsolidatedWMSRequests();

    protected abstract void updateServerDown(long downtime, HttpServletRequest req);

    protected abstract void updateAgentServiceDown(long downtime, HttpServletRequest req);

    protected abstract void updateHeartbeatTime(long heartbeatTime);

    protected abstract void removeConsolidatedRequests();

    protected abstract void updateErrorCodeStatus(HeartbeatErrorCode hbErrorCode, long time);

    protected abstract AgentUpgradeObject getAgentUpgradeReq(String agentKey);

    protected abstract void updateAgentUpgradeSentTime(Long updatedtime);
}

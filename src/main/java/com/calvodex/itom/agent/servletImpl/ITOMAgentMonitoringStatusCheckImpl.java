package com.calvodex.itom.agent.servletImpl;

import com.calvodex.itom.agent.ITOMAgentRequestProcessor;
import com.calvodex.itom.agent.constants.ITOMAgentConstants;
import com.calvodex.itom.agent.logger.ITOMAgentLogger;
import com.calvodex.opmanager.agent.utils.AgentUtil;
import com.site24x7.plus.client.api.handler.StatusActionCheckHandler;

/**
 * Answers an agent asking whether to go on monitoring: only where agent monitoring is allowed and
 * the agent is a stored one.
 */
public class ITOMAgentMonitoringStatusCheckImpl extends StatusActionCheckHandler
{

	@Override
	public void setLogRequestId() {
		ITOMAgentRequestProcessor.incrementReqCount();
	}

	@Override
	public boolean isMonitoringEnabled() {
		boolean isEnabled = ITOMAgentConstants.isAgentMonitoringAllowed && AgentUtil.isAgentDevice(agentReqObject.getAgentKey());
		ITOMAgentLogger.printLog(3, "[MonitoringStatusCheck]:: AgentKey : "+agentReqObject.getAgentKey()+" monitoring enabled : "+isEnabled);
		return isEnabled;
	}
}

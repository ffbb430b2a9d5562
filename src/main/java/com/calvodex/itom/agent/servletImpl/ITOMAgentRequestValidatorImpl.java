package com.calvodex.itom.agent.servletImpl;

import com.calvodex.itom.agent.ITOMAgentRequestProcessor;
import com.calvodex.itom.agent.constants.ITOMAgentConstants;
import com.calvodex.itom.agent.logger.ITOMAgentLogger;
import com.calvodex.opmanager.agent.AgentConstants;
import com.calvodex.opmanager.agent.utils.AgentUtil;
import com.site24x7.plus.client.api.handler.AgentRequestValidator;
import com.site24x7.plus.client.util.dto.AgentRequestObject;

/**
 * Checks the key and session of an agent request: the placeholder key MEAGENT needs the agent
 * communication key as its session, any other key the session stored for it.
 */
public class ITOMAgentRequestValidatorImpl implements AgentRequestValidator
{

	@Override
	public void setLogRequestId() {
		ITOMAgentRequestProcessor.incrementReqCount();
	}

	@Override
	public String validateRequest(AgentRequestObject agentReqObject) {
		String agentKey = agentReqObject.getAgentKey();
		if(agentKey == null || "".equals(agentKey)) {
			return AgentConstants.AGENT_KEY_IS_NULL;
		}
		String sessionId = agentReqObject.get(AgentConstants.SESSION_KEY);
		boolean isValid = ITOMAgentConstants.AGENTKEY_DEF_ITOM.equals(agentKey) ? AgentUtil.getMonAgentAuthKey().equals(sessionId) : AgentUtil.checkIfSessionIdExists(sessionId, agentKey);
		if(!isValid) {
			ITOMAgentLogger.printLog(1, "[ITOMAgentRequestValidator]:: Invalid agent key or session. AgentKey : "+agentKey);
			return AgentConstants.AGENT_INVALID;
		}
		return AgentConstants.VALIDATION_SUCCESS;
	}
}

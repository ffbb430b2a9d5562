/*
 * Hands an agent's answer to a request the server queued for it over to AgentRequestHandler. The
 * answer is stored under its request id, and the matching request leaves the agent's pending list.
 */
package com.calvodex.itom.agent.servletImpl;

import com.calvodex.itom.agent.ITOMAgentRequestProcessor;
import com.calvodex.itom.agent.logger.ITOMAgentLogger;
import com.calvodex.opmanager.agent.AgentRequestHandler;
import com.site24x7.plus.client.api.handler.WMSResponseServletHandler;

/**
 * Takes an agent's answer to a request the server queued for it and hands it to the asker.
 */
public class ITOMAgentWMSResponseServletImpl extends WMSResponseServletHandler
{

	@Override
	public void setLogRequestId() {
		ITOMAgentRequestProcessor.incrementReqCount();
	}

	@Override
	public void processWMSResponse(String requestId, String requestType, String responseData) {
		try {
			// With delete set to true, requests of that id and type are removed from every agent's
			// pending list, not only the sender's.
			AgentRequestHandler.getInstance().setAndDeleteAgentRequest(requestId, requestType, responseData, true);
			ITOMAgentLogger.printLog(4,"[WMSResponse]:: Response handed on. Request ID : "+requestId+" Type : "+requestType+" AgentKey : "+agentReqObject.getAgentKey());
		} catch (Exception ex) {
			// The failure is only logged, so the caller gets no sign that the answer was not
			// handed on.
			ITOMAgentLogger.printErr(1,"[WMSResponse]:: Exception occured while handing on the response of Request ID : "+requestId+" AgentKey : "+agentReqObject.getAgentKey(), ex);
		}
	}
}

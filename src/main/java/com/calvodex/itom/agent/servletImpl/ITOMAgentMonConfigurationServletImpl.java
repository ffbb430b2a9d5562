/*
 * Serves the agent's monitor configuration with server addresses taken from
 * ITOMAgentRequestProcessor, and clears pending requests after the response.
 * doPostProcessingActions chooses which request types to delete from the "type" parameter.
 * Failover domain updates are always allowed.
 */
package com.calvodex.itom.agent.servletImpl;

import com.calvodex.itom.agent.ITOMAgentRequestProcessor;
import com.calvodex.itom.agent.logger.ITOMAgentLogger;
import com.calvodex.opmanager.agent.AgentConstants;
import com.calvodex.opmanager.agent.AgentRequestHandler;
import com.site24x7.plus.client.api.handler.AgentConfigurationServletHandler;
import com.site24x7.plus.server.util.enums.ServerMetrics;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ITOMAgentMonConfigurationServletImpl extends AgentConfigurationServletHandler
{

	@Override
	public void setLogRequestId() {
		ITOMAgentRequestProcessor.incrementReqCount();
	}

	@Override
	public void doPostProcessingActions(HttpServletRequest req, HttpServletResponse response) {

		String action = req.getParameter("type");
		String[] reqTypes = null;
		try {

			// A metric-profile request clears both the query-config and metric-profile requests.
			// For any other type value, reqTypes stays null and is passed on as is.
			if (AgentConstants.REQ_METRIC_PROFILE.equals(action)) {
				reqTypes = new String[] { AgentConstants.DOWNLOAD_QUERYCONF, AgentConstants.UPDATE_METRIC_PROFILE };
			} else if(AgentConstants.REQ_FAILOVER_CONFIG.equals(action)) {
				reqTypes = new String[] { AgentConstants.FETCH_FAILOVER_CONFIG };
			}

			AgentRequestHandler.getInstance().deleteAgentRequestsForReqType(reqTypes, agentReqObject.getAgentKey());
		} catch (Exception dx) {
			ITOMAgentLogger.printErr(1, "[Monitor Configuration]-PostProcessingActions:: Exception occured while deleting the processed request Types from DO cache. ReqTypes : "+ reqTypes + " Agent : " + agentReqObject.getAgentKey(), dx);
		}
	}

	@Override
	public List<ServerMetrics> getSelectedMetrics() {
		// No metric selection is supplied, so null goes to the base class.
		return null;
	}

	@Override
	public String getNatServerHost() {
		return ITOMAgentRequestProcessor.getNATServerWebUrl();
	}

	@Override
	public String[] getFailoverHosts() {
		// Copies the failover URL list into an array sized to match the list.
		return (String[]) ITOMAgentRequestProcessor.getFailOverServerWebUrlList().toArray(new String[0]);
	}

	@Override
	public String getPrimaryHost() {
		return ITOMAgentRequestProcessor.getPrimaryServerWebUrl();
	}

	@Override
	public boolean isFailoverDomainUpdateAllowed() {
		return true;
	}

}

/*
 * Receives uploaded data files from an agent. loadZipData reads the FILENAME parameter and
 * forwards the request to AgentDataHandler.persistData only for names that end in ".zip" and
 * contain no "../" or "..\" sequence. Any other name raises a SecurityException. The remaining
 * hooks return null or do nothing.
 */
package com.calvodex.itom.agent.servletImpl;

import com.calvodex.itom.agent.ITOMAgentRequestProcessor;
import com.calvodex.itom.agent.logger.ITOMAgentLogger;
import com.calvodex.opmanager.agent.AgentDataHandler;
import com.site24x7.plus.client.api.handler.FileCollectorHandler;
import com.site24x7.plus.client.util.S247Util;
import com.site24x7.plus.server.util.JSONArrayWrapper;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ITOMAgentFileCollectorImpl extends FileCollectorHandler
{

	@Override
	public void setLogRequestId() {
		ITOMAgentRequestProcessor.incrementReqCount();
	}

	@Override
	protected JSONArrayWrapper getConsolidatedWMSRequests() {
		// Returns no consolidated requests, so the base class receives null here.
		return null;
	}

	@Override
	public void loadZipData(HttpServletRequest request) throws Exception {
		
		String fileName = request.getParameter("FILENAME");
		
		ITOMAgentLogger.printLog(1,"Inside ITOMAgentFileCollector call.. AgentKey:"+agentReqObject.getAgentKey()+" EndPointIP:"+S247Util.getRemoteAddrInfo(request));
		
		// For example, "data.zip" is persisted, while "../data.zip" and "data.tar" both throw.
		if(fileName.indexOf("..\\") == -1 && fileName.indexOf("../") == -1 && fileName.endsWith(".zip")) {
			AgentDataHandler.getInstance().persistData(agentReqObject.getAgentKey(), fileName, request);
		} else {
			throw new SecurityException("[ITOM DC File Processor]:: Err : " + HttpServletResponse.SC_FORBIDDEN + " ErrMSG : Invalid FileName!!!");
		}
	}

	@Override
	protected String getZipKey() {
		return null;
	}

	/**
	 * Left empty, since persistence happens in loadZipData.
	 */
	@Override
	protected void parse() {
		
	}

	
}

/*
 * Answers POST calls from monitoring agents. Each request must carry an agentKey and a session id
 * that AgentUtil accepts; otherwise an unauthorized response is sent. An accepted request stamps
 * the agent's last-contact time and wakes any availability thread that is waiting. The only
 * operation acted on is "triggerFileMonitoringAlert". For that operation the servlet builds a
 * file-monitor Event from request parameters and two database lookups, hands it to EventMgr, and
 * updates the monitor status. It then writes "SUCCESS", or "FAILED" if any step throws.
 */
package com.calvodex.opmanager.agent.servlets;

import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.filefolder.FileMonitorDBUtil;
import com.adventnet.me.opmanager.server.util.OpmDataUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.eventdb.Event;
import com.adventnet.nms.eventdb.EventMgr;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.agent.AgentAvailabilityHandler;
import com.calvodex.opmanager.agent.AgentConstants;
import com.calvodex.opmanager.agent.AgentRequestHandler;
import com.calvodex.opmanager.agent.logger.AgentLogger;
import com.calvodex.opmanager.agent.utils.AgentDetailsUtil;
import com.calvodex.opmanager.agent.utils.AgentUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.text.MessageFormat;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AgentActionServlet extends HttpServlet {
	
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException,ServletException {
		handle(request, response); 
	}
	
	public void handle(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		String agentKey = request.getParameter("agentKey");
		
		AgentLogger.printLog(3,"Inside AgentActionServlet call.. AgentKey:-"+ agentKey);
		// The counter goes up for every call, including ones later rejected as unauthorized.
		AgentRequestHandler.incrementReqCount();
		
		String sessionId = AgentUtil.getAgentSessionId(request);
		
		// Short-circuit order means checkIfSessionIdExists runs only when both the session id and
		// the agent key are non-null and non-empty.
		if(sessionId!=null && !"".equals(sessionId) && agentKey!=null && !"".equals(agentKey) && AgentUtil.checkIfSessionIdExists(sessionId,agentKey)){
			PrintWriter out = null;
			
			ResultSet rs = null;
        	ResultSet rsfile = null;
        	
        	
			try {
				// The time is stored as epoch milliseconds in string form, keyed by agentKey.
				AgentAvailabilityHandler.agentVsTimeMap.put(agentKey, String.valueOf(System.currentTimeMillis()));
				
				// Wakes threads waiting on waitForUpdate when currentStatus is THREAD_WAITING.
				if(AgentAvailabilityHandler.currentStatus == AgentConstants.THREAD_WAITING){
	        		synchronized (AgentAvailabilityHandler.waitForUpdate){
			             AgentAvailabilityHandler.waitForUpdate.notifyAll();
	        		}
	        	}
				
				
				String operation = request.getParameter("operation");
				
				// Any other or missing operation falls through and writes no response body.
				if(operation!=null && operation.equals("triggerFileMonitoringAlert")){
					try{
						
						String deviceName = AgentDetailsUtil.getDeviceNameForAgentKey(agentKey); //No I18N
						if(deviceName==null || deviceName.equals("")){
							AgentLogger.printLog(4,"[AgentActionServlet:-] Agent-Device Mapping problem, Unbale to deviceMoName for AgentKey:"+ agentKey);// No I18N
							// These early returns, and the ones below, leave the response empty
							// rather than writing SUCCESS or FAILED.
							return;
						}
						
						OpManagerObject mObj = APIUtil.getInstance().getMO(deviceName);
						
						// Lite edition always stops here. Standard edition stops only for devices
						// whose agent type is AT_MON_AGENT, and that check is guarded against a
						// null mObj.
						if(NmsUtil.isOPMLiteEdition || (NmsUtil.isOPMStandardEdition&&mObj!=null&&(mObj.getAgentType()!=null) && mObj.getAgentType().equals(AgentConstants.AT_MON_AGENT))){//No I18N
							AgentLogger.printLog(4,"[AgentActionServlet:-] Log File Monitoring is not supported for LiteEdition and Standard Edition (Agent Monitoring devices) deviceName:"+ deviceName);// No I18N
							return;
						}
						
						
						if(mObj==null){return;}
						
						//If device is deleted or in maintenance, return 
						int statusOfmObj = mObj.getStatus();
						int stateOfmObj  = mObj.getState();
				        if( statusOfmObj == 7  || stateOfmObj  == 2)
				        {
				        	return;
				        }
				        
		        		String monitorId = request.getParameter("monitorId");
		        		String messFromAgent = request.getParameter("message");

		        		Event evt = new Event();
		        		
		        		// A message of "-2" selects the UP alarm code. For example, monitorId 42
		        		// gives "FileMonitor_FileContains_UP_42". Any other value gives the DOWN
		        		// code.
		        		if(messFromAgent!=null && messFromAgent.equals("-2")){
		        			evt.setAlarmCode("FileMonitor_FileContains_UP_" + request.getParameter("monitorId"));	
		        		}else{
		        			evt.setAlarmCode("FileMonitor_FileContains_DOWN_" + request.getParameter("monitorId"));
		        		}
		        		
		        		evt.setCategory(mObj.getCategory());
		        		evt.setEventType("FileMonitor Alarm");
		        		evt.setEntity("FileMonitor_FileContains_" + request.getParameter("monitorId"));
		        		
		        		if(messFromAgent!=null && messFromAgent.equals("-2")){
		        			evt.setSeverity(5);
		        		}else{
		        			// A missing or non-numeric alarmSeverity makes parseInt throw, which
		        			// lands in the inner catch and answers "FAILED".
		        			evt.setSeverity(Integer.parseInt(request.getParameter("alarmSeverity")));
		        		}
		        		
		        		evt.setSource(mObj.getName());
		        		evt.setDisplayName(mObj.getDisplayName());
		        		
			    		// monitorId goes through Long.parseLong before it is concatenated, so a
			    		// non-numeric value throws here and the reply is "FAILED". Only the first
			    		// matching row is read.
			    		String queryforFileAssId = "select STRINGVALUE, MESSAGE, FAILURETHRESHOLD from FILECONTAINSVALUES, FILECONTAINSASSOCIATION where FILECONTAINSVALUES.FILECONTAINSID=FILECONTAINSASSOCIATION.FILEASSOCIATIONID and FILECONTAINSASSOCIATION.COMMONPOLLID="+Long.parseLong(monitorId);// No I18N
			    		rs = NmsUtil.relapi.query(queryforFileAssId);
			    	

			    		String stringValue = null;
			    		String message = null;
			    		String thresholdvalue = null;
			    		if(rs.next()) {
			    			stringValue = rs.getString("STRINGVALUE");// No I18N
			    			message = rs.getString("MESSAGE");// No I18N
			    			thresholdvalue = rs.getString("FAILURETHRESHOLD");// No I18N
			    		}
			    		
			    		// By default the current value is the configured string in quotes, e.g.
			    		// 'ERROR'. With no matching row it becomes "'null'".
			    		String currVal = "'"+stringValue+"'";
			    		
			    		AgentLogger.printLog(3, "Inside AgentActionServlet: messFromAgent: = "+messFromAgent);		// No I18N		
			    		// The values "-1", "-2" and "-6" from the agent replace the quoted string.
			    		// Each one picks a fixed resource message below.
			    		if(messFromAgent!=null && messFromAgent.equals("-1")){
			    			currVal = "-1";
			    		}else if(messFromAgent!=null && messFromAgent.equals("-2")){
			    			currVal = "-2";
			    		}else if(messFromAgent!=null && messFromAgent.equals("-6")){
			    			currVal = "-6";
			    		}
			    		
			    		String queryforFileName = "select monitorName,filepath from filemonitors where filemonitorid="+Long.parseLong(monitorId);// No I18N
			    		rsfile = NmsUtil.relapi.query(queryforFileName);
			    		String monitorName = null;
			    		String filePath = null;
			    		if(rsfile.next()) {
			    			monitorName = rsfile.getString("monitorName");// No I18N
			    			filePath = rsfile.getString("filepath");// No I18N
			    		}
			    		
			    		String eventMessage = null;
			    		// A numeric message that is not one of the three values is passed as the
			    		// $STRINGCOUNT value; e.g. "3" yields count "3". A non-numeric or null
			    		// message falls back to count "-1".
			    		if(currVal.equals("-1")){
			    			eventMessage = MessageFormat.format(NmsUtil.GetString("webclient.agent.unabletofindfile.logfilemonitor"),filePath,monitorName);// No I18N
			    		}else if(currVal.equals("-2")){
			    			eventMessage = MessageFormat.format(NmsUtil.GetString("webclient.agent.fileavailable.logfilemonitor"),filePath,monitorName);// No I18N
			    		}else if(currVal.equals("-6")){
			    			eventMessage = MessageFormat.format(NmsUtil.GetString("webclient.agent.regexfail.logfilemonitor"),filePath,monitorName);// No I18N
			    		}else if(APIUtil.getInstance().isNumber(messFromAgent)){
			    			eventMessage = customizeMessage(message, monitorName, currVal, thresholdvalue, "",messFromAgent);// No I18N
			    		}else{
			    			eventMessage = customizeMessage(message, monitorName, currVal, thresholdvalue, "","-1");// No I18N
			    		}
			    		
			        		
			    		evt.setText(eventMessage);
			    		
			    		EventMgr.emgr.addEvent(evt);
			    		
			    		// The status update uses the same severity rule as the event: 5 for "-2",
			    		// otherwise the alarmSeverity parameter.
			    		if(currVal.equals("-2")){
			    			FileMonitorDBUtil.getInstance().updateFileMonitorStatus(Long.parseLong(monitorId),"FileContains",5,1,0);
			    		}else{
			    			FileMonitorDBUtil.getInstance().updateFileMonitorStatus(Long.parseLong(monitorId),"FileContains",Integer.parseInt(request.getParameter("alarmSeverity")),1,0);
			    		}
					
						try {	
							out = response.getWriter();
							out.println("SUCCESS"); // No I18N
						} catch (Exception e1) {
							e1.printStackTrace();
							throw new ServletException();
						}finally{
							out.flush();
							out.close();
					   		rs.close();
	        				rsfile.close();
						}
					}catch(Exception e) {
						e.printStackTrace();
						try {
							out = response.getWriter();
							out.println("FAILED"); // No I18N
						} catch (Exception e1) {
							e1.printStackTrace();
							throw new ServletException();
						}finally{
							if(out != null){
								out.flush();
								out.close();
							}
							if(rs != null) rs.close();
							if(rsfile != null) rsfile.close();
						}
					}	
				}
	        	
			} catch (Exception e) {
				// Exceptions that escape the inner handler are rethrown as a bare
				// ServletException.
				e.printStackTrace();
				throw new ServletException();
			}
		}
		else	{
			AgentUtil.sendUnAuthorizedErrResponse(response);
		}
	}
	
	/**
	 * Fills placeholders in the configured message template one after another: monitor name,
	 * current value, count, threshold, units, and a modified-time token that also receives the
	 * threshold value. A null currVal returns null. The caller here always passes a non-null
	 * currVal.
	 */
	private  String customizeMessage(String message, String monitorName, String currVal, String threshVal, String units,String count) {
	    	if (currVal!=null) {
		        OpmDataUtil graphUtil=OpmDataUtil.getInstance();
		        message = graphUtil.findAndReplaceAll(message, "\\$MONITOR", monitorName);// No I18N
		        message = graphUtil.findAndReplaceAll(message, "\\$CURRENTVALUE", currVal);// No I18N
		        message = graphUtil.findAndReplaceAll(message, "\\$STRINGCOUNT", count);
		        message = graphUtil.findAndReplaceAll(message, "\\$THRESHOLDVALUE", threshVal);// No I18N
		        message = graphUtil.findAndReplaceAll(message, "\\$UNITS", units);// No I18N
		        message = graphUtil.findAndReplaceAll(message, "\\$MODIFIEDTIME", threshVal);// No I18N
		        return message;
		    }
	    	return null;
	 }

	
}

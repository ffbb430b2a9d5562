/*
 * Handles an agent's registration POST; at startup it loads the agent caches, runs the
 * availability handler on its own thread and creates the MSI handler singleton. Each request needs
 * a session id and an agent key. A default key is checked against the plugin framework's "AGENT"
 * communication key, and any other key must already own the given session id. The upgrade check
 * then picks one of three paths: terminate, register or upgrade. The chosen path fills a
 * Properties reply that is flushed with AGENT_KEY and TIMEDIFF, and any exception inside that work
 * becomes a RETRY failure.
 */
package com.calvodex.opmanager.agent.servlets;

import com.adventnet.me.itom.plugin.PluginFrameworkUtil;
import com.adventnet.me.opmanager.networkpath.server.NetworkPathConstants;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.calvodex.opmanager.agent.AgentAvailabilityHandler;
import com.calvodex.opmanager.agent.AgentConstants;
import com.calvodex.opmanager.agent.AgentMsiHandler;
import com.calvodex.opmanager.agent.AgentRequestHandler;
import com.calvodex.opmanager.agent.AgentUpgradeHandler;
import com.calvodex.opmanager.agent.RegisterAgentImpl;
import com.calvodex.opmanager.agent.logger.AgentLogger;
import com.calvodex.opmanager.agent.utils.AgentUtil;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet renders the registration-related stuff of agent with server
 * 
 *
 */
public class RegisterAgent extends HttpServlet {

    /**
     * Runs once before requests are served: the caches are loaded before the availability thread
     * starts, so that thread begins with them filled.
     */
    public void init() {
        RegisterAgentImpl.getInstance().loadAgentCaches();
        new Thread(AgentAvailabilityHandler.getInstance()).start();
        AgentMsiHandler.getInstance();
    }
    
    /**
     * Registers agent install data and responds by doing the following
     * <br/>	1. If the agent is to be terminated, decline registration
     * <br/>	2. If registration is successful, respond to the agent with registration key
     * <br/>	3. If the agent is due for upgrade, respond with the upgrade details
     * 
     */
    public void doPost(HttpServletRequest req, HttpServletResponse response)throws IOException, ServletException {		
        String agentKey = req.getParameter("monagentKey");
        AgentLogger.printLog(4, "Inside RegisterAgent Call..AgentKey:-"+agentKey);
		// The request counter goes up for every call, including ones rejected below.
		AgentRequestHandler.incrementReqCount();
        String timeDiff = AgentUtil.calculateTimeDiff(req.getParameter("timeStamp"));
        String sessionId = AgentUtil.getAgentSessionId(req);
        // A missing or empty value is reported only through the STATUS and errorCode headers; no
        // reply properties are flushed on this path.
        if ((sessionId==null)||("".equals(sessionId))||(agentKey==null)||("".equals(agentKey))){
            response.setHeader("STATUS", AgentConstants.FAILURE);
            response.setHeader("errorCode", "Parameters are Invalid");
        } else {
            // With the default key the session id is compared with the "AGENT" communication key;
            // with any other key it must already be recorded for that key, or the reply is
            // unauthorized.
            if (agentKey.equals(AgentConstants.DEF_AGENTKEY)) {
                if (!PluginFrameworkUtil.getInstance().getCommunicationKey("AGENT").equals(sessionId)) {
                    AgentUtil.sendUnAuthorizedErrResponse(response);
                    return;
                }
            } else if (!AgentUtil.checkIfSessionIdExists(sessionId, agentKey)) {
                AgentUtil.sendUnAuthorizedErrResponse(response);
                return; 
            }
            Properties agentProps = AgentUtil.getInstance().getRequestParameters(req);    
            Properties resProps = new Properties();  
            try {
                // This call is inside the try, so its failure also ends in a RETRY reply.
                APIDBUtil.getInstance().updateMETrackFeatureDetails(AgentConstants.AGENT_MODULE);    
                String agentVersion = agentProps.getProperty("agentVersion","");
                // Restricted means terminate, not required register and required upgrade. Any other
                // value adds no STATUS, so only AGENT_KEY and TIMEDIFF are sent.
                int regStatus = RegisterAgentImpl.getInstance().checkAgentUpgrade(agentProps);
                if (regStatus == AgentConstants.AGENTUPGRADE_RESTRICTED) {
                	resProps.setProperty("STATUS", AgentConstants.FAILURE);
                    resProps.setProperty("ERROR_CODE", "TERMINATE_AGENT");
                    resProps.setProperty("INITIATE_AGENT_UPGRADE","FALSE");
                } else {
                	// A default-key agent is identified by its agentUniqueID parameter, any other
                	// by its key; this id is stamped with the current time and its version cached
                	// before the status branches.
                	String agentId = agentKey.equals(AgentConstants.DEF_AGENTKEY) ? agentProps.getProperty("agentUniqueID") : agentKey;
                    AgentAvailabilityHandler.agentVsTimeMap.put(agentId, String.valueOf(System.currentTimeMillis()));
                    RegisterAgentImpl.getInstance().addAgentVersionInCache(agentId,agentVersion);
                    if(regStatus==AgentConstants.AGENTUPGRADE_NOTREQUIRED){
                        // Client address and time difference are added to the request properties
                        // first so that doRegister receives them.
                        agentProps.put("CLIENTADDRESS", req.getRemoteAddr());
                        agentProps.setProperty("timeDiff",timeDiff);
                        Properties agentDetails = RegisterAgentImpl.getInstance().doRegister(agentProps);
                        // From here the key returned by registration is the one echoed back as
                        // AGENT_KEY.
                        agentKey = agentDetails.getProperty("agentKey");
                        // If encryption fails, the agent is told to retry (the catch below).
                        try { 
                        	// An absent sessionID is encrypted as the empty string; the encrypted
                        	// value is sent only if agentDetails holds sessionID.
                        	sessionId = AgentUtil.getInstance().getAESEncryptStr(agentDetails.getProperty("sessionID",""));
				        }catch (Exception jniEx) {
				        	AgentLogger.printErr(4, "[UPDATEMSI::] Error occured on enoding the string using Native code.", jniEx);
				        	throw jniEx;
				        }
                        // A virtual host is told to terminate even though doRegister has already
                        // run.
                        if(agentDetails.getProperty("isVirtualHost")!=null && agentDetails.getProperty("isVirtualHost").equals("true")) {
                        	resProps.setProperty("STATUS", AgentConstants.FAILURE);
                        	resProps.setProperty("ERROR_CODE", "TERMINATE_AGENT");
                        	resProps.setProperty("INITIATE_AGENT_UPGRADE","FALSE");
                        }
                        else if(agentKey.equals(AgentConstants.DEF_AGENTKEY) || agentKey.equals("")) { 
                        	resProps.setProperty("STATUS", AgentConstants.FAILURE);
                        	resProps.setProperty("ERROR_CODE", "RETRY");
                        	resProps.setProperty("INITIATE_AGENT_UPGRADE","FALSE");
                        }
                        else {
                        	// A successful reply carries the per-agent monitor limits and
                        	// encrypted checksums of three agent files.
                        	resProps.setProperty("STATUS", AgentConstants.SUCCESS);
                        	resProps.setProperty("ERROR_CODE", "0");
                        	resProps.setProperty("INITIATE_AGENT_UPGRADE","FALSE");
                        	resProps.setProperty("MAX_NP_MONITOR_COUNT", String.valueOf(NetworkPathConstants.MAX_NP_PER_AGENT));
                        	resProps.setProperty("MAX_SCRIPT_MONITOR_COUNT", String.valueOf(AgentConstants.agent_MAX_SCRIPT_MONITOR_COUNT));
                        	// Unlike the session id, a checksum encryption failure is only logged,
                        	// so the reply stays SUCCESS but lacks whichever checksum keys were
                        	// not yet set.
                        	try {
                        		resProps.setProperty("FILEOPM_CHECKSUM", AgentUtil.getInstance().getAESEncryptStr(AgentMsiHandler.getInstance().getExactFileChecksum(AgentConstants.AGENT_FILEOPM_VBS)));
                        		resProps.setProperty("FOLDEROPM_CHECKSUM", AgentUtil.getInstance().getAESEncryptStr(AgentMsiHandler.getInstance().getExactFileChecksum(AgentConstants.AGENT_FOLDEROPM_VBS)));
                        		resProps.setProperty("TT_CS", AgentUtil.getInstance().getAESEncryptStr(AgentMsiHandler.getInstance().getExactFileChecksum(AgentConstants.AGENT_TRACETCP)));
					        } catch (Exception jniEx) {
					        	AgentLogger.printErr(4, "[UPDATEMSI::] Error occured on enoding the string using Native code.", jniEx);
					        }
                        	// zipPassword is sent as FileID and then removed from agentDetails.
                        	if(agentDetails.containsKey("zipPassword")) {
                        		resProps.setProperty("FileID", agentDetails.getProperty("zipPassword"));
                        		agentDetails.remove("zipPassword");
                        	}
                        	if(agentDetails.containsKey("sessionID")) {
                            	resProps.setProperty("AGENT_SESSIONID", sessionId);            	
                            }
                        }
                    } else if(regStatus == AgentConstants.AGENTUPGRADE_REQUIRED){
                        // A false result means the upgrade cannot start now, which the log below
                        // reports as a full upgrade vector, so the agent is told to retry.
                        boolean initiateUpgrade = AgentUpgradeHandler.getInstance().checkForUpgrade(agentId,false,true);
                        if(initiateUpgrade){
                        	resProps.setProperty("STATUS", AgentConstants.SUCCESS);
                            resProps.setProperty("ERROR_CODE", "0");
                            resProps.setProperty("INITIATE_AGENT_UPGRADE", "TRUE");
                            // A default-key agent being reupgraded gets its unique id back as
                            // AGENT_KEY, two file checksums (no TT_CS) and its stored session id
                            // and zip password. That session id is sent unencrypted, unlike on the
                            // register path.
                            if(AgentConstants.DEF_AGENTKEY.equals(agentKey)){
                                AgentLogger.printUgrdLog(3,"[ RegisterAgent ] :: Reupgrade Initiated for the Agent: "+agentId);
                                agentKey=agentId;
                                try {
                                	resProps.setProperty("FILEOPM_CHECKSUM", AgentUtil.getInstance().getAESEncryptStr(AgentMsiHandler.getInstance().getExactFileChecksum(AgentConstants.AGENT_FILEOPM_VBS)));
                                	resProps.setProperty("FOLDEROPM_CHECKSUM", AgentUtil.getInstance().getAESEncryptStr(AgentMsiHandler.getInstance().getExactFileChecksum(AgentConstants.AGENT_FOLDEROPM_VBS)));
						        } catch (Exception jniEx) {
						        	AgentLogger.printErr(4, "[UPDATEMSI::] Error occured on enoding the string using Native code.", jniEx);
						        }
                                Properties props = RegisterAgentImpl.getInstance().getPropsForReupgrade(agentId);
                                if(props.containsKey("sessionID")){
                                    resProps.setProperty("AGENT_SESSIONID",props.getProperty("sessionID")); 
                                }
                                if(props.containsKey("zipPassword")){
                                    resProps.setProperty("FileID", props.getProperty("zipPassword")); 
                                }
                            }
                        }else{
                            AgentLogger.printUgrdLog(3,"[ RegisterAgent ] :: Upgrade Vector full. Hence dropping the request for Agent : "+ agentKey);
                            resProps.setProperty("STATUS", AgentConstants.FAILURE);
                            resProps.setProperty("ERROR_CODE", "RETRY");
                            resProps.setProperty("INITIATE_AGENT_UPGRADE","FALSE");
                        }                        
                    }
                }
            } catch (Exception e) {
                // Only these three keys are overwritten, so properties set before the failure,
                // such as the monitor limits, stay in the reply.
                resProps.setProperty("STATUS", AgentConstants.FAILURE);
                resProps.setProperty("ERROR_CODE", "RETRY");  
                resProps.setProperty("INITIATE_AGENT_UPGRADE","FALSE");   
                e.printStackTrace();             
            }
            // Both keys are added on every path that gets past authentication, including the
            // terminate, retry and failure replies.
            resProps.setProperty("AGENT_KEY", agentKey);
            resProps.setProperty("TIMEDIFF", timeDiff);           
            AgentUtil.getInstance().flushResponse(response, resProps);
        }
	}
}

package com.calvodex.opmanager.agent;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.agent.logger.AgentLogger;

import java.io.File;
import java.io.FileInputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.Vector;

/**
 * Class where all the upgrade process requirements are handled 
 */

public class AgentUpgradeHandler {
	
	/**
	 * Upgrade state is held in statics: upgradeVec lists agents whose version differs from the
	 * server's, tempVec the batch already told to upgrade.
	 */
	private static AgentUpgradeHandler handler=null;
	
	private static String winCentralVersion=null;
	private static String linCentralVersion=null;
	
	private static int batchSize=50;
	
	public static Vector upgradeVec=null;
	public static Vector tempVec= null;
	
	//This Flag will be used to check whether the server specific details are updated into the mon-agent Win download file or not. 
	public static volatile boolean isZipUpdated = false;
	
	/**
	 * Returns the shared handler, building it on first use; after shutDown the next call builds a
	 * fresh one and queries the pending agents again.
	 */
	public static synchronized AgentUpgradeHandler getInstance(){
		if (handler == null) {
            synchronized (AgentUpgradeHandler.class) {
                handler = (handler == null) ? new AgentUpgradeHandler() : handler;
            }
        }
		return handler;
	}
	
	private AgentUpgradeHandler() {
		initialize();
	}
	
	//Initialize the Variables used in Upgrade process.
	private void initialize(){
		tempVec = new Vector();
		// Versions must be loaded first, because the pending-agent query binds them as its
		// parameters.
		populateMonAgentVersion();
		//Information about the monitoring agents, which are required to be upgraded.
		upgradeVec = getNotUpgradeAgents();
		
		// Defaults to 50, and a non-numeric setting is ignored. A value of 0 would leave the batch
		// always full, so no agent would be triggered.
		String batchSizeStr = NmsUtil.getParameter("AGENT_UPGRADE_BATCH_SIZE");
		if(batchSizeStr != null && APIUtil.getInstance().isNumber(batchSizeStr)){
			batchSize = Integer.parseInt(batchSizeStr);
		}
		
		AgentLogger.printUgrdLog(3, "[AgentUpgradeHandler]:: Init :: winCentralVersion : " + winCentralVersion + " :: linCentralVersion : " + linCentralVersion);
		AgentLogger.printUgrdLog(3, "batchSize : " + batchSize);
		AgentLogger.printUgrdLog(3, "upgradeVec : " + upgradeVec);
	}
	
	/**
	 * This method will be responsible for removing an agent entry after triggering an update process
	 * @param key
	 */
	public synchronized void removeUpgradeEntry(String key){
		// Clears the agent from both lists, which frees its slot in the batch for another agent.
		try{
			if(tempVec != null){
				tempVec.remove(key);
			}
			if(upgradeVec != null && upgradeVec.contains(key)){
				AgentLogger.printUgrdLog(3, "[AgentUpgradeHandler]:: Going to Remove the Upgrade Request of Agent : " + key);
				upgradeVec.remove(key);
			}
		}catch(Exception re){
			AgentLogger.printUgrdErr(1, "[AgentUpgradeHandler]:: Exception occured while removing the upgrade trigger entry for agent : " + key,re);
		}
	}	
	
	/**
	 * Agent List which will be triggered for upgrade during the  next checking process.
	 * @return upgradeAgentList
	 */
	public synchronized Vector getUpgradeAgentVector(){
		try{
			if(upgradeVec == null){
				return null;
			}
			// This is the live vector, not a copy, so changes made by the caller alter the pending
			// list.
			return upgradeVec;
		}catch(Exception e){
			AgentLogger.printUgrdErr(1, "[AgentUpgradeHandler]:: Exception occured while getting live upgrade agent vector!!!",e);
			return null;
		}
	}
	
	public boolean checkForMEInfraAgentUpgrade(String agentKey, String version) {
		// The getter loads the Linux version if it is not loaded yet. Dots are stripped before
		// comparing, e.g. "12.5.3" becomes "1253", so version must be given without dots to match.
		String linVersion = getLinCentralVersion().replace(".", "");
		boolean isUpdateRequired = !linVersion.equals(version);
		
		return isUpdateRequired && checkForUpgrade(agentKey, true, true);
	}
	
	//All upgrade processes are based on the agent-version.They must be populated with proper value,before executing the update-check process.
	public synchronized boolean checkForUpgrade(String agentKey){
		return checkForUpgrade(agentKey, false, false);
	}
	
	/**
	 * Returns true if an agent is available for Upgrade or Duplicate or intruding agent's entry.
	 * Multiple entry will be handled by forced upgrading.
	 * @param agentKey - though AgentID in immutable, but AGENTKEY will be changed frequent.
	 * @param skipZipCheck - Set this flag as true when adding server specific monitoring Profile details into OpManagerAgent Win download file.
	 * @param isForceUpgrade - adds the agent to the upgrade batch even when it is not in the pending upgrade list.
	 * @return true if the agent should be upgraded now
	 */
	public synchronized boolean checkForUpgrade(String agentKey, boolean skipZipCheck, boolean isForceUpgrade){

		try{
			// Until the Windows download file carries the server details, every check without
			// skipZipCheck answers false and the agent is expected to ask again later.
			if(!skipZipCheck && !isZipUpdated){
				AgentLogger.printUgrdLog(1,"[AgentUpgradeHandler]:: OpManagerAgent Windows DownloadFile is not Updated with server details, hence Skipping upgrade compatability now, will retry for next request...");
				return false;
			}
			// An agent already in the batch gets true again on each query. The batch limit is
			// tested before the pending list and the force flag, so a full batch refuses even
			// forced upgrades. After shutDown tempVec is null and every check here returns false.
			if(tempVec != null){
				//Indicates that the current agent is querying for its "upgrade available status" second time. 
				// (Or) Adds a new entry - 						
				if(tempVec.contains(agentKey))	return true;
				else if(tempVec.size() >= batchSize){
					AgentLogger.printUgrdLog(3, "[AgentUpgradeHandler]:: Upgrade Possibility check skipped due to Agent Upgrade Batch full. Agent : "+ agentKey +" Vector Size : "+ tempVec.size());
					return false;
				}else if(upgradeVec != null && upgradeVec.contains(agentKey)){
					AgentLogger.printUgrdLog(3, "[AgentUpgradeHandler]:: Going to trigger the Upgrade Request for Agent : "+ agentKey +" Vector Size : "+ tempVec.size());
					tempVec.add(agentKey);
					return true;
				}else if(isForceUpgrade){
					AgentLogger.printUgrdLog(3, "[AgentUpgradeHandler]:: Going to trigger forceUpgrade, Add the imprompt Upgrade Request. agentKey : "+ agentKey +" Vector Size: "+ tempVec.size());
					tempVec.add(agentKey);
					return true;
				}
			}
		
		}catch(Exception e){
			AgentLogger.printUgrdErr(1,"[AgentUpgradeHandler]:: Exception occured while checking upgrade availability for agent : "+ agentKey +" skipZipCheck : "+ skipZipCheck + " isForceUpgrade : "+ isForceUpgrade,e);
		}
		// Reached for agents neither pending nor forced, and after any exception.
		return false;
	}
	
	/**
	 * 
	 * @return Version of the Latest existing Windows Monitoring Agent built into server
	 */
	public String getWinCentralVersion(){
		// May still return null when the properties file cannot be read.
		if(winCentralVersion == null){
			populateMonAgentVersion();
		}
		return winCentralVersion;
	}
	/**
	 * 
	 * @return Version of the Latest existing Unix Monitoring Agent built into server
	 */
	public String getLinCentralVersion(){
		if(linCentralVersion == null){
			populateMonAgentVersion();
		}
		return linCentralVersion;
	}
	
	/**
	 * Loads the Windows and Linux agent versions from AgentVersion.properties, if not already loaded.
	 */
	private void populateMonAgentVersion(){
		// Reads the file only while a version is missing; once both are set they stay, even across
		// shutDown, so a changed file is not reread.
		if(winCentralVersion == null || linCentralVersion == null){
			Properties ugdProp = null;
			FileInputStream fis = null;
			try{
				ugdProp = new Properties();
				fis = new FileInputStream(new File(FileConstants.AGENTVERSION_PROPERTIES));
				ugdProp.load(fis);
				AgentLogger.printUgrdLog(3, "[AgentUpgradeHandler]:: AgentVersion.properties : " + ugdProp);
				winCentralVersion = ugdProp.getProperty("winAgentVersion");
				linCentralVersion = ugdProp.getProperty("linAgentVersion");
				AgentLogger.printUgrdLog(4, "RePopulated - winCentralVersion : "+ winCentralVersion + " :: linCentralVersion : "+ linCentralVersion);
			}catch(Exception vx){
				AgentLogger.printUgrdErr(1,"[AgentUpgradeHandler]:: Exception occured while populating monAgents version from AgentVersion.properties file",vx);
			}finally{
				try { if(fis != null) fis.close(); } catch (Exception e1) {e1.printStackTrace();}
			}
		}
	}
	
	/**
	 * @return the AgentKeys of the Agents whose version differs from the server's agent version.
	 */
	private static Vector getNotUpgradeAgents(){
		Vector toRet=null;
		
		String nonugdQuery = "select AGENTKEY from AgentObject where (OS LIKE 'Windows%' AND AGENT_VERSION!=?) OR (OS NOT LIKE 'Windows%' AND AGENT_VERSION!=?)";
		AgentLogger.printUgrdLog(4,"[AgentUpgradeHandler]:: getNotUpgradeAgents - Query : "+ nonugdQuery);
		
		PreparedStatement stmt=null;
		ResultSet rs = null;
		try{
			stmt =  ConnectionPool.getInstance().getPreparedStatement(nonugdQuery);
			stmt.setString(1, winCentralVersion);
			stmt.setString(2, linCentralVersion);
			rs = stmt.executeQuery();
			// Created only after the query runs, so a failed query yields null rather than an
			// empty list.
			toRet = new Vector();
			while(rs.next()){
				// Keys are kept as decimal strings, so lookups must use the same form: key 12
				// matches "12" but not "012".
				toRet.add(String.valueOf(rs.getLong(1)));
			}
			
			AgentLogger.printUgrdLog(4,"[AgentUpgradeHandler]:: getNotUpgradeAgents : "+ toRet);
			
		}catch(Exception ux){
			AgentLogger.printUgrdErr(1,"[AgentUpgradeHandler]:: Exception occured while getting NotUpgraded Agents List", ux);
		}finally{
			try{if(rs!=null) rs.close();}catch(Exception re){re.printStackTrace();}
			try{if(stmt!=null) stmt.close();}catch(Exception se){se.printStackTrace();}
		}
		return toRet;
	}

	/**
	 * Versions and batchSize are left as they are.
	 */
	public void shutDown() {
		try {
			if (upgradeVec != null) {
				upgradeVec = null;
			}

			if (tempVec != null) {
				tempVec = null;
			}

			if (handler != null) {
				handler = null;
			}
		} catch (Exception se) {
			AgentLogger.printUgrdErr(1, "[AgentUpgradeHandler]:: Exception occured while shutting down the Agent Upgrade Handler!!!", se);
		}
	}
}

/*
 * Runs a background loop that writes agents' last-updated times from the shared agentVsTimeMap
 * (agent key to time, both held as numeric strings) into the AgentObject table in one batch. Other
 * code fills the map and notifies waitForUpdate; run starts the ping timer on its first pass and
 * sleeps eight minutes, then flushes every five minutes while the map has entries and waits on the
 * lock while it is empty. currentStatus shows which of these states the loop is in. shutdown stops
 * the loop, wakes a waiting thread, clears the map, cancels the pings and drops the singleton so a
 * later getInstance builds a fresh handler.
 */
package com.calvodex.opmanager.agent;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.agent.logger.AgentLogger;
import com.calvodex.opmanager.agent.utils.AgentSocketNotifier;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;

import java.sql.PreparedStatement;
import java.util.Iterator;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tracks agent availability by persisting the last updated times of the agents
 *
 */
public class AgentAvailabilityHandler implements Runnable{

	private static AgentAvailabilityHandler handler = null; //NO I18N
	public static ConcurrentHashMap agentVsTimeMap = new ConcurrentHashMap();
	//ITOMAgent
	public static ConcurrentHashMap<String,Long> infraAgentSCheckerVsTimeMap = new ConcurrentHashMap<>();
	private static String updateLastUpdatedTimeSql = "UPDATE AgentObject SET LASTUPDATEDTIME=? WHERE AGENTKEY=?"; //NO I18N
	private static int psIDForUpdateLastUpdatedTimeSql = -1;
	static{
		// Resolved once at class load, so every flush reuses the same pooled prepared statement
		// ID.
		psIDForUpdateLastUpdatedTimeSql = ConnectionPool.getInstance().getPreparedStatementID(updateLastUpdatedTimeSql);
	}
	
	public static Object waitForUpdate = new Object();//No I18N
	public static int currentStatus = AgentConstants.THREAD_RUNNABLE; //No I18N
	
	private static boolean isRunnable = true;
	private static boolean isFirstStart = true;
	private static Timer pingTimer = null;
	/** Private constructor **/
	private AgentAvailabilityHandler()
	{
		isRunnable = true;
		AgentLogger.printLog(3,"AgentAvailabilityHandler started....................");//No I18N
	}
	
	/** Instance **/
	public synchronized static AgentAvailabilityHandler getInstance()
	{
		if(handler == null)
		{
			handler = new AgentAvailabilityHandler();
		}
		return handler;
	}

	public void run() {
		while(isRunnable) {
	   	   	try {
       	   		if(isFirstStart) {
       	   			initAgentSocketNotifier();
       	   			// 8*60*1000 is 480,000 ms, so the first flush comes eight minutes after the
       	   			// ping timer starts; isFirstStart turns false only once this sleep completes.
       	   			Thread.sleep(8*60*1000);
       	   			isFirstStart = false;
       	   		}
       	   	}
       	   	catch(Exception e) {
       	   		e.printStackTrace();
       	   	}
	   	   	// With times pending the map is flushed, then the loop sleeps five minutes (THREAD_TIMED_WAITING).
	   	   	// Otherwise it parks on waitForUpdate (THREAD_WAITING) until notified.
	   	   	if(!agentVsTimeMap.isEmpty()) {
	   	   	   	// The flush does not remove entries, so a non-empty map is written again every
	   	   	   	// five minutes until other code removes them or shutdown clears it.
	   	   	   	updateLastUpdatedTime();
	   	   	   	try {
	   	   	   		AgentLogger.printLog(4,"Going to THREAD_TIMED_WAITING for agentVsTimeMap update - Thread ID -"+Thread.currentThread().getId());
	   	   			currentStatus=AgentConstants.THREAD_TIMED_WAITING;
	   	   			Thread.sleep(5*60*1000);
	   	   		}
	   	   		catch(Exception e) {
	   	   			e.printStackTrace();
	   	   		}
	   	   	}
	   	   	else{
	   	   		try {
	   	   			synchronized(waitForUpdate)
	   	   			{
	   	   				currentStatus=AgentConstants.THREAD_WAITING;
	   	   				// Checked again under the lock, so a notify sent since the check above is not lost.
	   	   				if(isRunnable && agentVsTimeMap.isEmpty()) {
	   	   					waitForUpdate.wait();
	   	   				}
	   	   			}
	   	   		} catch (InterruptedException e) {
	   	   			e.printStackTrace();
	   	   		}
	   	   	}
		}
	}

	public void updateLastUpdatedTime(){
		ConnectionPool cp = ConnectionPool.getInstance();
		PreparedStatementWrapper wrapper = null;
		PreparedStatement preparedStmt = null;
		try{
			AgentLogger.printLog(4,"AgentAvailabilityHandle.updateLastUpdatedTime() :: Updating the LastUpdatedTime from cache into DB");

			wrapper = cp.fetchPreparedStatement(psIDForUpdateLastUpdatedTimeSql);
            preparedStmt = wrapper.getPreparedStatement();
            // Both key and value are parsed as long; one non-numeric entry throws before
            // executeBatch, so no row from that pass is written.
            for(Iterator it = agentVsTimeMap.keySet().iterator(); it.hasNext();){
            	String agentName = (String)it.next();
            	String time = (String)agentVsTimeMap.get(agentName);
            	preparedStmt.setLong(1, Long.parseLong(time));
            	preparedStmt.setLong(2, Long.parseLong(agentName));
            	preparedStmt.addBatch();
            }
            
			cp.executeBatch(preparedStmt);
			// On an MSP probe the same map is also sent through ITOMEEDataTransfer after the batch
			// has run.
			if(NmsUtil.isMSPProbe){
				DataObject dObj = new DataObject();
				dObj.setObjectData(agentVsTimeMap);
				ITOMEEDataTransfer.getInstance().sendData(dObj, 385, 2);
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			try{
				// Sits in finally so the pooled statement goes back to the pool whether the batch
				// succeeded or threw.
				cp.returnPreparedStatement(wrapper);
			}catch (Exception ex){
				ex.printStackTrace();
			}
		}
		
	}
	private void initAgentSocketNotifier() {
        try {
            Timer timer = new Timer();
            AgentSocketNotifier agentSocketNotifier = AgentSocketNotifier.getInstance(AgentConstants.PING);
            // The first ping runs after 100 ms and then every pingInterval minutes, so an interval
            // of 5 gives 300,000 ms; the timer is kept in pingTimer so shutdown can cancel it.
            timer.schedule(agentSocketNotifier, 100, (agentSocketNotifier.pingInterval * 60 * 1000));
            pingTimer = timer;
            AgentLogger.printLog(3,"Initiated AgentSocketNotifier Scheduler!!!");
        }
        catch (Exception e) {
            AgentLogger.printErr(3,"Failed to initiate AgentSocketNotifier!!! ", e);
        }
    }

	public void shutdown(){
		try{
			AgentLogger.printLog(3,"AgentAvailabilityHandler shutdown");

			if(isRunnable){
				isRunnable = false;
			}
			
			// notifyAll under the lock wakes a run loop parked in wait; with isRunnable already
			// false it leaves the while loop instead of waiting again.
			synchronized (waitForUpdate) {
				waitForUpdate.notifyAll();
			}
		
			if(!agentVsTimeMap.isEmpty()){
				agentVsTimeMap.clear();
			}
			// The pings stop too; the next start schedules them again.
			if(pingTimer != null){
				pingTimer.cancel();
				pingTimer = null;
				AgentSocketNotifier.getInstance(AgentConstants.PING).cancel();
				isFirstStart = true;
			}
			if(handler != null){
				// Clearing the singleton makes the next getInstance build a new handler, whose
				// constructor sets isRunnable back to true.
				handler = null;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

}

/*
 * Reads the interface polling setup of agent-monitored devices from the database and keeps
 * interface availability in a shared cache. getIntfDetailsForAgentDevice joins SNMPINTERFACE with
 * active IntfStats polled data for one agent. Through populateIntfMap it groups the rows into a
 * map from polling period to a one-element list holding an ifIndex-to-name map, and
 * getIntfMonitoringInterval caps each group at 20 entries by moving into lower period keys.
 * getIntfSpollDetails returns only the ifIndex values whose managed object has status polling
 * enabled. Query errors are printed and whatever was collected so far is returned.
 */
package com.calvodex.opmanager.agent.utils;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.discovery.DiscoveryUtil;
import com.calvodex.opmanager.agent.AgentConstants;
import com.calvodex.opmanager.agent.logger.AgentLogger;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provides utility methods to be used in Interface-Monitoring perspective.
 * 
 *
 */
public class AgentInterfaceUtil {
    
    private static AgentInterfaceUtil utilInstance = null;
    
    /**
     * Lazily created singleton; synchronization keeps concurrent first calls from building two
     * instances. The static methods do not need it.
     */
    public static synchronized AgentInterfaceUtil getInstance() {
        if (utilInstance == null) {
            utilInstance = new AgentInterfaceUtil();
        }
        return utilInstance;
    }
    
    private AgentInterfaceUtil() {
        
    }
    
    /**
     * Fetches all the interfaces of an Agent-Device that are exist in the DB and have been configured for polling in OpManager.
     * 
     * @param moName
     * @return Map
     */
    public static Map getIntfDetailsForAgentDevice(String moName) {
        // Keys are Integer periods; each value is a list whose first element is an
        // ifIndex-string-to-interface-name map.
        Map intfData = new HashMap();
        ResultSet rs = null;
        PreparedStatement stmt = null;
        try {
            String query = "select IFINDEX,PERIOD,si.NAME from SNMPINTERFACE si inner join POLLEDDATA pd " +
            "on si.NAME=pd.PARENTOBJ where pd.NAME='IntfStats' and ACTIVE='true' and AGENT=? ";
            // The statement and result set are closed in the finally block, each in its own try so
            // a failure closing one still closes the other.
            stmt = ConnectionPool.getInstance().getConnection().prepareStatement(query);
            stmt.setString(1, moName);
            rs = stmt.executeQuery();
            while(rs.next()) {
                long ifIndex = rs.getLong(1);
                int period = rs.getInt(2);
                String name = rs.getString(3);
                // Example: three rows with period 300 put all three interfaces into the map under
                // key 300.
                populateIntfMap(ifIndex, period, name, intfData);
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                if(rs != null) {
                    rs.close();
                }
            }
            catch (Exception e) {
                AgentLogger.printErr(4, "getIntfDetailsForAgentDevice :: Failed to close ResultSet!!", e);
            }
            try {
                if(stmt != null) {
                    stmt.close();
                }
            }
            catch (Exception e) {
                AgentLogger.printErr(4, "getIntfDetailsForAgentDevice :: Failed to close Connection Statement!!", e);
            }
        }
        return intfData;
    }
    
    /**
     * Fetches all the interfaces from DB (those are enabled for polling in OpManager), which are specifically those configured for Status-Monitoring.
     * 
     * @param moName
     * @return List
     */
    public static List getIntfSpollDetails(String moName) {
        // Holds Long ifIndex values; it is returned empty if the query fails or matches nothing.
        List intfSpollList = new ArrayList();
        ResultSet rs = null;
        PreparedStatement stmt = null;
        try {
            String query = "select IFINDEX from SNMPINTERFACE si inner join POLLEDDATA pd " +
                    "on si.NAME=pd.PARENTOBJ inner join ManagedObject mo on si.name=mo.name where pd.NAME='IntfStats' and ACTIVE='true'" +
                    " and STATUSPOLLENABLED='true' and AGENT=? ";
            stmt = ConnectionPool.getInstance().getConnection().prepareStatement(query);
            stmt.setString(1, moName);
            rs = stmt.executeQuery();
            while(rs.next()) {
                long ifIndex = rs.getLong(1);
                intfSpollList.add(ifIndex);
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                if(rs != null) {
                    rs.close();
                }
            }
            catch (Exception e) {
                AgentLogger.printErr(4, "getIntfSpollDetails :: Failed to close ResultSet!!", e);
            }
            try {
                if(stmt != null) {
                    stmt.close();
                }
            }
            catch (Exception e) {
                AgentLogger.printErr(4, "getIntfSpollDetails :: Failed to close Connection Statement!!", e);
            }
        }
        return intfSpollList;
    }
    
    private static void populateIntfMap(long ifIndex, int period, String moName, Map data) {
        List list;
        List<Map> actualList;
        Map nameVsIndex;
        // The requested period may be replaced by a lower one when its group is already full.
        period = getIntfMonitoringInterval(data, period);
        if(data.containsKey(period)) {
            actualList = (List)data.get(period);
            // Only the first list element is used; a repeated ifIndex overwrites the earlier name.
            actualList.get(0).put(ifIndex+"", moName);
            data.put(period, actualList);
        }
        else {
            list = new ArrayList();
            nameVsIndex = new HashMap();
            nameVsIndex.put(ifIndex+"", moName);
            list.add(nameVsIndex);
            data.put(period, list);
        }
    }
    
    /**
     * Keeps, in their original order, the devices whose toString name is not agent-monitored.
     */
    public List filterAgentDevicesForBulkIntfDisc(List deviceList) {
        List noAgentDevices = new ArrayList();
        for(Object device : deviceList) {
            if(!APIUtil.getInstance().isAgentMonitoredDevice(device.toString())) {
                noAgentDevices.add(device);
            }
        }
        return noAgentDevices;
    }
    
    // Steps down from the given period until a bucket with fewer than 20 interfaces is found
    private static int getIntfMonitoringInterval(Map data, int period) {
        // Example: with groups 300 and 299 holding 20 entries each and no key 298, this returns
        // 298; if 300 holds 5, it returns 300. With an empty group, the first one checked is kept,
        // while a later one is skipped by one further step.
        int interval = period;
        boolean isFirstIter = true;
        while(data.containsKey(interval)) {
            List intfList = (List)data.get(interval);
            if(intfList == null || intfList.isEmpty()) {
                if(!isFirstIter) {
                    interval--;
                }
                break;
            }
            int size = ((Map)intfList.get(0)).size();
            // The check is for exactly 20, not 20 or more, which works because populateIntfMap
            // fills each group one entry at a time and moves on once it reaches 20.
            if(size != 20) {
                break;
            }
            interval--;
            isFirstIter = false;
        }
        return interval;
    }
    
    public void populateIntfDataInCache(Map data, String agentKey) {
        try {
            // The timestamp is removed from the caller's map even when no device is found for the
            // key.
            String dataCollectedTime = (String)data.remove("DataCollectedTime");
            String moName = AgentDetailsUtil.getDeviceNameForAgentKey(agentKey);
            if(moName != null) {
                List availList = (List) data.get(agentKey);
                Map m = (Map) availList.get(0);
                // The first map under the agent key gets the collected time stored under key -1.
                // The map is then cached by device name, replacing any earlier entry; a missing
                // time or list throws and is only logged.
                m.put(-1, Long.parseLong(dataCollectedTime));
                AgentConstants.intfAvailabilityCache.put(moName, m);
            }
        }
        catch(Exception e) {
            AgentLogger.printErr(3, "populateIntfDataInCache :: Exception thrown while trying to populate Interface Availability Map!!", e);
        }
    }

    
    public static boolean isInterfaceDiscoveryEnabled() {
        try {
            Map intfDiscoveryFilter = DiscoveryUtil.getInstance().getDefIntfFilterMap();
            String intfDiscovery = (String)intfDiscoveryFilter.get("discovery");
            // Only the exact string "true" enables discovery; a missing key or any exception gives
            // false.
            if(!"true".equals(intfDiscovery)) {
                return false;
            }
            else {
                return true;
            }
        }
        catch (Exception e) {
            AgentLogger.printErr(3, "isInterfaceDiscoveryEnabled :: Exception thrown while checking Interface Discovery in Filter!!", e);
            return false;
        }
    }
    
}

/*
 * Registers a Unix agent with the server and prepares the per-agent settings returned to it.
 * isMonitorAdded decides whether the request is a fresh install, a reinstall, a cloned VM or a
 * known agent, and records reinstall or forced addition on the MonitorConfig. addMonitor passes
 * those flags on as "reinstall" and "NewAgentID" properties. setDeviceConfiguration copies the
 * generated session id and zip password into the config, and postAdditionActions caches them by
 * agent key. doExistingMonitorActions later reads them back for a known agent instead of
 * generating new ones.
 */
package com.calvodex.itom.agent.servletImpl;

import com.adventnet.me.opmanager.server.cache.ITOMCacheUtil;
import com.adventnet.me.opmanager.server.util.CustomFieldsDBUtil;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.itom.agent.ITOMAgentRequestProcessor;
import com.calvodex.itom.agent.constants.ITOMAgentConstants;
import com.calvodex.itom.agent.logger.ITOMAgentLogger;
import com.calvodex.opmanager.agent.AgentAvailabilityHandler;
import com.calvodex.opmanager.agent.AgentConstants;
import com.calvodex.opmanager.agent.AgentUpgradeHandler;
import com.calvodex.opmanager.agent.RegisterAgentImpl;
import com.calvodex.opmanager.agent.utils.AgentDetailsUtil;
import com.calvodex.opmanager.agent.utils.AgentUtil;
import com.site24x7.plus.client.api.handler.RegisterAgentHandler;
import com.site24x7.plus.client.util.dto.RaInput;
import com.site24x7.plus.server.util.S247Exception;
import com.site24x7.plus.server.util.S247ServerUtil;
import com.site24x7.plus.server.util.enums.S247ErrorCodes;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ITOMAgentRegisterAgentImpl extends RegisterAgentHandler {
    
    public void setLogRequestId() {
        ITOMAgentRequestProcessor.incrementReqCount(); 
    }
    
    public Long isMonitorAdded(RaInput raInput, MonitorConfig monConfig) throws S247Exception
    {
        String monAgentKey = raInput.getMonAgentKey();
        String agentVersion = raInput.getVersion();
        String domainName = raInput.getDomainName();
        String dnsName = raInput.getHostname();

        // One trailing dot is dropped, as setDeviceProperties does for the stored DNS name.
        if(S247ServerUtil.isNotEmpty(domainName)){dnsName+="."+domainName.replaceAll("\\.$", "");}
        
        // The default key marks an agent with no identity yet. It is accepted only when its
        // version equals the central Linux agent version; otherwise INVALID_AGENT_VERSION is
        // thrown.
        if(ITOMAgentConstants.AGENTKEY_DEF_ITOM.equals(monAgentKey)) {
            if(agentVersion.equals(AgentUpgradeHandler.getInstance().getLinCentralVersion())){
            
                String agentUniqueID = raInput.getAgentUniqueId();
                // Setting agent time for periodical Availability Handler process
                AgentAvailabilityHandler.agentVsTimeMap.put(agentUniqueID, String.valueOf(System.currentTimeMillis()));
                String reInstallAgentKey = null;
                // An earlier install is found first by the unique id, then by DNS name. Its
                // details are deleted and reInstall is set, so the device is added again rather
                // than duplicated.
                if(AgentUtil.isAgentDevice(agentUniqueID)) { reInstallAgentKey = agentUniqueID; }
                else { reInstallAgentKey = AgentDetailsUtil.getAgentKeyForDnsName(dnsName); }
                if(reInstallAgentKey != null) { AgentDetailsUtil.deleteAgentDetails(reInstallAgentKey); monConfig.setReInstall(true); }
                // A null result carries no monitor id. Only the known-agent branch below returns
                // one.
                return null;
            }
            else
            {
                throw new S247Exception(S247ErrorCodes.INVALID_AGENT_VERSION);   
            }
        }
        else if(AgentUtil.isAgentDevice(monAgentKey))
        {
            /** Handling VM Clone case **/
            
            boolean isCloneAgent = false;
            
            // For a known key, a clone is detected in one of two ways, depending on whether a
            // device name is stored.
            String devMoName = AgentDetailsUtil.getDeviceNameForAgentKey(monAgentKey);
            
            /** No device name for the agent key: check for a clone by comparing the DNS name only **/
            
            if(devMoName == null) {
                
                //Get the agent key DNS Name
                Object agentDNSObj = AgentUtil.getAgentProperty(monAgentKey, AgentConstants.COLUMN_DNS);
                // The DNS names are compared case-insensitively. If no DNS is stored, the agent is
                // not treated as a clone.
                if(agentDNSObj != null && !dnsName.equalsIgnoreCase((String)agentDNSObj)) {
                        isCloneAgent = true;
                }
            }
            
            /**
             * A device exists for the agent key. Compare the serial no stored for the device
             * with the serial no sent by the agent. If it does not match, then the device is a clone.
             */
            else {  
                String serialNoInDB = CustomFieldsDBUtil.getInstance().getSerialNoCFsForDevice(devMoName);
                String serialNo = raInput.getSerialNo();
                // Both serials must be present for a mismatch to count, so a missing serial on
                // either side never marks a clone.
                if(serialNoInDB != null && serialNo != null && !serialNo.equalsIgnoreCase(serialNoInDB)) {
                    isCloneAgent = true;
                }
            }
            
            if(isCloneAgent){
                ITOMAgentLogger.printLog(1, "[ITOMAgentRegisterAgentImpl] isMonitorAdded - Identified the Agent as vm clone case., Since Proceeding the New Registration. Agent : "+monAgentKey+" DnsName : "+dnsName);
                // forceAddition makes addMonitor send NewAgentID=YES, giving the clone its own
                // device.
                monConfig.setForceAddition(true);
                return null;
            }
            
            monConfig.setAgentKey(monAgentKey);
            // The key must be numeric; for example, "1234" gives monitor id 1234.
            return Long.parseLong(monAgentKey);
        }
        return null;
    }
    
    public Long addMonitor(RaInput raInput, MonitorConfig monConfig) throws Exception
    {
        Properties agentProps = new Properties();
        setDeviceProperties(agentProps, raInput);
        
        // The session id and the zip password come from two separate generateAgentAuthkey calls,
        // so they are independent values.
        String agentSessionID = AgentUtil.generateAgentAuthkey();
        agentProps.setProperty("agentSessionID", agentSessionID);            
        String zipPassword = AgentUtil.generateAgentAuthkey();
        agentProps.setProperty("zipPassword", zipPassword);
        
        if(monConfig.isForceAddition()) {
            agentProps.setProperty("NewAgentID","YES");   
        }
        if(monConfig.isReInstall()){
            agentProps.setProperty("reinstall","true");   
        }
        
        // setDeviceConfiguration runs only after the device is added. On failure the monitor id is
        // cleared before the bare exception is thrown.
        if(RegisterAgentImpl.getInstance().addAgentDevice(agentProps)){
            setDeviceConfiguration(agentProps, monConfig);
            return monConfig.getMonitorId();
        }else{monConfig.setMonitorId(null);throw new Exception();}
    }
    
    protected void postAdditionActions(){
        // Stores the zip password and session key under the agent key. doExistingMonitorActions
        // reads these same entries back.
        ITOMCacheUtil.getInstance().put(AgentConstants.AGENTZIPPASSWORD,monitorConfig.getAgentKey(),monitorConfig.getZKey());
        AgentConstants.agentKeyVsSessionId.put(monitorConfig.getAgentKey(),monitorConfig.getSessionKey());
    }
    
    public void doExistingMonitorActions()
    {
        String monAgentKey = raInput.getMonAgentKey();
        Properties agentProps = new Properties();
        setDeviceProperties(agentProps, raInput);
        agentProps.setProperty("monagentKey", monAgentKey);
                
        RegisterAgentImpl.getInstance().updateAgentProps(monAgentKey, agentProps);
        
        //Remove auto-upgrade entry (if any)
        AgentUpgradeHandler upgrdHandler = AgentUpgradeHandler.getInstance();
        // When the agent already reports the central version, any pending auto-upgrade entry for
        // it is removed.
        if(raInput.getVersion().equals(upgrdHandler.getLinCentralVersion())){
            upgrdHandler.removeUpgradeEntry(monAgentKey);
        }
        // A known agent reuses the session id and zip password cached at addition rather than
        // getting new ones.
        agentProps.setProperty("agentSessionID", AgentConstants.agentKeyVsSessionId.get(monAgentKey));
        agentProps.setProperty("zipPassword", (String)ITOMCacheUtil.getInstance().get(AgentConstants.AGENTZIPPASSWORD,monAgentKey));
        setDeviceConfiguration(agentProps, monitorConfig);
    }
    
    public void doPostProcessingActions(HttpServletRequest req, HttpServletResponse response){
        // Caches the version reported by the agent against the agent key set in monitorConfig.
        RegisterAgentImpl.getInstance().addAgentVersionInCache(monitorConfig.getAgentKey(),raInput.getVersion());
    }

    private void setDeviceProperties(Properties agentProps, RaInput raInput) {

        String domainName = raInput.getDomainName();
        String dnsName = raInput.getHostname();

        // A single trailing dot on the domain is dropped before joining. For example, host "web01"
        // with domain "lab.local." gives "web01.lab.local"; with an empty domain the bare hostname
        // is kept.
        if(S247ServerUtil.isNotEmpty(domainName))
        {
            int dnLen = domainName.length();
            if(domainName.charAt(dnLen-1) == '.') domainName = domainName.substring(0, dnLen-1);
            dnsName+="."+domainName;
        }
        agentProps.setProperty("monagentDNS",dnsName);
        agentProps.setProperty("agentUniqueID", raInput.getAgentUniqueId());
        agentProps.setProperty("monagentID", raInput.getHostname());
        // The value is server time minus the agent timestamp in milliseconds. A server time of
        // 1000500 against an agent timestamp of 1000000 stores "500".
        agentProps.setProperty("timeDiff",String.valueOf(System.currentTimeMillis() - raInput.getTimestamp()));
        // put keeps the uptime in whatever type getUptime returns, whereas getProperty returns
        // only String values.
        agentProps.put("uttSec", raInput.getUptime());
        agentProps.setProperty("agentVersion",raInput.getVersion());
        agentProps.setProperty("IpAddress", raInput.getIpAddress());
        
        // The MAC address and serial number are added only when non-empty, so absent values leave
        // no key at all.
        if(S247ServerUtil.isNotEmpty(raInput.getMacAddress())){agentProps.setProperty("MACAddress", raInput.getMacAddress());}
        if(S247ServerUtil.isNotEmpty(raInput.getSerialNo())){agentProps.setProperty("serialNo",raInput.getSerialNo());}
        
        agentProps.setProperty("osName", getUNIXDeviceType(raInput.getOsType()));
    }
    
    /**
     * Maps the agent's OS name to a device type, ignoring case; for example, "sunos" gives
     * "Solaris". Null, empty or unlisted names give "Unknown".
     */
    private String getUNIXDeviceType(String agentOS) {
        String type = "Unknown";

        if(agentOS == null || agentOS.isEmpty()) return type;
        
        if (agentOS.equalsIgnoreCase("Linux")) {
            type = "Linux";
        } else if (agentOS.equalsIgnoreCase("SunOS")) {
            type = "Solaris";
        } else if (agentOS.equalsIgnoreCase("AIX")) {
            type = "IBM AIX";
        } else if (agentOS.equalsIgnoreCase("FreeBSD")) {
            type = "Linux FreeBSD";
        } else if (agentOS.equalsIgnoreCase("OSX")) {
            type = "Mac OS";
        }

        return type;
    }
    
    private void setDeviceConfiguration(Properties agentProps,MonitorConfig monConfig) {
        // The agent unique id becomes both the agent key and, parsed as a Long, the monitor id, so
        // it has to be numeric.
        String monAgentKey = agentProps.getProperty("agentUniqueID");
        // The session id fills both the session key and the SKey. The keys are copied only when
        // present in the properties.
        if (agentProps.containsKey("agentSessionID")) {
            monConfig.setSessionKey(agentProps.getProperty("agentSessionID"));
            monConfig.setSKey(agentProps.getProperty("agentSessionID"));
        }
        if(agentProps.containsKey("zipPassword")){
            monConfig.setZKey(agentProps.getProperty("zipPassword"));
        }
        monConfig.setAgentKey(monAgentKey);
        
        monConfig.setMonitorId(Long.parseLong(monAgentKey));
        
        // The poll interval is looked up per agent key.
        monConfig.setPollInterval(AgentDetailsUtil.getDataCollPollIntervalForItomAgent(monAgentKey));
        
        if (NmsUtil.isOPMStandardEdition || NmsUtil.isOPMLiteEdition) {
            monitorConfig.setUptimeMonitor(true);
        }
    }
}

package com.calvodex.itom.agent;

import com.adventnet.me.opmanager.server.util.OnLineDemoXMLParser;
import com.adventnet.start.opm.StartupHandlerUtil;
import com.calvodex.opmanager.agent.AgentRequestHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class ITOMAgentRequestProcessor {

    /**
     * Synchronized on the class so that increments made through this method do not lose updates to
     * the shared counter.
     */
    public static synchronized void incrementReqCount(){
        AgentRequestHandler.itomAgentReqCount += 1L;
    }

    /**
     * Gives an IP-based URL only when the local server's name equals NAT_SERVER_NAME, using
     * SERVER_NAME on a primary and SEC_SERVER_NAME otherwise. Every other case falls back to the
     * primary's name-based URL, even on a secondary.
     */
    public static  String getPrimaryServerWebUrl(){
        if(OnLineDemoXMLParser.getInstance().isOnLineDemo()){
            return"***";
        }
        ConcurrentHashMap agentCache=AgentRequestHandler.agentSettingsCache;
        if(StartupHandlerUtil.getInstance().isPrimaryServer()) {
            if(((String)agentCache.get("SERVER_NAME")).equals(agentCache.get("NAT_SERVER_NAME"))){
                return constructWebUrl((String)agentCache.get("SERVER_PROTOCOL"),(String)agentCache.get("SERVER_IPADDRESS"), (String)agentCache.get("SERVER_PORT"));
            }
        }
        else{
            if(((String)agentCache.get("SEC_SERVER_NAME")).equals(agentCache.get("NAT_SERVER_NAME"))){
                return constructWebUrl((String)agentCache.get("SEC_SERVER_PROTOCOL"),(String)agentCache.get("SEC_SERVER_IPADDRESS"),(String)agentCache.get("SEC_SERVER_PORT"));
            }
        }

        return constructWebUrl((String)agentCache.get("SERVER_PROTOCOL"),(String)agentCache.get("SERVER_NAME"), (String)agentCache.get("SERVER_PORT"));
    }

    /**
     * Pairs the NAT host name with the primary's protocol and port, and yields null when
     * NAT_SERVER_NAME is absent.
     */
    public static  String getNATServerWebUrl(){
        if(OnLineDemoXMLParser.getInstance().isOnLineDemo()){
            return"***";
        }
        ConcurrentHashMap agentCache=AgentRequestHandler.agentSettingsCache;
        return constructWebUrl((String)agentCache.get("SERVER_PROTOCOL"),(String)agentCache.get("NAT_SERVER_NAME"), (String)agentCache.get("SERVER_PORT"));
    }


    public static List  getFailOverServerWebUrlList(){
        List failOverList=new ArrayList();
        if(OnLineDemoXMLParser.getInstance().isOnLineDemo()){
            return failOverList;
        }
        String tempUrl=null;
        ConcurrentHashMap agentCache=AgentRequestHandler.agentSettingsCache;

        // The flags are set below, and the blocks after them append in a fixed order: primary
        // name, secondary name, primary IP, secondary IP. Traced: a primary whose name differs
        // from the NAT name yields [secondary name, primary IP, secondary IP], and a secondary
        // whose name matches yields [primary name, primary IP].
        boolean need_prDns=false,need_prIp=false,need_secDns=false,need_secIp=false;
        if(StartupHandlerUtil.getInstance().isPrimaryServer()) {
            need_secDns=true;
            need_secIp=true;
            if(!((String)agentCache.get("SERVER_NAME")).equals(agentCache.get("NAT_SERVER_NAME"))){
                need_prIp=true;
            }
        }
        else{
            need_prIp=true;
            if(((String)agentCache.get("SEC_SERVER_NAME")).equals(agentCache.get("NAT_SERVER_NAME"))){
                need_prDns=true;
            }
            else{
                need_secDns=true;
                need_secIp=true;
            }
        }


        if(need_prDns){
            tempUrl=constructWebUrl((String)agentCache.get("SERVER_PROTOCOL"),(String)agentCache.get("SERVER_NAME"),(String)agentCache.get("SERVER_PORT"));
            // A null URL means the host entry was missing, so that candidate is dropped and the
            // list can be shorter than the flags suggest.
            if(tempUrl!=null){
                failOverList.add(tempUrl);
            }
        }

        if(need_secDns){
            tempUrl=constructWebUrl((String)agentCache.get("SEC_SERVER_PROTOCOL"),(String)agentCache.get("SEC_SERVER_NAME"),(String)agentCache.get("SEC_SERVER_PORT"));
            if(tempUrl!=null){
                failOverList.add(tempUrl);
            }
        }

        if(need_prIp){
            tempUrl=constructWebUrl((String)agentCache.get("SERVER_PROTOCOL"),(String)agentCache.get("SERVER_IPADDRESS"),(String)agentCache.get("SERVER_PORT"));
            if(tempUrl!=null){
                failOverList.add(tempUrl);
            }
        }

        if(need_secIp){
            tempUrl=constructWebUrl((String)agentCache.get("SEC_SERVER_PROTOCOL"),(String)agentCache.get("SEC_SERVER_IPADDRESS"),(String)agentCache.get("SEC_SERVER_PORT"));
            if(tempUrl!=null){
                failOverList.add(tempUrl);
            }
        }

        return failOverList;
    }

    public static String constructWebUrl(String protocol,String hostName,String port){
        if(hostName!=null){
            StringBuilder webUrl=new StringBuilder();
            if(protocol==null){
                protocol="https"; //No i18N
            }
            webUrl.append(protocol).append("://");//No i18N
            webUrl.append(hostName).append(":");

            if(port==null){
                port="8061";  //No i18N
            }
            webUrl.append(port);
            return webUrl.toString();
        }
        return null;
    }
}

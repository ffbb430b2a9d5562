/*
 * Holds agent identifiers and two flags. isAgentMonitoringAllowed is computed once when the class
 * loads and stays false if that check throws.
 */
package com.calvodex.itom.agent.constants;

import com.adventnet.nms.util.NmsUtil;

public class ITOMAgentConstants {

    public static final String ITOMAGENT_FILE_IDENTIFIER = "millis";
    public static final int ITOMAGENT_FILE_IDENTIFIER_INDEX = 2;
    public static final String AGENTKEY_DEF_ITOM="MEAGENT";
    public static final String LOG_WRAPPER_ITOM="MEInfra_Agent_Wrapper";
    public static boolean dataSaveOnLeastPeriodEnabled = false;
    public static boolean isAgentMonitoringAllowed = false;
    static {
        try{
            // True only for OPM or OPMPLUS editions that are not central.
            isAgentMonitoringAllowed = (NmsUtil.isOPM || NmsUtil.isOPMPLUS) && !NmsUtil.isCentral;
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}

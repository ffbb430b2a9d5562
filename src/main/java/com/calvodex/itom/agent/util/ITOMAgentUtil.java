/*
 * Singleton helper for the ITOM agent: it tests device-criteria file names, supplies fixed
 * load-average instance rows for two CLI graphs, keeps the shared graph-to-device map used for
 * partition monitors added on data collection, and builds the Unix agent deployment commands. The
 * partition map lives in ITOMAgentMetricConstants and holds plain HashSets, so both methods that
 * change it are synchronized on the one instance that getInstance returns. getDeployAgentInfoUnix
 * reads the server URLs from ITOMAgentRequestProcessor and the auth key from AgentUtil, then nests
 * command maps for each platform under one result map.
 */
package com.calvodex.itom.agent.util;

import com.adventnet.me.opmanager.certificate.CertificateUtil;
import com.adventnet.me.opmanager.server.util.OnLineDemoXMLParser;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.itom.agent.ITOMAgentRequestProcessor;
import com.calvodex.itom.agent.constants.ITOMAgentConstants;
import com.calvodex.itom.agent.constants.ITOMAgentMetricConstants;
import com.calvodex.itom.agent.logger.ITOMAgentLogger;
import com.calvodex.opmanager.agent.AgentConstants;
import com.calvodex.opmanager.agent.utils.AgentUtil;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class ITOMAgentUtil{
	
	/**
	 * Singleton instance of the <code>ITOMAgentUtil</code>
	 */
	private static ITOMAgentUtil agentUtil = null;

	/**
	 * Returns singleton instance of the <code>ITOMAgentUtil</code>
	 * 
	 * @return static object of <code>ITOMAgentUtil</code>
	 */
	public static ITOMAgentUtil getInstance() {
		// The null check outside the lock skips locking once the instance exists; the check is
		// repeated inside the lock so two threads that both saw null still create only one
		// instance.
		if (agentUtil == null) {
			synchronized (ITOMAgentUtil.class) {
				agentUtil = (agentUtil == null) ? new ITOMAgentUtil() : agentUtil;
			}
		}

		return agentUtil;
	}
	
	/**
	 * This method checks whether the Device criteria data file name
	 * has "millis" as its second-to-last '_' separated part
	 * @param String fileName
	 * @return true/false
	 */
	public boolean isITOMAgentDCFile(String fileName) {
		try {
			// Splits on every underscore and compares the part that lies
			// ITOMAGENT_FILE_IDENTIFIER_INDEX places from the end; with an index of 2, "a_b_c"
			// splits into three parts and "b" is checked. A null name, or a name with fewer parts
			// than the index, throws, and the catch turns that into false.
			String[] splitList = fileName.split("_");
			if(!ITOMAgentConstants.ITOMAGENT_FILE_IDENTIFIER.equals(splitList[splitList.length-ITOMAgentConstants.ITOMAGENT_FILE_IDENTIFIER_INDEX])) {
				return false;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		return true;
	}

	public static Vector setGraphPreDefinedInstanceList(String grphName) {
		Vector toRet = new Vector();
		// Only the two load-average graphs get rows; any other name, null included, yields an
		// empty Vector. Each row is a two-element Vector of an empty string and the instance name,
		// so three rows come back.
		if("CLI-LoadAverage".equals(grphName) || "CLI-LoadAveragePerProcessor".equals(grphName)) {
			String[] loadPDArray = {"OneMinuteValue","FiveMinutesValue","FifteenMinutesValue"};
			for(int i=0;i<loadPDArray.length;i++) {
				Vector vec = new Vector();
				vec.addElement("");
				vec.addElement(loadPDArray[i]);
				toRet.add(vec);
			}
		}
		return toRet;
	}
	
	public synchronized void scheduleForPartitionAddition(String grphName, String devMoName) {
		ConcurrentHashMap<String,HashSet<String>> addPartitionDevMap = ITOMAgentMetricConstants.linAgentVsDiskPartitions;
		// A graph seen for the first time gets a new set holding the device; later calls add to
		// that set, and a repeated device is kept once.
		HashSet<String> devSet = addPartitionDevMap.get(grphName);
		if(devSet == null) {
			devSet = new HashSet<>();
			devSet.add(devMoName);
			addPartitionDevMap.put(grphName, devSet);
		}else {
			devSet.add(devMoName);
		}
		ITOMAgentLogger.printLog(4, "[AddMonitor] ITOMAgentUtil.scheduleForPartitionAddition :: Partition Monitor " + grphName + " scheduled for DC based Addition. DeviceName "+ devMoName);
	}
	
	public synchronized void removeAddPartitionForDevice(String devMoName) {
		ConcurrentHashMap<String,HashSet<String>> addPartitionDevMap = ITOMAgentMetricConstants.linAgentVsDiskPartitions;
		// Removes the device from every graph's set but leaves emptied sets in the map; it holds
		// the same instance lock as the method above because the sets are plain HashSets.
		addPartitionDevMap.forEach((grpName,devSet)  -> {
			devSet.remove(devMoName);
		});
	}
	
	public Map getDeployAgentInfoUnix() {
		Map deployInfo = new HashMap();
		try {
			String primaryServerWebUrl = ITOMAgentRequestProcessor.getPrimaryServerWebUrl();

			String natServerWebUrl = ITOMAgentRequestProcessor.getNATServerWebUrl();

			// The installer is downloaded from the NAT server URL, or from the primary server URL
			// when no NAT server is set, while -host below carries the primary server URL.
			String agentInstWebClientUrl = (natServerWebUrl != null ? natServerWebUrl : primaryServerWebUrl) + AgentConstants.AGENT_UNIX_INSTALLER_URL + "/"
					+ AgentConstants.AGENT_UNIX_INSTALLER_SCRIPT;

			String agentMasterAuthKey = AgentUtil.getMonAgentAuthKey();

			// Only when HTTPS is on and the certificate is self-signed do the run, wget and curl
			// commands gain the flags that skip certificate checks (-nocheckcert,
			// --no-check-certificate and -k).
			boolean isOPMCertificateSelfSigned = NmsUtil.isHttpsEnabled()
					&& CertificateUtil.getInstance().isSelfSigned();

			StringBuilder ddAgentUrl = new StringBuilder();
			if (AgentConstants.isOPMWindows) {
				ddAgentUrl.append("https://www.vendor.example/network-monitoring/unix-agent-download.html?utm_source=inproduct");
			} else {
				ddAgentUrl.append("https://www.vendor.example/network-monitoring/unix-agent-download.html?utm_source=inproduct");
			}

			StringBuilder runCmdStr = new StringBuilder();
			// The run command always carries the master auth key, the installer path as -dpath and
			// the primary URL as -host; the NAT and secondary host options follow only when they
			// are present.
			runCmdStr.append("bash ").append(AgentConstants.AGENT_UNIX_INSTALLER_SCRIPT)
					.append(" -i -key=").append(agentMasterAuthKey).append(" -agent_type=server -automation=true -ts_audit -dpath=")
					.append(AgentConstants.AGENT_UNIX_INSTALLER_URL)
					.append("/ -host=").append(primaryServerWebUrl);	// NO I18N
			if (natServerWebUrl != null) {
				runCmdStr.append(" -nat_server=" + natServerWebUrl);
			}
			List failoverWebList = ITOMAgentRequestProcessor.getFailOverServerWebUrlList();
			// Failover URLs are comma-joined into one option, so two entries h1 and h2 give "
			// -secondary_hosts=h1,h2".
			if (failoverWebList.size() > 0) {
				runCmdStr.append(" -secondary_hosts=");
				runCmdStr.append(String.join(",",failoverWebList));
			}
			if (isOPMCertificateSelfSigned) {
				runCmdStr.append(" -nocheckcert");
			}

			StringBuilder wget_ddInstallerStr = new StringBuilder();
			// Linux and FreeBSD share this wget line, which writes to a fixed file name, while the
			// curl line used for OS X writes to AGENT_UNIX_INSTALLER_SCRIPT.
			wget_ddInstallerStr.append("wget -O OpManagerFullStackAgent_LinuxIns.sh " + agentInstWebClientUrl);
			if (isOPMCertificateSelfSigned) {
				wget_ddInstallerStr.append(" --no-check-certificate");
			}

			StringBuilder curl_ddInstallerStr = new StringBuilder();
			curl_ddInstallerStr.append("curl -o " + AgentConstants.AGENT_UNIX_INSTALLER_SCRIPT + " " + agentInstWebClientUrl);
			if (isOPMCertificateSelfSigned) {
				curl_ddInstallerStr.append(" -k");
			}

			// ###############
			// ###Common Info -- Replaced in Linux, FreeBSD and Script format
			// ###############
			Map<String, String> commonInfo = new HashMap<String, String>();
			// In the online demo the download page link and the extract command are left out, so
			// "common" then holds only the run command.
			if (!OnLineDemoXMLParser.getInstance().isOnLineDemo()) {
				commonInfo.put(AgentConstants.CMD_DDAGENTURL, ddAgentUrl.toString());
				// ###############
				// ###Unix Agent Extract Command
				// ###############
				commonInfo.put(AgentConstants.CMD_EXTRACT,
						"sudo tar -xvzf " + AgentConstants.AGENT_UNIX_INSTALLER_TAR + " -C " + new File(AgentConstants.AGENT_UNIX_PATH).getCanonicalPath());
			}

			// The run command is stored in every mode, demo or not.
			commonInfo.put(AgentConstants.CMD_RUN, runCmdStr.toString());
			// Each section is wrapped unmodifiable, so callers can read the command maps but not
			// change them.
			deployInfo.put("common", Collections.unmodifiableMap(commonInfo));

			// ###############
			// ###Linux Info
			// ###############
			Map<String, String> linuxInfo = new HashMap<String, String>();
			linuxInfo.put(AgentConstants.CMD_DDINSTALLER, wget_ddInstallerStr.toString());
			deployInfo.put(AgentConstants.UNIX_LINUX, Collections.unmodifiableMap(linuxInfo));

			// ###############
			// ###FreeBSD
			// ###############
			Map<String, String> bsdInfo = new HashMap<String, String>();
			bsdInfo.put(AgentConstants.CMD_DDINSTALLER, wget_ddInstallerStr.toString());
			deployInfo.put(AgentConstants.UNIX_FREEBSD, Collections.unmodifiableMap(bsdInfo));

			// ###############
			// ###OSX (OS X) -- only CURL
			// ###############
			Map<String, String> osxInfo = new HashMap<String, String>();
			osxInfo.put(AgentConstants.CMD_DDINSTALLER, curl_ddInstallerStr.toString());
			deployInfo.put(AgentConstants.UNIX_OSX, Collections.unmodifiableMap(osxInfo));
		} catch (Exception de) {
			// On any failure the partly filled map is returned as it stands: sections added before
			// the exception stay, later ones are missing, and an early failure gives an empty map.
			ITOMAgentLogger.printErr(1, "[DEPLOYINFO UNIX]:: Exception occured while constructing DeployAgent Info for Unix", de);// NO I18N
		}
		return deployInfo;
	}
	
}

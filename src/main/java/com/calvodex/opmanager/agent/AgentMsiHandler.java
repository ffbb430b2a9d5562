package com.calvodex.opmanager.agent;

import com.calvodex.itom.agent.ITOMAgentRequestProcessor;
import com.calvodex.opmanager.agent.logger.AgentLogger;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.json.JSONObject;

/**
 * Keeps the agent download files: the server details in the Windows agent download, and the
 * checksums of the files agents fetch.
 */
public class AgentMsiHandler {

	private static AgentMsiHandler handler = null;

	public static synchronized AgentMsiHandler getInstance() {
		if (handler == null) {
			handler = new AgentMsiHandler();
		}
		return handler;
	}

	/**
	 * Writes this server's primary and failover URLs into the Windows agent download; upgrades are
	 * offered only once that is done.
	 */
	private AgentMsiHandler() {
		try {
			JSONObject serverInfo = new JSONObject();
			serverInfo.put("primaryServer", ITOMAgentRequestProcessor.getPrimaryServerWebUrl());
			serverInfo.put("failoverServers", ITOMAgentRequestProcessor.getFailOverServerWebUrlList());
			File serverInfoFile = new File(AgentConstants.AGENT_JSON_PATH);
			serverInfoFile.getParentFile().mkdirs();
			Files.write(serverInfoFile.toPath(), serverInfo.toString().getBytes(StandardCharsets.UTF_8));
			AgentUpgradeHandler.isZipUpdated = true;
			AgentLogger.printLog(3, "[UPDATEMSI::] Server details updated in " + AgentConstants.AGENT_JSON_PATH);
		} catch (Exception e) {
			AgentLogger.printErr(1, "[UPDATEMSI::] Exception occured while updating the server details of the agent download", e);
		}
	}

	/**
	 * @return SHA-256 (hex) of the agent file of that name, or null when there is none. An "arm_"
	 *         name lies in the ARM upgrader folder without the prefix, a .tar.gz in the Unix
	 *         upgrader folder, any other in the download folder.
	 */
	public String getExactFileChecksum(String fileName) {
		File file;
		if (fileName.startsWith("arm_")) {
			file = new File(AgentConstants.AGENT_UNIX_UPGRADER_ARM_PATH, fileName.substring("arm_".length()));
		} else if (fileName.endsWith(".tar.gz")) {
			file = new File(AgentConstants.AGENT_UNIX_UPGRADER_PATH, fileName);
		} else {
			file = new File(AgentConstants.AGENT_DLD_DIR, fileName);
		}
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath())));
		} catch (Exception e) {
			AgentLogger.printErr(1, "[UPDATEMSI::] Checksum not available for the agent file : " + file, e);
			return null;
		}
	}
}

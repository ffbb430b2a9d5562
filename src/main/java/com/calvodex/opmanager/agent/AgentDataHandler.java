package com.calvodex.opmanager.agent;

import com.adventnet.nms.util.PureUtils;
import com.calvodex.opmanager.agent.logger.AgentLogger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.servlet.http.HttpServletRequest;

/**
 * Stores the data files agents upload, under agent/data/<agent key> in the server home.
 */
public class AgentDataHandler {

	private static AgentDataHandler handler = null;

	public static synchronized AgentDataHandler getInstance() {
		if (handler == null) {
			handler = new AgentDataHandler();
		}
		return handler;
	}

	private AgentDataHandler() {
	}

	/**
	 * Writes the request body, byte for byte, to a file of that name in the agent's folder.
	 */
	public void persistData(String agentKey, String fileName, HttpServletRequest request) throws IOException {
		File agentDir = new File(PureUtils.rootDir + File.separator + "agent" + File.separator + "data", agentKey);
		agentDir.mkdirs();
		try (InputStream in = request.getInputStream()) {
			Files.copy(in, new File(agentDir, fileName).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		AgentLogger.printLog(4, "[AgentDataHandler]:: Stored " + fileName + " of agent : " + agentKey);
	}
}

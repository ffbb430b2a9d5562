package com.calvodex.opmanager.agent.utils;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.itom.plugin.PluginFrameworkUtil;
import com.calvodex.opmanager.agent.AgentConstants;
import com.calvodex.opmanager.agent.logger.AgentLogger;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Base64;
import java.util.Properties;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Common helpers of the agent requests: sessions, responses and the stored agent details.
 */
public class AgentUtil {

    private static AgentUtil agentUtil = null;

    public static synchronized AgentUtil getInstance() {
        if (agentUtil == null) {
            agentUtil = new AgentUtil();
        }
        return agentUtil;
    }

    private AgentUtil() {
    }

    /**
     * The session sent as the AgentConstants.SESSION_KEY parameter, else as that header.
     */
    public static String getAgentSessionId(HttpServletRequest request) {
        String sessionId = request.getParameter(AgentConstants.SESSION_KEY);
        return sessionId != null ? sessionId : request.getHeader(AgentConstants.SESSION_KEY);
    }

    public static boolean checkIfSessionIdExists(String sessionId, String agentKey) {
        return sessionId != null && sessionId.equals(AgentConstants.agentKeyVsSessionId.get(agentKey));
    }

    public static void sendUnAuthorizedErrResponse(HttpServletResponse response) {
        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        response.setHeader("STATUS", AgentConstants.FAILURE);
        response.setHeader("errorCode", AgentConstants.ERR_UNAUTHORIZED_REQ);
    }

    /**
     * Server time minus the agent's, in ms; AgentConstants.ZERO when the stamp is not a number.
     */
    public static String calculateTimeDiff(String timeStamp) {
        try {
            return String.valueOf(System.currentTimeMillis() - Long.parseLong(timeStamp));
        } catch (Exception e) {
            return AgentConstants.ZERO;
        }
    }

    public static boolean isAgentDevice(String agentKey) {
        return getAgentProperty(agentKey, "AGENTKEY") != null;
    }

    /**
     * That column of the agent's AgentObject row, or null. Agent keys are numeric, so any other
     * key has no row.
     */
    public static Object getAgentProperty(String agentKey, String column) {
        try {
            return queryValue("SELECT " + column + " FROM AgentObject WHERE AGENTKEY=?", Long.parseLong(agentKey));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The first column of the first row the query finds for that value, or null.
     */
    static Object queryValue(String sql, Object value) {
        try (PreparedStatement stmt = ConnectionPool.getInstance().getPreparedStatement(sql)) {
            stmt.setObject(1, value);
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next() ? rs.getObject(1) : null;
            }
        } catch (Exception e) {
            AgentLogger.printErr(1, "[AgentUtil]:: Exception occured while running : " + sql, e);
            return null;
        }
    }

    public static String generateAgentAuthkey() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * The server's agent communication key: agents install and first register with it.
     */
    public static String getMonAgentAuthKey() {
        return PluginFrameworkUtil.getInstance().getCommunicationKey("AGENT");
    }

    public Properties getRequestParameters(HttpServletRequest request) {
        Properties params = new Properties();
        request.getParameterMap().forEach((name, values) -> params.setProperty(name, values[0]));
        return params;
    }

    /**
     * AES-GCM under the SHA-256 of the communication key; Base64 of the IV followed by the cipher
     * text.
     */
    public String getAESEncryptStr(String value) throws Exception {
        byte[] key = MessageDigest.getInstance("SHA-256").digest(getMonAgentAuthKey().getBytes(StandardCharsets.UTF_8));
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
    }

    /**
     * Writes the properties as the response body, in the properties file format.
     */
    public void flushResponse(HttpServletResponse response, Properties props) throws IOException {
        PrintWriter out = response.getWriter();
        props.store(out, null);
        out.flush();
    }
}

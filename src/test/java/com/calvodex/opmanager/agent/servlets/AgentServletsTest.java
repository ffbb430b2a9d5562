/*
 * Drives RegisterAgent and AgentActionServlet through doPost with mocked requests and responses.
 * Registration answers are Properties text written to the body; file monitor alerts return a short
 * body; refusals set headers or a 401 status and never get the writer. startModule runs once for
 * the class: it prepares the download files whose checksums registration reports, stores one agent
 * row, and only then calls RegisterAgent.init. The helpers seed rows and session entries, read
 * single database values, recompute checksums and decrypt encrypted fields for comparison.
 */
package com.calvodex.opmanager.agent.servlets;

import static com.calvodex.opmanager.agent.TestData.body;
import static com.calvodex.opmanager.agent.TestData.request;
import static com.calvodex.opmanager.agent.TestData.sql;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.nms.eventdb.Event;
import com.adventnet.nms.eventdb.EventMgr;
import com.calvodex.opmanager.agent.AgentConstants;
import com.calvodex.opmanager.agent.AgentUpgradeHandler;
import com.calvodex.opmanager.agent.utils.AgentUtil;

import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletResponse;

import org.junit.BeforeClass;
import org.junit.Test;

public class AgentServletsTest {

    private static final Path DOWNLOAD = Paths.get(AgentConstants.AGENT_DLD_DIR);

    @BeforeClass
    public static void startModule() throws Exception {
        Files.createDirectories(DOWNLOAD);
        // These three files come back as FILEOPM_CHECKSUM, FOLDEROPM_CHECKSUM and TT_CS. An
        // existing file is left as it is, since checksum reads whatever is on disk.
        for (String name : new String[] { "FileOPM.vbs", "FolderOPM.vbs", "tracetcp.exe" }) {
            if (!Files.exists(DOWNLOAD.resolve(name))) {
                Files.writeString(DOWNLOAD.resolve(name), "content of " + name);
            }
        }
        // Inserted before init, so the next test shows that a row stored before startup is
        // accepted with its stored session.
        sql("INSERT INTO AgentObject (AGENTKEY, SESSIONID, ZIPPASSWORD) VALUES (1700000000100, 'stored-session', 'stored-zip')");
        new RegisterAgent().init();
    }

    @Test
    public void agentStoredBeforeTheModuleStartsIsAcceptedWithItsStoredSession() throws Exception {
        // These extra pairs replace the defaults that register sets for monagentKey and the
        // session.
        Properties answer = register("1700000000100", AgentUpgradeHandler.getInstance().getWinCentralVersion(),
                "monagentKey", "1700000000100", AgentConstants.SESSION_KEY, "stored-session");
        assertEquals("success", answer.getProperty("STATUS"));
        assertEquals("1700000000100", answer.getProperty("AGENT_KEY"));
        // FileID echoes the row's ZIPPASSWORD.
        assertEquals("stored-zip", answer.getProperty("FileID"));
    }

    @Test
    public void newWindowsAgentRegistersAndGetsItsKeySessionAndChecksums() throws Exception {
        // Registering at the central Windows version means no upgrade is initiated.
        Properties answer = register("1700000000101", AgentUpgradeHandler.getInstance().getWinCentralVersion());

        assertEquals("success", answer.getProperty("STATUS"));
        assertEquals("FALSE", answer.getProperty("INITIATE_AGENT_UPGRADE"));
        assertEquals("1700000000101", answer.getProperty("AGENT_KEY"));
        // The session comes back encrypted and must decrypt to the session held in
        // agentKeyVsSessionId.
        assertEquals(AgentConstants.agentKeyVsSessionId.get("1700000000101"), decrypt(answer.getProperty("AGENT_SESSIONID")));
        assertEquals(value("SELECT ZIPPASSWORD FROM AgentObject WHERE AGENTKEY=1700000000101"), answer.getProperty("FileID"));
        assertEquals("127.0.0.1", value("SELECT IPADDRESS FROM AgentObject WHERE AGENTKEY=1700000000101"));
        assertEquals(checksum("FileOPM.vbs"), decrypt(answer.getProperty("FILEOPM_CHECKSUM")));
        assertEquals(checksum("FolderOPM.vbs"), decrypt(answer.getProperty("FOLDEROPM_CHECKSUM")));
        assertEquals(checksum("tracetcp.exe"), decrypt(answer.getProperty("TT_CS")));
    }

    @Test
    public void registrationWithoutSessionOrKeyOrWithBadSessionIsRefused() throws Exception {
        HttpServletResponse noSession = mock(HttpServletResponse.class);
        // A missing session sets a failure header and "Parameters are Invalid"; the same happens
        // at 505 when monagentKey is missing.
        new RegisterAgent().doPost(request("monagentKey", "OPMAGENT"), noSession);
        verify(noSession).setHeader("STATUS", "failure");
        verify(noSession).setHeader("errorCode", "Parameters are Invalid");
        verify(noSession, never()).getWriter();

        HttpServletResponse noKey = mock(HttpServletResponse.class);
        new RegisterAgent().doPost(request(AgentConstants.SESSION_KEY, AgentUtil.getMonAgentAuthKey()), noKey);
        verify(noKey).setHeader("errorCode", "Parameters are Invalid");
        verify(noKey, never()).getWriter();

        AgentConstants.agentKeyVsSessionId.put("1700000000102", "session-102");
        // A wrong session gets 401 whether the key is the generic OPMAGENT or a known key that has
        // its own session.
        for (String agentKey : new String[] { "OPMAGENT", "1700000000102" }) {
            HttpServletResponse response = mock(HttpServletResponse.class);
            new RegisterAgent().doPost(request("monagentKey", agentKey, AgentConstants.SESSION_KEY, "wrong",
                    "agentUniqueID", "1700000000102", "agentVersion", "12.8.100"), response);
            verify(response).setStatus(401);
            verify(response).setHeader("errorCode", AgentConstants.ERR_UNAUTHORIZED_REQ);
            verify(response, never()).getWriter();
        }
    }

    @Test
    public void registrationTerminatesNewerAgentsAndVirtualHosts() throws Exception {
        // 12.8.101 is newer than the central version: the agent is terminated, AGENT_KEY falls
        // back to OPMAGENT and no row is stored.
        Properties newer = register("1700000000103", "12.8.101");
        assertEquals("failure", newer.getProperty("STATUS"));
        assertEquals("TERMINATE_AGENT", newer.getProperty("ERROR_CODE"));
        assertEquals("OPMAGENT", newer.getProperty("AGENT_KEY"));
        assertNull(value("SELECT AGENTKEY FROM AgentObject WHERE AGENTKEY=1700000000103"));

        // A virtual host is terminated without a session, but unlike the newer agent its row is
        // kept.
        Properties virtual = register("1700000000104", AgentUpgradeHandler.getInstance().getWinCentralVersion(), "isVirtualHost", "true");
        assertEquals("failure", virtual.getProperty("STATUS"));
        assertEquals("TERMINATE_AGENT", virtual.getProperty("ERROR_CODE"));
        assertNull(virtual.getProperty("AGENT_SESSIONID"));
        assertNotNull(value("SELECT AGENTKEY FROM AgentObject WHERE AGENTKEY=1700000000104"));
    }

    @Test
    public void olderAgentIsToldToUpgradeUntilTheBatchIsFull() throws Exception {
        // The batch size takes effect only once shutDown replaces the handler; finally clears the
        // property again.
        System.setProperty("AGENT_UPGRADE_BATCH_SIZE", "1");
        AgentUpgradeHandler.getInstance().shutDown();
        try {
            Properties first = register("1700000000105", "12.7.100");
            assertEquals("success", first.getProperty("STATUS"));
            assertEquals("TRUE", first.getProperty("INITIATE_AGENT_UPGRADE"));
            assertEquals("1700000000105", first.getProperty("AGENT_KEY"));

            // The second older agent finds the single slot taken and gets RETRY; the first still
            // gets TRUE when it registers again.
            Properties second = register("1700000000106", "12.7.100");
            assertEquals("failure", second.getProperty("STATUS"));
            assertEquals("RETRY", second.getProperty("ERROR_CODE"));
            assertEquals("FALSE", second.getProperty("INITIATE_AGENT_UPGRADE"));

            assertEquals("TRUE", register("1700000000105", "12.7.100").getProperty("INITIATE_AGENT_UPGRADE"));
        } finally {
            System.clearProperty("AGENT_UPGRADE_BATCH_SIZE");
        }
    }

    @Test
    public void fileMonitorAlertRaisesDownEventAndStoresStatus() throws Exception {
        String agentKey = knownAgent(1700000000201L, 201, 1);
        fileMonitor(201, "$MONITOR matched $CURRENTVALUE $STRINGCOUNT times");

        // The message "3" is the match count. The template fills in the monitor name, the string
        // in quotes and the count 3, the alarm code ends in DOWN_201, and severity 2 is stored as
        // the status.
        assertEquals("SUCCESS", alert(agentKey, "201", "3", "2"));

        Event event = lastEvent();
        assertEquals("FileMonitor_FileContains_DOWN_201", event.getAlarmCode());
        assertEquals(2, event.getSeverity());
        assertEquals("app log matched 'error' 3 times", event.getText());
        assertEquals(2, value("SELECT STATUS FROM FILEMONITORS WHERE FILEMONITORID=201"));
    }

    @Test
    public void fileMonitorAlertCodesSelectTheMessage() throws Exception {
        String agentKey = knownAgent(1700000000202L, 202, 1);
        fileMonitor(202, "$MONITOR: $STRINGCOUNT x $CURRENTVALUE");

        // A negative message code picks a fixed text: -2 gives an UP event with severity 5 even
        // though 1 was sent, -1 gives "not found" and -6 gives "could not be matched". The
        // non-numeric "many" uses the template with a count of -1.
        alert(agentKey, "202", "-2", "1");
        Event up = lastEvent();
        assertEquals("FileMonitor_FileContains_UP_202", up.getAlarmCode());
        assertEquals(5, up.getSeverity());
        assertEquals("File /var/log/app.log of monitor app log is available.", up.getText());
        assertEquals(5, value("SELECT STATUS FROM FILEMONITORS WHERE FILEMONITORID=202"));

        alert(agentKey, "202", "-1", "3");
        assertEquals("File /var/log/app.log of monitor app log is not found.", lastEvent().getText());
        alert(agentKey, "202", "-6", "3");
        assertEquals("The pattern of monitor app log could not be matched in file /var/log/app.log.", lastEvent().getText());
        alert(agentKey, "202", "many", "3");
        assertEquals("app log: -1 x 'error'", lastEvent().getText());
    }

    @Test
    public void fileMonitorAlertIsIgnoredForUnmappedAgentOrDeviceInMaintenance() throws Exception {
        // moid -1 leaves the agent without a device, and state 2 marks the other agent's device,
        // 204, as in maintenance. For both, the body is empty, no event is added and no status is
        // stored.
        String unmapped = knownAgent(1700000000203L, -1, 1);
        String inMaintenance = knownAgent(1700000000204L, 204, 2);
        fileMonitor(203, "$MONITOR");
        int events = EventMgr.emgr.events.size();

        assertEquals("", alert(unmapped, "203", "3", "2"));
        assertEquals("", alert(inMaintenance, "203", "3", "2"));
        assertEquals(events, EventMgr.emgr.events.size());
        assertNull(value("SELECT STATUS FROM FILEMONITORS WHERE FILEMONITORID=203"));
    }

    @Test
    public void fileMonitorAlertFailsOnBadMonitorIdAndRefusesBadSession() throws Exception {
        String agentKey = knownAgent(1700000000205L, 205, 1);
        int events = EventMgr.emgr.events.size();

        // A non-numeric monitorId answers FAILED and adds no event.
        assertEquals("FAILED", alert(agentKey, "abc", "3", "2"));
        assertEquals(events, EventMgr.emgr.events.size());

        HttpServletResponse response = mock(HttpServletResponse.class);
        new AgentActionServlet().doPost(request("agentKey", agentKey, AgentConstants.SESSION_KEY, "wrong",
                "operation", "triggerFileMonitoringAlert", "monitorId", "205", "message", "3", "alarmSeverity", "2"), response);
        verify(response).setStatus(401);
        verify(response).setHeader("errorCode", AgentConstants.ERR_UNAUTHORIZED_REQ);
        verify(response, never()).getWriter();
    }

    /** A Windows agent on 127.0.0.1 posting with the communication key as its session. */
    private static Properties register(String agentId, String version, String... more) throws Exception {
        List<String> params = new ArrayList<>(List.of("monagentKey", "OPMAGENT",
                AgentConstants.SESSION_KEY, AgentUtil.getMonAgentAuthKey(), "agentUniqueID", agentId,
                "agentVersion", version, "osName", "Windows", "IpAddress", "127.0.0.1"));
        // The extra pairs go after the defaults. request puts each name into a map and restubs
        // getParameter, so a repeated name takes the later value.
        params.addAll(List.of(more));
        HttpServletResponse response = mock(HttpServletResponse.class);
        StringWriter body = body(response);
        new RegisterAgent().doPost(request(params.toArray(new String[0])), response);
        // The body is read as Properties text, in key=value lines.
        Properties answer = new Properties();
        answer.load(new StringReader(body.toString()));
        return answer;
    }

    /** A registered agent with session "session-KEY", mapped to a device of that state (moid -1: unmapped). */
    private static String knownAgent(long agentKey, long moid, int state) throws Exception {
        // A moid of 0 or less adds no ManagedObject row. The session entry is what
        // AgentActionServlet checks, and alert sends "session-" plus the key to match it.
        if (moid > 0) {
            sql("INSERT INTO ManagedObject (MOID, NAME, DISPLAYNAME, CATEGORY, STATUS, STATE) VALUES ("
                    + moid + ", 'dev-" + moid + "', 'Device " + moid + "', 'Server', 5, " + state + ")");
        }
        sql("INSERT INTO AgentObject (AGENTKEY, MOID, IPADDRESS) VALUES (" + agentKey + ", " + moid + ", '127.0.0.1')");
        AgentConstants.agentKeyVsSessionId.put(String.valueOf(agentKey), "session-" + agentKey);
        return String.valueOf(agentKey);
    }

    private static void fileMonitor(long id, String message) throws Exception {
        // The three rows share one id across monitor, association and contains-values. The message
        // is placed in the SQL as it stands, so a template must not contain a single quote.
        sql("INSERT INTO FILEMONITORS (FILEMONITORID, MONITORNAME, FILEPATH) VALUES (" + id + ", 'app log', '/var/log/app.log')",
                "INSERT INTO FILECONTAINSASSOCIATION (FILEASSOCIATIONID, COMMONPOLLID) VALUES (" + id + ", " + id + ")",
                "INSERT INTO FILECONTAINSVALUES (FILECONTAINSID, STRINGVALUE, MESSAGE, FAILURETHRESHOLD) VALUES ("
                        + id + ", 'error', '" + message + "', '1')");
    }

    private static String alert(String agentKey, String monitorId, String message, String severity) throws Exception {
        HttpServletResponse response = mock(HttpServletResponse.class);
        StringWriter body = body(response);
        new AgentActionServlet().doPost(request("agentKey", agentKey, AgentConstants.SESSION_KEY, "session-" + agentKey,
                "operation", "triggerFileMonitoringAlert", "monitorId", monitorId, "message", message,
                "alarmSeverity", severity), response);
        // trim removes any surrounding whitespace, such as a trailing line break, before the body
        // is compared.
        return body.toString().trim();
    }

    private static Event lastEvent() {
        List<Event> events = EventMgr.emgr.events;
        // Takes the most recently added event; this throws if the list is empty.
        return events.get(events.size() - 1);
    }

    private static Object value(String query) throws Exception {
        try (Statement stmt = ConnectionPool.getInstance().getConnection().createStatement();
                ResultSet rs = stmt.executeQuery(query)) {
            // Returns the first column of the first row, or null when no row matches.
            return rs.next() ? rs.getObject(1) : null;
        }
    }

    private static String checksum(String file) throws Exception {
        // Lowercase hex of the file's SHA-256, recomputed from the file on disk.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(DOWNLOAD.resolve(file))));
    }

    /** Base64 of a 12-byte IV and AES/GCM cipher text, keyed by the SHA-256 of the communication key. */
    private static String decrypt(String encrypted) throws Exception {
        byte[] data = Base64.getDecoder().decode(encrypted);
        byte[] key = MessageDigest.getInstance("SHA-256").digest(AgentUtil.getMonAgentAuthKey().getBytes(UTF_8));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The leading 12 bytes serve as the GCM IV, with a 128-bit tag; doFinal decrypts the rest
        // and throws AEADBadTagException if the tag or key does not match.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, data, 0, 12));
        return new String(cipher.doFinal(data, 12, data.length - 12), UTF_8);
    }
}

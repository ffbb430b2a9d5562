/*
 * Central store of the agent subsystem's shared values: status and validation codes, request-type
 * keys, agent type, OS and status codes, installer file names and the paths built from them.
 * Alongside the constants it holds mutable static state: caches, a session map, poll and count
 * limits, and the current download file name, all shared by every class that reads them. The
 * static block runs once when the class is first loaded. It fills the extension list, reads an
 * optional script-monitor limit, detects the server OS and resolves the canonical paths list.
 * Every path constant is computed from PureUtils.rootDir, FileConstants.BIN_DIR or system
 * properties at that moment, so those must already hold their final values before this class is
 * first touched.
 */
package com.calvodex.opmanager.agent;

import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Holds only static members, so every caller shares the same maps, queues and flags; a change made
 * through one caller is seen by all others.
 */
public class AgentConstants {

    // Status flag
    public static final String SUCCESS = "success";

    /**
     * Pairs with SUCCESS as a lowercase status string; comparisons with equals are case-sensitive,
     * so "Failure" would not match.
     */
    public static final String FAILURE = "failure";

    /**
     * Has the same text as VALIDATION_SUCCESS, so either constant compares equal to a "0" status.
     */
    public static final String ZERO = "0";

    // Thread state Constants
    public static final int THREAD_RUNNABLE = 0;

    /**
     * Thread state codes run 0 to 2, with THREAD_RUNNABLE at 0.
     */
    public static final int THREAD_WAITING = 1;

    public static final int THREAD_TIMED_WAITING = 2;

    // error messages
    public static final String ERR_UNAUTHORIZED_REQ = "UnAuthorised User";

    // Agent Inventory Update validation
    public static final String VALIDATION_SUCCESS = "0";

    /**
     * Validation codes are strings "0" to "11", one per failed check, with "0" meaning the update
     * passed; callers compare by string equality, not numeric value.
     */
    public static final String AGENT_ID_IS_NULL = "1";

    public static final String CUSTOMER_NAME_IS_NULL = "2";

    public static final String IPADDRESS_IS_NULL = "3";

    public static final String OS_NAME_IS_NULL = "4";

    public static final String TIME_STAMP_IS_NULL = "5";

    public static final String AGENT_KEY_IS_NULL = "6";

    public static final String DC_RESOURCEID_IS_NULL = "7";

    public static final String CUSTOMER_NAME_INVALID = "8";

    public static final String DC_RESOURCEID_INVALID = "9";

    /**
     * "10" is the catch-all code, placed just before AGENT_INVALID at "11".
     */
    public static final String UNKNOWN = "10";

    public static final String AGENT_INVALID = "11";

    public static final String AGENT_UPGRADE = "AGENT_UPGRADE";

    public static final String AGENT_DOWNLOADER = "AGENT_DOWNLOADER";

    public static final String AGENT_OS = "OS";

    public static final String AGENT_OS_WINDOWS = "Windows";

    public static final String REQUEST_ID = "REQUEST_ID";

    public static final String REQUEST_TYPE = "REQUEST_TYPE";

    public static final String TEST_MONITOR = "TEST_MONITOR"; // Perf monitor test

    public static final String SNMP_TEST_MONITOR = "SNMP_TEST_MONITOR"; // SNMP test monitor

    public static final String REAL_TIME_MONITOR = "REAL_TIME_MONITOR"; // For Real time wmi data

    public static final String GET_INSTANCE_DATA = "GET_INSTANCE_DATA";

    public static final String DISCOVER_INTERFACES = "DISCOVER_INTERFACES";

    public static final String DISCOVER_SERVICES = "DISCOVER_SERVICES";

    public static final String DISCOVER_DC_PROPS = "DISCOVER_DC_PROPS";

    public static final String DOWNLOAD_QUERYCONF = "DOWNLOAD_QUERYCONF";

    public static final String UNINSTALL = "UNINSTALL";

    public static final String REINSTALLED = "REINSTALLED";

    public static final String RESPONSE_NEEDED = "RESPONSE_NEEDED";

    public static final String DOWNLOAD_URL = "DOWNLOAD_URL";

    public static final String WMIQUERY = "WMIQUERY";

    // Agent Status
    public static final String AGENT_DOWN = "AGENT_DOWN";

    /**
     * Status keys are uppercase literals equal to their own names, so the constant and its text
     * can be used interchangeably when matching incoming messages.
     */
    public static final String AGENT_UP = "AGENT_UP";

    public static final String AGENT_CRASH = "AGENT_CRASH";

    public static final String DEVICE_DOWN = "DEVICE_DOWN";

    public static final String DEVICE_UP = "DEVICE_UP";

    public static final String DEVICE_REBOOTED = "DEVICE_REBOOTED";

    public static final String DEVICE_REBOOTED_ALERT = "DEVICE_REBOOTED_ALERT";

    public static final String AGENT_COMMUNICATED = "AGENT_COMMUNICATED";

    public static final String AGENT_NOT_COMMUNICATED = "AGENT_NOT_COMMUNICATED";

    public static final String AGENT_REMOVAL_PENDING = "AGENT_REMOVAL_PENDING";

    // service action
    public static final String START_SERVICE = "START_SERVICE";

    public static final String STOP_SERVICE = "STOP_SERVICE";

    public static final String RESTART_SERVICE = "RESTART_SERVICE";

    public static final String DISCOVER_SNMP_DEVICES = "DISCOVER_SNMP_DEVICES";

    public static final String DISCOVER_WMI_DEVICE = "DISCOVER_WMI_DEVICE";

    public static final String DELETE_DEVICE = "DELETE_DEVICE";

    public static final String DELETE_REQUEST = "DELETE_REQUEST";

    public static final String DISCOVER_PROCESS = "DISCOVER_PROCESS";

    public static final String INSTNOTIFY = "INSTNOTIFY";

    public static final String ZM_REMOTE_CONTROL = "ZM_REMOTE_CONTROL";

    public static final String AGENT_REQUEST_DUPLICATED = "AGENT_REQUEST_DUPLICATED";

    public static final String DELETE_CRASH_REQUEST = "DELETE_CRASH_REQUEST";

    public static final String SEC_SERVER_INFO = "SEC_SERVER_INFO";

    public static final String AGENT_AUTH_KEY = "AGENT_AUTH_KEY";

    public static final String PROPERTY_UPDATE = "PROPERTY_UPDATE";

    public static final String EXECUTE_SCRIPT = "EXECUTE_SCRIPT";

    public static final String FILEMONITOR = "FILEMONITOR";

    public static final String SERVER_MONITORINGAGENT_LIST = "SERVERS_MONITORINGAGENT";

    public static final String NTWKPATH_MONITOR = "NTWKPATH_DC";

    public static final String SCRIPT_MONITOR = "SCRIPTMONITOR_DC";

    public static final String SCRIPT_TEST_MONITOR = "SCRIPT_TESTMONITOR";

    public static final String FOLDERMONITOR = "FOLDERMONITOR";

    public static final String WSBUFFERDATA = "WSBUFFER_DATATRANSFER";

    public static final String PING = "ping";

    /**
     * An HTML anchor whose fragment holds a {0} placeholder; it must be formatted with a value
     * before display, otherwise the literal {0} is shown.
     */
    public static final String AGENT_DEPLOY_FAILUREDOC = "<a href=\"https://www.calvodex.com/network-monitoring/kb/agent-installation-errors.html#{0}\" target=\"_blank\" class=\"blueLink\">Learn more.</a>";

    /**
     * These failure keys are lowercase, underscore-separated strings, unlike the uppercase request
     * keys above.
     */
    public static final String DEPLOY_AGENT_FAILURE_ACCESS = "access_denied";

    public static final String DEPLOY_AGENT_FAILURE_NETWORKPATH = "network_path_not_found";

    public static final String DEPLOY_AGENT_FAILURE_CREDENTIAL = "login_failure";

    public static final String DEPLOY_AGENT_FAILURE_NTWKPROVIDER = "network_path_not_accepted";

    public static final String DEPLOY_AGENT_FAILURE_STORAGE = "not_enough_server_storage";

    public static final String AT_MON_AGENT = "MON-AGENT";

    public static final String AT_LOGFILE_AGENT = "LOGFILE-AGENT";

    // agent types
    public static final int IDLE_AGENT = 1;

    public static final int LOGFILE_AGENT = 2;

    public static final int MON_AGENT = 3;

    /**
     * ALL_AGENTS is 0 while the specific agent types are 1 to 3, so a 0 filter selects no single
     * type.
     */
    public static final int ALL_AGENTS = 0;

    // agent operating systems
    public static final int AGENT_NOT = 0;

    public static final int AGENT_WINDOWS = 1;

    public static final int AGENT_LINUX = 2;

    // RemoteNode Alarm :agent status
    public static final int STATUS_AGENT_UNINSTALL = 1;

    public static final int STATUS_DEVICE_DOWN = 2;

    public static final int STATUS_AGENT_DOWN = 3;

    public static final int STATUS_AGENT_NOT_COMMUNICATE = 4;

    public static final int STATUS_AGENT_UP = 5;

    public static final int STATUS_AGENT_CRASH = 6;

    /**
     * Long markers for the agent-to-object mapping: -1, -4 and -5 are defined here, and -2 and -3
     * are not.
     */
    public static final long AGENT_MO_NOTMAPPED = -1l;

    public static final long AGENT_MO_UNKNOWN = -4l;

    public static final long AGENT_MO_DELETED = -5l;

    /**
     * Upgrade decision codes run 1 to 3.
     */
    public static final int AGENTUPGRADE_REQUIRED = 1;

    public static final int AGENTUPGRADE_NOTREQUIRED = 2;

    public static final int AGENTUPGRADE_RESTRICTED = 3;
    
    /**
     * ConcurrentHashMap rejects null keys and values with a NullPointerException, so an agent key
     * or session id must be non-null before it is stored.
     */
    public static ConcurrentHashMap<String, String> agentKeyVsSessionId=new ConcurrentHashMap<>();

    /**
     * Raw-typed concurrent maps shared across threads; key and value types are not checked at
     * compile time, so readers must cast what they get.
     */
    public static ConcurrentHashMap fileMonitorCache = new ConcurrentHashMap();

    public static ConcurrentHashMap folderMonitorCache = new ConcurrentHashMap();

    /**
     * Mutable, non-final tunables; any class can change them at runtime and all readers see the
     * shared value.
     */
    public static int wsm_INST_POLLINTERVAL = 1;

    public static boolean wsm_INST_NotifyFlag = true;

    /**
     * Unlike the script-monitor limit, this count is not read from configuration in the static
     * block and stays 10 unless code assigns it.
     */
    public static int agent_FOLDER_MONITOR_MAX_COUNT = 10;

    /**
     * Unbounded, non-blocking queue; poll returns null when it is empty.
     */
    public static ConcurrentLinkedQueue agent_NPMonitorAddSyncCache = new ConcurrentLinkedQueue();

    /**
     * The final field only fixes the reference; the HashSet itself can still be modified. Lookups
     * are case-sensitive, so "WMI" matches and "wmi" does not.
     */
    public static final Set<String> SET_SUPPORTED_PERFMON_PROTOCOLS = new HashSet<String>(Arrays.asList("WMI", "CLI"));

    /**
     * Maps agent key to agent version, per the trailing note; as a ConcurrentHashMap it refuses
     * null for either.
     */
    public static ConcurrentHashMap agentKeyVsVersion = new ConcurrentHashMap();// agentkey,version

    public static final String AGENTZIPPASSWORD = "AgentZipPassword";

    public static final long AGENT_BASICZIP_ALLOWEDVERSION = 9186;

    public static final String REDISCOVER_DEVICE = "REDISCOVER_DEVICE";

    public static final String UNMANAGE_DEVICE = "UNMANAGE_DEVICE";

    public static final String MANAGE_DEVICE = "MANAGE_DEVICE";

    public static final String MAPPING_DEVICE = "MAPPING_DEVICE";

    public static final String ACTIVE_PROCESS = "ACTIVE_PROCESS"; // No I18N

    /**
     * Mutable runtime switch shared by all readers; it defaults to true.
     */
    public static boolean isDynamicIPUpdateAllowed = true;

    public static final String PROCESS_CPU = "proc_CPU"; // No I18N

    public static final String PROCESS_MEM = "proc_MEM"; // No I18N

    public static final String PROCESS_TVMS = "proc_TVMS"; // No I18N

    public static final String SIFFILE_AGENT = "SIFFILE_AGENT"; // No I18N

    public static final String RESTART_AGENT = "RESTART_AGENT"; // No I18N

    public static final String REINSTALL_AGENT = "REINSTALL_AGENT"; // No I18N
    
    public static final String FILETRANSFER_AGENT = "FILETRANSFER_AGENT"; // No I18N
    
    public static final String MONITOR_NAME = "MONITOR_NAME"; // No I18N
    
    public static final String ACTION_TO_CALL = "actionToCall"; // No I18N
    
    public static final String REQACTION_TYPE_DISCOVER = "discover"; // No I18N
    
    public static final String REQACTION_TYPE_UPDATE = "update"; // No I18N

    public static final String NAMESPACE = "NAMESPACE";

    public static final String DEVICE_DOWNTIME = "DEVICE_DOWNTIME"; // No I18N

    public static final String DEVICE_INVENTORY_UPDATE = "DEVICE_INVENTORY_UPDATE"; // No I18N

    public static final String WEBPORT_UPDATE = "WEBPORT_UPDATE"; // No I18N

    public static final String SERVER_CONFIG_UPDATE = "SERVER_CONFIG_UPDATE"; // No I18N

    public static final String SERVER_VIP_UPDATE = "SERVER_VIP_UPDATE"; // No I18N

    public static final String SECURE_PROTOCOL_UPDATE = "SECURE_PROTOCOL_UPDATE"; // No I18N

    public static final String DOWNLOAD_FILE = "DOWNLOAD_FILE"; // No I18N

    public static final String EVTLOG_DISABLE = "EVTLOG_DISABLE"; // No I18N

    public static final String EVTLOG_CUSTOM_RULE = "EVTLOG_CUSTOM_RULE"; // No I18N

    public static final String URL_PARAMS_TROUBLESHOOT = "TroubleShoot";

    public static final String URL_PARAMS_AGENTSTATUS = "agentStatus";

    public static final String DC_INVENTY_UPDATE = "DCObject_Properties"; // No I18N

    public static final String SESSION_KEY = "AGENTCOMKEY";// No I18N

    public static final String DEF_AGENTKEY = "OPMAGENT";

    public static final String DEF_NAMESPACE = "ROOT\\CIMV2";

    public static final String AGENT_MODULE = "AgentMonitoring";

    public static final String UNIX_AGENT_MODULE = "Unix_AgentMonitoring";

    public static final String KEY_INTERFACE = "INTERFACE"; // No I18N

    public static final String INTERFACE_REQUEST = "INTERFACE_DISCOVERY"; // No I18N

    public static final String INTERFACE_DISCOVERY = "InterfaceDiscovery"; // No I18N

    public static final String INTERFACE_REDISCOVERY = "InterfaceReDiscovery"; // No I18N

    public static final String INTERFACE_AVAILABILITY = "INTERFACE_AVAILABILITY"; // No I18N

    public static final String INTERFACE_MONITORING = "INTERFACE_MONITORING"; // No I18N

    /**
     * Raw-typed concurrent cache shared by every caller, like the other monitor caches.
     */
    public static ConcurrentHashMap intfAvailabilityCache = new ConcurrentHashMap();

    public static final String COLUMN_TYPE = "TYPE"; // No I18N

    public static final String COLUMN_STATUS = "STATUS"; // No I18N

    public static final String COLUMN_TIMEDIFF = "TIMEDIFF"; // No I18N

    public static final String COLUMN_DNS = "FULLNAME"; // No I18N

    public static final String COLUMN_OS = "OS"; // No I18N

    public static final String CHECKSUM = "Checksum"; // No I18N

    public static final String FILENAME = "fileName"; // No I18N

    public static final String AGENT_MSI = "OpManagerAgent.msi"; // No I18N
    
    public static final String AGENT_JSON = "OPMAgentServerInfo.json"; // No I18N
    
    public static final String AGENT_DOWNLOAD_DEFAULT ="OpManagerAgent.zip"; // No I18N
    
    /**
     * Volatile so a new file name written by one thread is visible to others; it starts as
     * AGENT_DOWNLOAD_DEFAULT.
     */
    public static volatile String agent_DOWNLOAD =AGENT_DOWNLOAD_DEFAULT; // No I18N

    public static final String AGENT_INSTALLER = "OPMAgentInstaller.exe"; // No I18N
    
    public static final String AGENT_INSTALLER_SVC = "OPMAgentInstallerSvc.exe"; // No I18N

    public static final String AGENT_UPGRADER = "OpManagerAgentUpgrade.exe"; // No I18N
    
    public static final String AGENT_QUERYCONF = "queryconf.zip"; // No I18N

    public static final String AGENT_UPGRADER_SHA256 = "OpManagerAgentUpgrade_SHA256"; // No I18N
    
    public static final String AGENT_TRACETCP = "tracetcp.exe"; // No I18N
    
    public static final String AGENT_FILEOPM_VBS = "FileOPM.vbs"; // No I18N
    
    public static final String AGENT_FOLDEROPM_VBS = "FolderOPM.vbs"; // No I18N
    
    /**
     * Built once at class load from PureUtils.rootDir; later changes to rootDir do not alter this
     * value.
     */
    public static final String AGENT_MSI_PATH = PureUtils.rootDir + File.separator+AGENT_MSI; // No I18N
    
    /**
     * BIN_DIR and the file name are joined with no separator, so the result depends on BIN_DIR
     * already ending with one.
     */
    public static final String AGENT_INSTALLER_PATH = FileConstants.BIN_DIR + AGENT_INSTALLER;
    
    public static final String AGENT_INSTALLER_SVC_PATH = FileConstants.BIN_DIR + AGENT_INSTALLER_SVC;
    
    /**
     * Resolves to rootDir/agent/download using the platform separator.
     */
    public static final String AGENT_DLD_DIR = PureUtils.rootDir + File.separator + "agent"+File.separator+"download";
    
    public static final String AGENT_JSON_PATH = AGENT_DLD_DIR + File.separator + AGENT_JSON;
    
    /**
     * Computed once from agent_DOWNLOAD at class load. Assigning agent_DOWNLOAD later does not
     * update this path, so code that changes the file name must also reassign this field.
     */
    public static volatile String agent_DOWNLOAD_PATH = AGENT_DLD_DIR + File.separator + agent_DOWNLOAD;
    
    public static final String AGENT_UPGRADER_PATH = PureUtils.rootDir + File.separator + AGENT_UPGRADER;
    
    public static final String AGENT_ZIPDUMP_PATH = PureUtils.rootDir + File.separator + "Patch" + File.separator + "AgentDCLeftOverFiles";
    
    public static final String AGENT_UPGRADER_OLDSIGN = "OpManagerAgentUpgrade_125583.exe"; // No I18N
    
    public static final String AGENT_UPGRADER_OLDSIGN_PATH = PureUtils.rootDir + File.separator + "OpManagerAgentUpgrade_125583.exe"; // No I18N
    
    public static final String AGENT_UPGRADER_OLDSIGN_MD5 = "e0d3831ece39cf5d50796a38d8e2e5e2"; // No I18N
    
    public static final long AGENT_NEWSIGN_ALLOWEDVERSION = 91262;

    /**
     * Mutable list filled in the static block; entries are lowercase with a leading dot.
     */
    public static final List<String> EXTENSION_LIST = new ArrayList();

    /**
     * Default of 3, replaced in the static block only by a configured value from 1 to 10.
     */
    public static int agent_MAX_SCRIPT_MONITOR_COUNT = 3;

    /**
     * Defaults to true and is set to false in the static block when the os.name property lacks
     * "Windows".
     */
    public static boolean isOPMWindows = true;

    public static final String START_MONITORING = "START_MONITORING"; // No I18N

    public static final String POLL_INTERVAL = "POLL_INTERVAL"; // No I18N

    public static final String DELETE_MONITORING = "DELETE_MONITORING"; // No I18N

    public static final String UPDATE_CONFIG = "UPDATE_CONFIG"; // No I18N

    public static final String UPDATE_METRIC_PROFILE = "UPDATE_METRIC_PROFILE"; // No I18N

    public static final String FETCH_FAILOVER_CONFIG = "FETCH_FAILOVER_CONFIG"; // No I18N

    public static final String REQ_METRIC_PROFILE = "METRIC_PROFILE"; // No I18N

    public static final String REQ_FAILOVER_CONFIG = "FAILOVER_CONFIG"; // No I18N

    /**
     * Groups six request types: the failover fetch plus five server and security update keys.
     * Membership is by exact, case-sensitive string match.
     */
    public static final Set<String> SET_FAILOVER_CONFIG = new HashSet<String>(Arrays.asList(new String[]{FETCH_FAILOVER_CONFIG, SERVER_CONFIG_UPDATE, SEC_SERVER_INFO, WEBPORT_UPDATE, SERVER_VIP_UPDATE, SECURE_PROTOCOL_UPDATE}));

    public static final String AGENT_UNIX_INSTALLER_TAR = "OpManager_FullStack_UnixAgent_v2110.tar.gz"; // No I18N

    public static final String AGENT_UNIX_INSTALLER_ZIP = "OpManager_FullStack_UnixAgent_v2110.zip"; // No I18N

    public static final String AGENT_UNIX_INSTALLER_LINUX_32 = "OpManagerFullStackAgent_x86Linux.install"; // No I18N

    public static final String AGENT_UNIX_INSTALLER_LINUX_64 = "OpManagerFullStackAgent_x64Linux.install"; // No I18N

    public static final String AGENT_UNIX_INSTALLER_ARM_64 = "OpManagerFullStackAgent_x64Linux.install"; // No I18N

    public static final String AGENT_UNIX_INSTALLER_HYBRID = "OpManagerFullStackAgent_CrossPlatform.install"; // No I18N

    public static final String AGENT_UNIX_INSTALLER_SCRIPT = "OpManagerFullStackAgent_LinuxIns.sh";

    
    public static final String AGENT_UNIX_UPGRADER_LINUX_32 = "OpManager_Linux_32bit_Upgrade.tar.gz"; // No I18N

    public static final String AGENT_UNIX_UPGRADER_LINUX_64 = "OpManager_Linux_64bit_Upgrade.tar.gz"; // No I18N

    public static final String AGENT_UNIX_UPGRADER_ARM_64 = "OpManager_Linux_64bit_Upgrade.tar.gz"; // No I18N

    public static final String AGENT_UNIX_UPGRADER_HYBRID = "OpManager_Hybrid_Upgrade.tar.gz"; // No I18N

    /**
     * Root of the Unix agent resources, rootDir/agent/resources/unix; the installer and upgrader
     * paths below, and their arm subfolders, are built from it.
     */
    public static final String AGENT_UNIX_PATH = PureUtils.rootDir + File.separator + "agent" + File.separator + "resources" + File.separator + "unix";

    public static final String AGENT_UNIX_INSTALLER_PATH = AGENT_UNIX_PATH + File.separator + "installer"; // No I18N

    public static final String AGENT_UNIX_INSTALLER_ARM_PATH = AGENT_UNIX_INSTALLER_PATH + File.separator + "arm"; // No I18N

    public static final String AGENT_UNIX_UPGRADER_PATH = AGENT_UNIX_PATH + File.separator + "upgrader"; // No I18N

    public static final String AGENT_UNIX_UPGRADER_ARM_PATH = AGENT_UNIX_UPGRADER_PATH + File.separator + "arm"; // No I18N

    /**
     * The relative URL mirrors the on-disk layout under rootDir, agent/resources/unix/installer,
     * but with forward slashes on every OS.
     */
    public static final String AGENT_UNIX_INSTALLER_URL = "/agent/resources/unix/installer"; // No I18N

    public static final String AGENT_UNIX_UPGRADER_URL = "/agent/resources/unix/upgrader"; // No I18N

    /**
     * Key names for command entries, written in camel case with a cmd_ prefix.
     */
    public static final String CMD_DDAGENTURL = "cmd_ddAgentUrl"; // No I18N

    public static final String CMD_EXTRACT = "cmd_Extract"; // No I18N

    public static final String CMD_DDINSTALLER = "cmd_ddInstaller"; // No I18N

    public static final String CMD_RUN = "cmd_Run"; // No I18N

    /**
     * Unix flavour names are all lowercase.
     */
    public static final String UNIX_LINUX = "linux"; // No I18N

    public static final String UNIX_OSX = "osx"; // No I18N

    public static final String UNIX_FREEBSD = "freebsd"; // No I18N

    /**
     * Integer integrity results 1 to 3, each paired below with a string result of the same name.
     */
    public static final int INTEGRITY_SUCCESS = 1;

    public static final int INTEGRITY_FAILED = 2;

    public static final int INTEGRITY_FAILED_FILENOTFOUND = 3;

    public static final String INTEGRITY_RESULT_SUCCESS = "INTEGRITY_SUCCESS"; // No I18N

    public static final String INTEGRITY_RESULT_FAILED = "INTEGRITY_FAILED"; // No I18N

    public static final String INTEGRITY_RESULT_FAILED_FILENOTFOUND = "INTEGRITY_FAILED_FILENOTFOUND"; // No I18N

    /**
     * Filled in the static block with canonical forms, so a requested path has to be canonicalised
     * the same way before it is compared.
     */
    public static final List<String> AGENT_WHITELISTED_PATHS = new ArrayList();

    
    static {

        // Adds 21 extensions in total. Matching with contains is case-sensitive, so ".EXE" would
        // not be found unless the caller lowercases it first.
        EXTENSION_LIST.add(".bin");

        EXTENSION_LIST.add(".iso");

        EXTENSION_LIST.add(".exe");

        EXTENSION_LIST.add(".sh");

        EXTENSION_LIST.add(".bat");

        EXTENSION_LIST.add(".dll");

        EXTENSION_LIST.add(".jar");

        EXTENSION_LIST.add(".exec");

        EXTENSION_LIST.add(".pl");

        EXTENSION_LIST.add(".vbs");

        EXTENSION_LIST.add(".as");

        EXTENSION_LIST.add(".mx");

        EXTENSION_LIST.add(".asm");

        EXTENSION_LIST.add(".bash");

        EXTENSION_LIST.add(".bsh");

        EXTENSION_LIST.add(".csh");

        EXTENSION_LIST.add(".cmd");

        EXTENSION_LIST.add(".nt");

        EXTENSION_LIST.add(".win");

        EXTENSION_LIST.add(".ini");

        EXTENSION_LIST.add(".ps1");

        // Wrapped in its own try so a bad setting cannot stop the class from loading; the default
        // limit of 3 then stays.
        try {

            final String agentMaxScriptCount = NmsUtil.getParameter("AGENT_MAX_SCRIPT_MONITOR_COUNT");

            // A null or empty parameter leaves the default in place.
            if (agentMaxScriptCount != null && !"".equals(agentMaxScriptCount)) {

                // A non-numeric value such as "abc" throws NumberFormatException here; the catch
                // below handles it and the limit stays 3.
                final int scriptCount = Integer.parseInt(agentMaxScriptCount);

                // Accepts 1 to 10 only. For example, "5" sets the limit to 5, while "0" or "11"
                // leave it at 3.
                if (scriptCount > 0 && scriptCount < 11) {

                    agent_MAX_SCRIPT_MONITOR_COUNT = scriptCount;

                }
            }
        } catch (final Exception sc) {

            // Prints to standard error; the limit keeps whatever value it had before the failure.
            sc.printStackTrace();
        }

        // Kept in a separate try so a failure here does not skip the later setup.
        try {

            // The check is case-sensitive. "Windows 10" contains "Windows" and keeps the flag
            // true, while "Linux" returns -1 and sets it false.
            if (System.getProperty("os.name").indexOf("Windows") == -1) {

                isOPMWindows = false;
            }
        } catch (Exception win) {

            // If os.name cannot be read, the flag stays at its default of true.
            win.printStackTrace();
        }

        // Canonical paths the agent is allowed to access
        try {

            // A single try covers all ten adds. If getCanonicalPath throws, entries already added
            // remain and the ones after it are not added.
            AGENT_WHITELISTED_PATHS.add(new File(AGENT_MSI_PATH).getCanonicalPath());

            AGENT_WHITELISTED_PATHS.add(new File(AGENT_INSTALLER_PATH).getCanonicalPath());

            AGENT_WHITELISTED_PATHS.add(new File(AGENT_INSTALLER_SVC_PATH).getCanonicalPath());

            AGENT_WHITELISTED_PATHS.add(new File(AGENT_JSON_PATH).getCanonicalPath());

            AGENT_WHITELISTED_PATHS.add(new File(AGENT_DLD_DIR).getCanonicalPath());

            AGENT_WHITELISTED_PATHS.add(new File(AGENT_UPGRADER_PATH).getCanonicalPath());

            AGENT_WHITELISTED_PATHS.add(new File(AGENT_UPGRADER_OLDSIGN_PATH).getCanonicalPath());

            // Built from the server.home system property at class load rather than from
            // PureUtils.rootDir. File normalisation drops the trailing separator before
            // canonicalisation.
            AGENT_WHITELISTED_PATHS.add(new File(System.getProperty("server.home") + File.separator + "agent" + File.separator + "conf" + File.separator).getCanonicalPath());

            // Only the Unix installer and upgrader directories are added, not their arm subfolders
            // or the individual Unix file names.
            AGENT_WHITELISTED_PATHS.add(new File(AGENT_UNIX_INSTALLER_PATH).getCanonicalPath());

            AGENT_WHITELISTED_PATHS.add(new File(AGENT_UNIX_UPGRADER_PATH).getCanonicalPath());
        } catch (Exception e) {

            // Prints the failure; the list keeps only the paths resolved before it.
            e.printStackTrace();
        }
    }

}

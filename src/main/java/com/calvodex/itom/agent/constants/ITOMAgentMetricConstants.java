/*
 * Static lookup tables that translate monitor identifiers into ServerMetrics values and mark which
 * of those identifiers are per-partition disk graphs. OPMOID_VS_ITOMOID_MAP and
 * SET_DISKPARTITION_GRAPHS are filled once in the static initializer when the class loads. The
 * final modifier fixes only the references, and the map is a plain HashMap with no wrapper against
 * later changes. linAgentVsDiskPartitions is separate mutable shared state that starts empty and
 * is not filled here.
 */
package com.calvodex.itom.agent.constants;

import com.calvodex.itom.agent.logger.ITOMAgentLogger;
import com.site24x7.plus.server.util.enums.ServerMetrics;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ITOMAgentMetricConstants {

    /**
     * Starts empty, and each value is a plain HashSet. ConcurrentHashMap makes individual calls on
     * the outer map atomic.
     */
    public static ConcurrentHashMap<String, HashSet<String>> linAgentVsDiskPartitions = new ConcurrentHashMap<>();

    /**
     * Many-to-one: several identifiers share one metric, so the map cannot be inverted to recover
     * the original key.
     */
    public static final Map<String, ServerMetrics> OPMOID_VS_ITOMOID_MAP;
    public static final Set<String> SET_UNIX_UNSUPPORTED_GRAPHS;
    public static final Set<String> SET_DISKPARTITION_GRAPHS;

    static {
        OPMOID_VS_ITOMOID_MAP =  new HashMap<>();
        // If any put throws, the exception is logged, the map keeps only the entries added before
        // it, and the class still loads.
        try {
            // Common
            OPMOID_VS_ITOMOID_MAP.put("CLI-CPUIdle", ServerMetrics.CPU_IDLE);
            OPMOID_VS_ITOMOID_MAP.put("Telnet-CPUUtilization", ServerMetrics.CPU_USED);
            OPMOID_VS_ITOMOID_MAP.put("CLI-InodeUtilization", ServerMetrics.USED_INODES_PERCENTAGE);

            //DIsk
            OPMOID_VS_ITOMOID_MAP.put("Telnet-DiskUtilization", ServerMetrics.DISK_USED);
            // The GB and MB variants map to the same metric, so the metric alone does not tell
            // which unit the source reported.
            OPMOID_VS_ITOMOID_MAP.put("Telnet-FreeDiskSpaceInGB", ServerMetrics.DISK_FREE_SIZE);
            OPMOID_VS_ITOMOID_MAP.put("Telnet-FreeDiskSpaceInMB", ServerMetrics.DISK_FREE_SIZE);
            OPMOID_VS_ITOMOID_MAP.put("Telnet-UsedDiskSpaceInGB", ServerMetrics.DISK_USED_SIZE);
            OPMOID_VS_ITOMOID_MAP.put("Telnet-UsedDiskSpaceInMB", ServerMetrics.DISK_USED_SIZE);
            // CLI-PartitionDetails feeds the used percentage, unlike Telnet-DiskUtilization, which
            // maps to DISK_USED.
            OPMOID_VS_ITOMOID_MAP.put("CLI-PartitionDetails", ServerMetrics.DISK_USED_PERCENT);
            OPMOID_VS_ITOMOID_MAP.put("Linux-TotalDiskSpaceInGB", ServerMetrics.DISK_TOTAL_SIZE);
            OPMOID_VS_ITOMOID_MAP.put("AIX-DiskReadRate", ServerMetrics.DISK_READ);
            OPMOID_VS_ITOMOID_MAP.put("AIX-DiskServiceQueueFull", ServerMetrics.DISK_QUEUE_LENGTH);
            OPMOID_VS_ITOMOID_MAP.put("AIX-DiskWriteRate", ServerMetrics.DISK_WRITE);
            OPMOID_VS_ITOMOID_MAP.put("AIX-TotalDiskSpaceInGB", ServerMetrics.DISK_TOTAL_SIZE);
            OPMOID_VS_ITOMOID_MAP.put("Solaris-FileSystemUtilization", ServerMetrics.DISK_USED);
            OPMOID_VS_ITOMOID_MAP.put("Solaris-TotalDiskSpaceInGB", ServerMetrics.DISK_TOTAL_SIZE);
            OPMOID_VS_ITOMOID_MAP.put("Mac-TotalDiskSpaceInGB", ServerMetrics.DISK_TOTAL_SIZE);
            OPMOID_VS_ITOMOID_MAP.put("HP-UX-TotalDiskSpaceInGB", ServerMetrics.DISK_TOTAL_SIZE);

            //Memory
            OPMOID_VS_ITOMOID_MAP.put("Telnet-MemoryUtilization", ServerMetrics.MEMORY_USED);
            OPMOID_VS_ITOMOID_MAP.put("Linux-Memory_Utilization-GB", ServerMetrics.USED_VISIBLE_MEMORY);
            OPMOID_VS_ITOMOID_MAP.put("Linux-SwapMemoryUtilization", ServerMetrics.SWAP_MEMORY_USED);
            OPMOID_VS_ITOMOID_MAP.put("AIX-SwapMemoryUtilization", ServerMetrics.SWAP_MEMORY_USED);
            OPMOID_VS_ITOMOID_MAP.put("Solaris-FreeMemory", ServerMetrics.FREE_VISIBLE_MEMORY);


            //System Reboot
            OPMOID_VS_ITOMOID_MAP.put("Linux-SystemReboot", ServerMetrics.SERVER_UPTIME_SECONDS);
            OPMOID_VS_ITOMOID_MAP.put("AIX-SystemReboot", ServerMetrics.SERVER_UPTIME_SECONDS);
            OPMOID_VS_ITOMOID_MAP.put("Solaris-SystemReboot", ServerMetrics.SERVER_UPTIME_SECONDS);
            OPMOID_VS_ITOMOID_MAP.put("HP-UX-SystemReboot", ServerMetrics.SERVER_UPTIME_SECONDS);
            OPMOID_VS_ITOMOID_MAP.put("Mac-SystemReboot", ServerMetrics.SERVER_UPTIME_SECONDS);


            //Load
            OPMOID_VS_ITOMOID_MAP.put("OneMinuteLoadAverage", ServerMetrics.SYSTEM_LOAD_1);
            OPMOID_VS_ITOMOID_MAP.put("FiveMinutesLoadAverage", ServerMetrics.SYSTEM_LOAD_5);
            OPMOID_VS_ITOMOID_MAP.put("FifteenMinutesLoadAverage", ServerMetrics.SYSTEM_LOAD_15);

            //AIX related graphs
            OPMOID_VS_ITOMOID_MAP.put("OneMinuteValue", ServerMetrics.SYSTEM_LOAD_1);
            OPMOID_VS_ITOMOID_MAP.put("FiveMinutesValue", ServerMetrics.SYSTEM_LOAD_5);
            OPMOID_VS_ITOMOID_MAP.put("FifteenMinutesValue", ServerMetrics.SYSTEM_LOAD_15);
            OPMOID_VS_ITOMOID_MAP.put("AIX-ComputationalMemoryUtilization", ServerMetrics.AIX_COMPUTATIONAL_MEM_UTILIZATION);
            OPMOID_VS_ITOMOID_MAP.put("AIX-FibreCardsUtilization", ServerMetrics.AIX_FIBRE_UTILISATION);
            OPMOID_VS_ITOMOID_MAP.put("AIX-IOPSOfFibreCards", ServerMetrics.AIX_FIBRE_IOPS);
            OPMOID_VS_ITOMOID_MAP.put("AIX-LinkStatusOfNetworkandFibreCards", ServerMetrics.AIX_FIBRE_LINK_STATE);
            OPMOID_VS_ITOMOID_MAP.put("AIX-NetworkAlignmentErrors", ServerMetrics.AIX_NW_ALIGNMENT_ERRORS);
            OPMOID_VS_ITOMOID_MAP.put("AIX-NetworkCRCerrors", ServerMetrics.AIX_NW_CRC_ERRORS);
            OPMOID_VS_ITOMOID_MAP.put("AIX-NetworkDMAOverrun", ServerMetrics.AIX_NW_DMA_OVERRUN);
            OPMOID_VS_ITOMOID_MAP.put("AIX-PagingUtilization", ServerMetrics.AIX_PAGING_UTILIZATION);
            OPMOID_VS_ITOMOID_MAP.put("AIX-WWNOfFibreCards", ServerMetrics.AIX_FIBRE_WWN);

            //Solaris Graphs
            OPMOID_VS_ITOMOID_MAP.put("Solaris-MultipathingStatus", ServerMetrics.SOLARIS_MULTIPATH_OPS_PATH_COUNT);
            OPMOID_VS_ITOMOID_MAP.put("Solaris-DiskErrorStatus", ServerMetrics.SOLARIS_DISK_TOTAL_ERRORS);
            OPMOID_VS_ITOMOID_MAP.put("Solaris-NetworkConfiguration", ServerMetrics.SOLARIS_NW_STATE);
            OPMOID_VS_ITOMOID_MAP.put("Solaris-ServiceFaultStatus", ServerMetrics.SOLARIS_FAULT_SERVICE_STATE);
            OPMOID_VS_ITOMOID_MAP.put("Solaris-ZpoolStatus", ServerMetrics.SOLARIS_ZPOOL_STATE);
            OPMOID_VS_ITOMOID_MAP.put("Solaris-ZpoolUtilization", ServerMetrics.SOLARIS_ZPOOL_UTILIZATION);

            OPMOID_VS_ITOMOID_MAP.put("CLI-RunQueue", ServerMetrics.RUNNING_PROCESS);

            // Both Solaris disk count keys resolve to DISK_STATUS.
            OPMOID_VS_ITOMOID_MAP.put("Solaris-CurrentDiskCount", ServerMetrics.DISK_STATUS);
            OPMOID_VS_ITOMOID_MAP.put("Solaris-TotalDisk", ServerMetrics.DISK_STATUS);
        } catch (Exception ex) {
            ITOMAgentLogger.printErr(1, "[ITOMAgent Module DC Initialization], Exception occured while populating DC Oids.", ex);
        }

        // Created empty and never filled here, so any membership test against it returns false.
        SET_UNIX_UNSUPPORTED_GRAPHS =   new HashSet<>();


        // Lists the identifiers whose values are per disk partition. Each one is also a key in
        // OPMOID_VS_ITOMOID_MAP, while the whole-disk keys Telnet-DiskUtilization and
        // Solaris-FileSystemUtilization are left out. The Arrays.asList view is copied into a
        // HashSet so that membership checks are hash lookups.
        SET_DISKPARTITION_GRAPHS = new HashSet<>((Arrays.asList(
            "Telnet-FreeDiskSpaceInGB",
                "Telnet-FreeDiskSpaceInMB",
                "Telnet-UsedDiskSpaceInGB",
                "Telnet-UsedDiskSpaceInMB",
                "CLI-PartitionDetails",
                "Linux-TotalDiskSpaceInGB",
                "Mac-TotalDiskSpaceInGB",
                "AIX-TotalDiskSpaceInGB",
                "Solaris-TotalDiskSpaceInGB",
                "HP-UX-TotalDiskSpaceInGB"
                )));
    }
}

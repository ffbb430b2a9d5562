// Stand-in for the agent framework's AgentUpgradeObject, with only the members the module calls.
package com.site24x7.plus.util.dto;

import com.site24x7.plus.server.util.S247Exception;
import com.site24x7.plus.server.util.enums.S247ErrorCodes;

import java.util.Map;

public class AgentUpgradeObject {

    private final String upgradePath;
    private final Map<String, String> checksums;

    public AgentUpgradeObject(String upgradePath, Map<String, String> checksums) throws S247Exception {
        // An agent can't verify a download without its checksum.
        for (String checksum : checksums.values()) {
            if (checksum == null) {
                throw new S247Exception(S247ErrorCodes.UPGRADE_CHECKSUM_MISSING);
            }
        }
        this.upgradePath = upgradePath;
        this.checksums = checksums;
    }

    public String getUpgradePath() {
        return upgradePath;
    }

    public Map<String, String> getChecksums() {
        return checksums;
    }
}

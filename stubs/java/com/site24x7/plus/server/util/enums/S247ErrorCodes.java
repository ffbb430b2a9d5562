// Stand-in for the agent framework's S247ErrorCodes, with only the members the module calls.
package com.site24x7.plus.server.util.enums;

public enum S247ErrorCodes {
    INVALID_AGENT_VERSION,
    UPGRADE_CHECKSUM_MISSING
}

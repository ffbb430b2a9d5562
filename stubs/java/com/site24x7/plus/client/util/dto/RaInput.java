// Stand-in for the agent framework's RaInput, with only the members the module calls.
package com.site24x7.plus.client.util.dto;

import org.json.JSONObject;

public class RaInput {

    private final JSONObject json;

    public RaInput(JSONObject json) {
        this.json = json;
    }

    public String getMonAgentKey() {
        return json.optString("monAgentKey", null);
    }

    public String getVersion() {
        return json.optString("version", null);
    }

    public String getDomainName() {
        return json.optString("domainName", null);
    }

    public String getHostname() {
        return json.optString("hostname", null);
    }

    public String getAgentUniqueId() {
        return json.optString("agentUniqueId", null);
    }

    public String getSerialNo() {
        return json.optString("serialNo", null);
    }

    public String getIpAddress() {
        return json.optString("ipAddress", null);
    }

    public String getMacAddress() {
        return json.optString("macAddress", null);
    }

    public String getOsType() {
        return json.optString("osType", null);
    }

    public long getTimestamp() {
        return json.optLong("timestamp", 0);
    }

    public long getUptime() {
        return json.optLong("uptime", 0);
    }
}

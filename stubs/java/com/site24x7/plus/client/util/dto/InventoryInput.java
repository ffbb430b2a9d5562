// Stand-in for the agent framework's InventoryInput, with only the members the module calls.
package com.site24x7.plus.client.util.dto;

import org.json.JSONObject;

public class InventoryInput {

    private final JSONObject json;

    public InventoryInput(JSONObject json) {
        this.json = json;
    }

    // The agent sends "-" for no value, so missing strings read as "-".
    public String getDomainName() {
        return json.optString("domainName", "-");
    }

    public String getHostName() {
        return json.optString("hostName", "-");
    }

    public double getRamsizeMb() {
        return json.optDouble("ramsizeMb", 0);
    }

    public Long getDiskTotalSizeMB() {
        return json.optLong("diskTotalSizeMB", 0);
    }

    public String getPrimaryIp() {
        return json.optString("primaryIp", "-");
    }

    public long getCollectionTime() {
        return json.optLong("collectionTime", 0);
    }

    public String getSerialNo() {
        return json.optString("serialNo", "-");
    }

    public String getIpaddress() {
        return json.optString("ipaddress", "-");
    }
}

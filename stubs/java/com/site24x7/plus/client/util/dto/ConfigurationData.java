// Stand-in for the agent framework's ConfigurationData, with only the members the module calls.
package com.site24x7.plus.client.util.dto;

import com.site24x7.plus.server.util.JSONArrayWrapper;

import org.json.JSONObject;

public class ConfigurationData {

    private String agentPushInterval;
    private int pollInterval;
    private JSONArrayWrapper processInfo;

    public void setAgentPushInterval(String agentPushInterval) {
        this.agentPushInterval = agentPushInterval;
    }

    public String getAgentPushInterval() {
        return agentPushInterval;
    }

    public void setPollInterval(int pollInterval) {
        this.pollInterval = pollInterval;
    }

    public int getPollInterval() {
        return pollInterval;
    }

    public void setProcessInfo(JSONArrayWrapper processInfo) {
        this.processInfo = processInfo;
    }

    public JSONArrayWrapper getProcessInfo() {
        return processInfo;
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        json.put("pushInterval", agentPushInterval);
        json.put("pollInterval", pollInterval);
        json.put("processInfo", processInfo);
        return json.toString();
    }
}

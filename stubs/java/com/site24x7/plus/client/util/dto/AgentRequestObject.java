// Stand-in for the agent framework's AgentRequestObject, with only the members the module calls.
package com.site24x7.plus.client.util.dto;

import java.util.Map;

public class AgentRequestObject {

    private final String agentKey;
    private final String bno;
    private final Map<String, String> params;

    public AgentRequestObject(String agentKey, String bno, Map<String, String> params) {
        this.agentKey = agentKey;
        this.bno = bno;
        this.params = params;
    }

    public String getAgentKey() {
        return agentKey;
    }

    // The agent build number.
    public String getBno() {
        return bno;
    }

    public String get(String name) {
        return params == null ? null : params.get(name);
    }
}

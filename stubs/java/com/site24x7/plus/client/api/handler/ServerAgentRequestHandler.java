// Stand-in for the agent framework's ServerAgentRequestHandler, with only the members the module calls.
package com.site24x7.plus.client.api.handler;

import com.site24x7.plus.client.util.dto.AgentRequestObject;

public abstract class ServerAgentRequestHandler implements ServerAgentRequestInterface {

    // The request the framework hands the handler.
    public AgentRequestObject agentReqObject;
}

// Stand-in for the agent framework's AgentRequestValidator, with only the members the module calls.
package com.site24x7.plus.client.api.handler;

import com.site24x7.plus.client.util.dto.AgentRequestObject;

public interface AgentRequestValidator extends ServerAgentRequestInterface {

    // Answers a validation code for the request.
    String validateRequest(AgentRequestObject agentReqObject);
}

// Stand-in for the agent framework's WMSResponseServletHandler, with only the members the module calls.
package com.site24x7.plus.client.api.handler;

public abstract class WMSResponseServletHandler extends ServerAgentRequestHandler {

    // The agent's answer to a request the server queued for it.
    public abstract void processWMSResponse(String requestId, String requestType, String responseData);
}

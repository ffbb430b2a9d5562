// Stand-in for the agent framework's StatusActionCheckHandler, with only the members the module calls.
package com.site24x7.plus.client.api.handler;

public abstract class StatusActionCheckHandler extends ServerAgentRequestHandler {

    // The agent asks whether it should go on monitoring.
    public abstract boolean isMonitoringEnabled();
}

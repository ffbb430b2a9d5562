// Stand-in for the agent framework's ChildDiscoveryServletHandler, with only the members the module calls.
package com.site24x7.plus.client.api.handler;

public abstract class ChildDiscoveryServletHandler extends ServerAgentRequestHandler {

    public abstract void addProcessAndServices(String json);
}

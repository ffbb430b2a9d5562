// Stand-in for the agent framework's AgentConfigurationServletHandler, with only the members the module calls.
package com.site24x7.plus.client.api.handler;

import com.site24x7.plus.server.util.enums.ServerMetrics;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class AgentConfigurationServletHandler extends ServerAgentRequestHandler {

    public abstract void doPostProcessingActions(HttpServletRequest req, HttpServletResponse response);

    public abstract List<ServerMetrics> getSelectedMetrics();

    public abstract String getNatServerHost();

    public abstract String[] getFailoverHosts();

    public abstract String getPrimaryHost();

    public abstract boolean isFailoverDomainUpdateAllowed();
}

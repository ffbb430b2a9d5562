// Stand-in for the agent framework's ConfigurationServletHandler, with only the members the module calls.
package com.site24x7.plus.client.api.handler;

import com.site24x7.plus.client.util.dto.ConfigurationData;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class ConfigurationServletHandler extends ServerAgentRequestHandler {

    public abstract void doPostProcessingActions(HttpServletRequest req, HttpServletResponse response);

    public abstract ConfigurationData getConfigurationInfo();
}

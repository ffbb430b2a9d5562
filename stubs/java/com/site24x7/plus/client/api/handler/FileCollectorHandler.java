// Stand-in for the agent framework's FileCollectorHandler, with only the members the module calls.
package com.site24x7.plus.client.api.handler;

import com.site24x7.plus.server.util.JSONArrayWrapper;

import javax.servlet.http.HttpServletRequest;

public abstract class FileCollectorHandler extends ServerAgentRequestHandler {

    protected abstract JSONArrayWrapper getConsolidatedWMSRequests();

    public abstract void loadZipData(HttpServletRequest request) throws Exception;

    protected abstract String getZipKey();

    protected abstract void parse();
}

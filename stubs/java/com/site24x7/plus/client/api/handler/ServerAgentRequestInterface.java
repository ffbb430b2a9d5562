// Stand-in for the agent framework's ServerAgentRequestInterface, with only the members the module calls.
package com.site24x7.plus.client.api.handler;

public interface ServerAgentRequestInterface {

    void setLogRequestId();
}

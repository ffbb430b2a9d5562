// Stand-in for the agent framework's InventoryReceiverHandler, with only the members the module calls.
package com.site24x7.plus.client.api.handler;

import com.site24x7.plus.client.util.dto.InventoryInput;

import org.json.JSONObject;

public abstract class InventoryReceiverHandler extends ServerAgentRequestHandler {

    public InventoryInput inventoryInput;

    public abstract void logJSONDataForDebugging(JSONObject data);

    public abstract void processInventoryData();
}

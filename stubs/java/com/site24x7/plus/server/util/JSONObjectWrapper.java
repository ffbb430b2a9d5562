// Stand-in for the agent framework's JSONObjectWrapper, with only the members the module calls.
package com.site24x7.plus.server.util;

import org.json.JSONObject;

public class JSONObjectWrapper extends JSONObject {

    public JSONObjectWrapper() {
        super();
    }
}

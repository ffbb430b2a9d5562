// Stand-in for the agent framework's JSONArrayWrapper, with only the members the module calls.
package com.site24x7.plus.server.util;

import org.json.JSONArray;

public class JSONArrayWrapper extends JSONArray {

    public JSONArrayWrapper() {
        super();
    }

    public void add(Object value) {
        put(value);
    }
}

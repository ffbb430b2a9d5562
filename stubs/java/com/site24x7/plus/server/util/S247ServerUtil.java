// Stand-in for the agent framework's S247ServerUtil, with only the members the module calls.
package com.site24x7.plus.server.util;

public class S247ServerUtil {

    public static boolean isNotEmpty(String s) {
        return s != null && !s.trim().isEmpty();
    }
}

// Stand-in for the agent framework's S247Util, with only the members the module calls.
package com.site24x7.plus.client.util;

import javax.servlet.http.HttpServletRequest;

public class S247Util {

    public static String getRemoteAddrInfo(HttpServletRequest request) {
        return request.getRemoteAddr();
    }
}

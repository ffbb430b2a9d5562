// Stand-in for the hosting server's OpmDataUtil: replaces every match of a pattern with a literal
// value.
package com.adventnet.me.opmanager.server.util;

import java.util.regex.Matcher;

public class OpmDataUtil {

    private static final OpmDataUtil util = new OpmDataUtil();

    public static OpmDataUtil getInstance() {
        return util;
    }

    public String findAndReplaceAll(String text, String pattern, String value) {
        return text == null ? null : text.replaceAll(pattern, Matcher.quoteReplacement(String.valueOf(value)));
    }
}

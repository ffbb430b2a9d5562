// Stand-in for the agent framework's S247Exception, with only the members the module calls.
package com.site24x7.plus.server.util;

import com.site24x7.plus.server.util.enums.S247ErrorCodes;

public class S247Exception extends Exception {

    private final S247ErrorCodes errorCode;

    public S247Exception(S247ErrorCodes code) {
        super(code.name());
        this.errorCode = code;
    }

    public S247ErrorCodes getErrorCode() {
        return errorCode;
    }
}

// Stand-in for the hosting server's FileConstants: the folders and files under the server home
// that the module reads. LOGS_DIR/opm is made when missing, as the server does on start.
package com.adventnet.nms.util;

import java.io.File;

public class FileConstants {

    public static final String LOGS_DIR = PureUtils.rootDir + File.separator + "logs" + File.separator;

    public static final String BIN_DIR = PureUtils.rootDir + File.separator + "bin" + File.separator;

    public static final String AGENTVERSION_PROPERTIES = PureUtils.rootDir + File.separator + "conf" + File.separator + "AgentVersion.properties";

    static {
        new File(LOGS_DIR + "opm").mkdirs();
    }
}

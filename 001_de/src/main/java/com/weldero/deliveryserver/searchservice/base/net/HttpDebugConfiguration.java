package com.weldero.deliveryserver.searchservice.base.net;

import java.io.File;

/**
 * Where the HTTP traffic of the search servers is logged for debugging; null switches it off.
 */
public final class HttpDebugConfiguration {

    /**
     * Volatile, so a directory set on one thread is seen by every other thread without locking.
     */
    private static volatile File logDirectory;

    private HttpDebugConfiguration() {
    }

    public static void setLogDirectory(File directory) {
        logDirectory = directory;
    }

    /**
     * @return the log directory, or null when logging is off
     */
    public static File getLogDirectory() {
        return logDirectory;
    }

    public static boolean isEnabled() {
        return logDirectory != null;
    }
}

package com.weldero.deliveryserver.taskqueue.api;

/**
 * Helpers of the task queues.
 */
public final class TaskQueueUtils {

    private TaskQueueUtils() {
    }

    /**
     * A queue server is given as "&lt;queue&gt;-&lt;server alias&gt;" or as the plain alias.
     *
     * @param server the configured server
     * @return the server alias, the part after the first "-"
     */
    public static String extractServerAliasFromServer(String server) {
        String result = server;
        if (server != null) {
            int index = server.indexOf('-');
            if (index > -1) {
                result = server.substring(index + 1);
            }
        }
        return result;
    }
}

package de.elvotec.idea.util;

import de.elvotec.common.revision.RevisionInfo;

/**
 * Class for helper methods dealing with Exceptions.
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ExceptionHelper {
    /** String prepended before the stacktrace in case of an exception being thrown remotely. */
    public static final String TRACE = "/ TRACE:";

    /** String appended at the end of the stacktrace in case of an exception being thrown remotely. */
    public static final String ENDTRACE = "/ ENDTRACE";

    /**
     * Private Constructor for utility class.
     */
    private ExceptionHelper() {
        super();
    }

    /**
     * Builds message out of the new and the old exception. The old exception is used as cause for the new exception
     * which is thrown. It should be stored in the message to have it displayed. The message is built like:
     * <Code>newMesseage (oldExcClass: "oldExcMessage" in occuredIn)</Code>
     *
     * @param newMessage the new message as described by the actually thrown exception.
     * @param oldException the old exception which was thrown and will be set as new exceptions cause.
     * @param occuredIn An object giving information about the place the exception occured. If this parameter is null,
     *            only the messages are combined
     * @return a String containing <Code>newMessage</Code> consisting of the new Message and the old Exceptions class
     *         name and message and the place it occured
     */
    public static String buildMessage(final String newMessage,
                                      final Exception oldException,
                                      final Object occuredIn) {
        final StringBuilder theMessage = new StringBuilder();

        theMessage.append(newMessage);
        if (oldException != null) {
            theMessage.append(" (");
            theMessage.append(oldException.getClass().getName());
            theMessage.append(": \"");
            // Without occuredIn the quote is closed directly, giving for example: msg
            // (java.io.IOException: "x").
            theMessage.append(oldException.getLocalizedMessage());
            if (occuredIn != null) {
                theMessage.append("\" in ");
                theMessage.append(occuredIn.getClass().getName());
            } else {
                theMessage.append('"');
            }
            theMessage.append(')');
        } else if (occuredIn != null) {
            theMessage.append(" (from ");
            theMessage.append(occuredIn.getClass().getName());
            theMessage.append(')');
        }

        return theMessage.toString();
    }

    /**
     * Extracts embedded stacktrace inside a exception message from the given string. Embedded stacktraces are required
     * to support stacktrace information for exceptions thrown on a remote computer.
     *
     * @param aMessage a string containing an embedded stack trace.
     * @return a array containing two strings. Entry zero, the stacktrace and index one the remaining message.
     */
    public static String[] extractRemoteExcecutionException(final String aMessage) {

        final StringBuilder traceBuffer = new StringBuilder("");
        final StringBuilder messageBuffer = new StringBuilder("");

        // The text before the first TRACE marker starts the message; without a marker the whole
        // input is the message and the trace is empty.
        int i = aMessage.indexOf(ExceptionHelper.TRACE);
        if (i >= 0) {
            // there is a trace entry in the message so split the message
            messageBuffer.append(aMessage.substring(0, i));
        } else {
            // there is no trace entry so the message as a whole is our return value
            messageBuffer.append(aMessage);
        }

        // get all trace entries.
        while (i >= 0) {
            // Each TRACE needs a matching ENDTRACE after it; a missing one makes j equal -1, and
            // substring then throws.
            int j = aMessage.indexOf(ExceptionHelper.ENDTRACE, i);

            traceBuffer.append(aMessage.substring(i + ExceptionHelper.TRACE.length(), j));
            traceBuffer.append("\n\n");

            i = aMessage.indexOf(ExceptionHelper.TRACE, j);
            int l;
            if (i < 0) {
                l = aMessage.length();
            } else {
                l = i;
            }

            // The text between an ENDTRACE and the next TRACE, or the end of the input, is added
            // back to the message.
            messageBuffer.append(aMessage.substring(j + ExceptionHelper.ENDTRACE.length(), l));
        }

        final String[] result = new String[2];
        result[0] = traceBuffer.toString();
        result[1] = messageBuffer.toString();

        return result;
    }

}

package de.elvotec.webservice;

/**
 * Thrown when the iolet request of a web service call fails inside the server; the cause is
 * logged where it happens.
 */
public class InternalException extends Exception {

    private static final long serialVersionUID = 1L;

    public InternalException() {
        // The message is fixed, and this exception keeps no cause.
        super("internal error while executing the web service call");
    }
}

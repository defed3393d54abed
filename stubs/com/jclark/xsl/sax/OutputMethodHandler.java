// Stand-in for the output method handler type of the XT XSLT engine.
package com.jclark.xsl.sax;

/**
 * Decides where the result of a transformation goes.
 */
public interface OutputMethodHandler {

    /** @return the destination of the result */
    Destination getDestination();
}

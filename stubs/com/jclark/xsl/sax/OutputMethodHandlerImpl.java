// Stand-in for the output method handler of the XT XSLT engine.
package com.jclark.xsl.sax;

/**
 * Sends the result of a processor's transformation to one destination.
 */
public class OutputMethodHandlerImpl implements OutputMethodHandler {

    private Destination destination;

    /**
     * @param processor the processor whose results are handled
     */
    public OutputMethodHandlerImpl(XSLProcessor processor) {
    }

    public void setDestination(Destination destination) {
        this.destination = destination;
    }

    public Destination getDestination() {
        return destination;
    }
}

// Stand-in for the string destination of the XT XSLT engine.
package com.jclark.xsl.sax;

import java.io.StringWriter;
import java.io.Writer;

/**
 * Collects the result of a transformation in a string.
 */
public class StringDestination implements Destination {

    private final StringWriter writer = new StringWriter();

    public Writer getWriter() {
        return writer;
    }

    /** @return the result written so far */
    public String getString() {
        return writer.toString();
    }
}

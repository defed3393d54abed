// Stand-in for the output destination type of the XT XSLT engine.
package com.jclark.xsl.sax;

import java.io.Writer;

/**
 * Where the result of a transformation is written.
 */
public interface Destination {

    /** @return the writer the result is written to */
    Writer getWriter();
}

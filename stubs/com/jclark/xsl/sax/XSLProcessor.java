// Stand-in for the processor interface of the XT XSLT engine.
package com.jclark.xsl.sax;

import com.jclark.xsl.tr.UrlResolver;

import java.io.IOException;

import org.xml.sax.InputSource;
import org.xml.sax.Parser;
import org.xml.sax.SAXException;

/**
 * Loads a stylesheet once and transforms documents with it.
 */
public interface XSLProcessor {

    void setParser(Parser parser);

    void setUrlResolver(UrlResolver resolver);

    /** Sets a stylesheet parameter for the next transformations. */
    void setParameter(String name, Object value);

    void setOutputMethodHandler(OutputMethodHandler handler);

    /** Reads and compiles the stylesheet. */
    void loadStylesheet(InputSource stylesheet) throws SAXException, IOException;

    /** Transforms the document and writes the result to the output method handler's destination. */
    void parse(InputSource document) throws SAXException, IOException;
}

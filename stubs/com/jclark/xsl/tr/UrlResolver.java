// Stand-in for the URL resolver interface of the XT XSLT engine.
package com.jclark.xsl.tr;

import java.net.URL;

import org.xml.sax.InputSource;

/**
 * Finds the input of a document that a stylesheet includes, imports or reads with document().
 */
public interface UrlResolver {

    /**
     * @param href the resolved URL of the document, or null if the reference could not be made
     *        into a URL
     * @param base the reference as written (when href is null) or the base it was resolved against
     * @return the input of the document, or null to let the engine read it itself
     */
    InputSource resolve(URL href, String base);
}

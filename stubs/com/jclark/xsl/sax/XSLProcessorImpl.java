// Stand-in for the processor of the XT XSLT engine: the transformation is handed on to the JDK's
// XSLT processor (javax.xml.transform).
package com.jclark.xsl.sax;

import com.jclark.xsl.tr.UrlResolver;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.InputSource;
import org.xml.sax.Parser;
import org.xml.sax.SAXException;

/**
 * Loads a stylesheet and transforms documents with the JDK's XSLT processor. References of the
 * stylesheet are found through the given {@link UrlResolver} first.
 */
public class XSLProcessorImpl implements XSLProcessor {

    private Parser parser;
    private UrlResolver urlResolver;
    private OutputMethodHandler outputMethodHandler;
    private Templates templates;
    private final Map<String, Object> parameters = new LinkedHashMap<String, Object>();

    public void setParser(Parser parser) {
        this.parser = parser;
    }

    public void setUrlResolver(UrlResolver resolver) {
        this.urlResolver = resolver;
    }

    public synchronized void setParameter(String name, Object value) {
        parameters.put(name, value);
    }

    public void setOutputMethodHandler(OutputMethodHandler handler) {
        this.outputMethodHandler = handler;
    }

    public void loadStylesheet(InputSource stylesheet) throws SAXException, IOException {
        try {
            TransformerFactory factory = TransformerFactory.newInstance();
            factory.setURIResolver(new URIResolver() {
                public Source resolve(String href, String base) {
                    InputSource in = urlResolver == null ? null : urlResolver.resolve(null, href);
                    return in == null ? null : new SAXSource(in);
                }
            });
            templates = factory.newTemplates(source(stylesheet));
        } catch (TransformerException e) {
            throw new SAXException(e.getMessageAndLocation(), e);
        }
    }

    public void parse(InputSource document) throws SAXException, IOException {
        if (templates == null) {
            throw new SAXException("no stylesheet loaded");
        }
        if (outputMethodHandler == null || outputMethodHandler.getDestination() == null) {
            throw new SAXException("no destination for the result");
        }
        try {
            Transformer transformer = templates.newTransformer();
            synchronized (this) {
                for (Map.Entry<String, Object> param : parameters.entrySet()) {
                    transformer.setParameter(param.getKey(), param.getValue());
                }
            }
            transformer.transform(source(document), new StreamResult(outputMethodHandler.getDestination().getWriter()));
        } catch (TransformerException e) {
            throw new SAXException(e.getMessageAndLocation(), e);
        }
    }

    /**
     * Documents are read with the JDK's namespace aware SAX2 parser: the SAX1 parser given by
     * {@link #setParser(Parser)} is not namespace aware, which XSLT needs.
     */
    private SAXSource source(InputSource input) {
        return new SAXSource(input);
    }
}

/*
 * Checks the XT engine from XslEngineFactory: a stylesheet is prepared, a parameter is added and a
 * document is rendered, and a stylesheet with a broken expression is refused while it is being
 * prepared, with an error code.
 */
package de.elvotec.mlsupport.xslEngines;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.elvotec.mlsupport.xslEngines.XslEngineConstants.EngineType;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Renders through the XSL engine the factory hands out by default (XT, which runs on the
 * javax.xml.transform stand-in of the XT classes).
 */
class XslEngineFactoryTest {

    /**
     * Text output with a greeting parameter that defaults to "Hello". The single template writes
     * the greeting, a comma and the name attribute of the root page element.
     */
    private static final String STYLESHEET = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
            + "<xsl:output method='text'/><xsl:param name='greeting' select='\"Hello\"'/>"
            + "<xsl:template match='/'><xsl:value-of select='$greeting'/>, <xsl:value-of select='/page/@name'/></xsl:template>"
            + "</xsl:stylesheet>";

    private static Document parse(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness makes the xsl prefix resolve to the XSLT namespace, so the engine
        // recognises the elements as stylesheet instructions.
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    @Test
    void xtEngineRendersWithParameter() throws Exception {
        // A new engine is created from the factory for this test.
        XslEngine engine = new XslEngineFactory().getEngine(EngineType.XT);
        engine.prepare(parse(STYLESHEET));
        // The parameter is added after prepare and replaces the default, which gives "Hi, World".
        // The result is trimmed because text output can carry whitespace around it.
        engine.addParameter("greeting", "Hi");
        assertEquals("Hi, World", engine.render(parse("<page name='World'/>"), "render").trim());
    }

    @Test
    void brokenStylesheetIsRejected() throws Exception {
        XslEngine engine = new XslEngineFactory().getEngine(EngineType.XT);
        Document broken = parse("<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
                + "<xsl:template match='/'><xsl:value-of select='(('/></xsl:template></xsl:stylesheet>");
        // The select expression "((" cannot be parsed, so prepare already throws, before any
        // rendering, with code XSL0001E.
        XslRenderingException ex = assertThrows(XslRenderingException.class, () -> engine.prepare(broken));
        assertEquals("XSL0001E", ex.getCode());
    }
}

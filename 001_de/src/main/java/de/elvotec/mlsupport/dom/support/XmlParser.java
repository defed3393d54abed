package de.elvotec.mlsupport.dom.support;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

/**
 * Parses XML text into a namespace aware DOM document with the JDK's parser.
 */
public class XmlParser {

    /**
     * Warnings are dropped. Errors are rethrown, so recoverable errors also fail the parse and
     * nothing is printed by the parser.
     */
    private static final ErrorHandler QUIET = new ErrorHandler() {
        public void warning(SAXParseException e) {
        }

        public void error(SAXParseException e) throws SAXParseException {
            throw e;
        }

        public void fatalError(SAXParseException e) throws SAXParseException {
            throw e;
        }
    };

    /**
     * Entities are expanded by default, as the JDK factory does.
     */
    private boolean expandEntities = true;
    private boolean ignoringElementContentWhitespace = false;
    private boolean removeElementContentWhitespace = false;
    private Document document;

    public void setExpandEntities(boolean expandEntities) {
        this.expandEntities = expandEntities;
    }

    public void setIgnoringElementContentWhitespace(boolean ignoring) {
        this.ignoringElementContentWhitespace = ignoring;
    }

    /**
     * If set, text nodes made only of whitespace that stand between elements are removed after
     * parsing.
     */
    public void setRemoveElementContentWhitespace(boolean remove) {
        this.removeElementContentWhitespace = remove;
    }

    /**
     * Parses the given text; the result is available through {@link #getDocument()}.
     *
     * @throws XmlParsingException if the text is no well-formed XML
     */
    public void parse(String xml) {
        // Null text parses as empty input, which is not well-formed and throws
        // XmlParsingException.
        parse(new InputSource(new StringReader(xml == null ? "" : xml)));
    }

    /**
     * Parses the given bytes, read with the given encoding or, if it is null, the one the document
     * declares.
     *
     * @throws XmlParsingException if the bytes are no well-formed XML
     */
    public void parse(InputStream in, String encoding) {
        InputSource source = new InputSource(in);
        if (encoding != null) {
            source.setEncoding(encoding);
        }
        parse(source);
    }

    private void parse(InputSource source) {
        // Cleared first so that after a failed parse getDocument gives null, not an earlier
        // document.
        document = null;
        try {
            // A new factory per parse so the current flags apply; DocumentBuilderFactory is not
            // thread safe either.
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setExpandEntityReferences(expandEntities);
            factory.setIgnoringElementContentWhitespace(ignoringElementContentWhitespace);
            // Secure processing puts limits on entity expansion and other resource use.
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            // An Apache parser feature that the JDK's built-in parser knows. With it off, the
            // parser does not load an external DTD. A parser without the feature throws here,
            // which ends as XmlParsingException.
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setErrorHandler(QUIET);
            document = builder.parse(source);
        } catch (Exception e) {
            // Every failure, including parser setup and I/O errors, is reported as
            // XmlParsingException with the cause attached.
            throw new XmlParsingException(e.getMessage(), e);
        }
        if (removeElementContentWhitespace) {
            // Reached only after a successful parse.
            removeWhitespace(document);
        }
    }

    /**
     * Blank text is removed only from nodes that have element children. Text-only elements such as
     * <a> </a> keep their spaces.
     */
    private static void removeWhitespace(Node parent) {
        boolean hasElements = false;
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                hasElements = true;
                removeWhitespace(child);
            }
        }
        if (hasElements) {
            Node child = parent.getFirstChild();
            while (child != null) {
                // The next sibling is read before removal, since a removed node has no siblings
                // any more.
                Node next = child.getNextSibling();
                if (child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().trim().isEmpty()) {
                    parent.removeChild(child);
                }
                child = next;
            }
        }
    }

    /**
     * @return the document of the last successful parse, or null
     */
    public Document getDocument() {
        return document;
    }

    /**
     * Parses the text and returns the document, or null if it is no well-formed XML.
     */
    public static Document parseRobust(String xml) {
        try {
            XmlParser parser = new XmlParser();
            parser.parse(xml);
            return parser.getDocument();
        } catch (XmlParsingException e) {
            return null;
        }
    }

    /**
     * Parses length bytes of the buffer from offset (all the rest if length is negative) with the
     * given encoding (or the declared one if it is null) and returns the document, or null if they
     * are no well-formed XML.
     */
    public static Document parseRobust(byte[] buffer, int offset, int length, String encoding) {
        try {
            // A negative length takes the rest: a buffer of 10 with offset 4 gives 6 bytes.
            // Offsets outside the buffer throw IndexOutOfBoundsException to the caller.
            int len = length < 0 ? buffer.length - offset : length;
            XmlParser parser = new XmlParser();
            if (encoding != null) {
                // The bytes are decoded to a string first, so an encoding declared in the XML does
                // not apply. An unknown encoding name gives null.
                parser.parse(new String(buffer, offset, len, encoding));
            } else {
                // Without an encoding, the parser finds it from the bytes and the XML declaration.
                parser.parse(new ByteArrayInputStream(buffer, offset, len), null);
            }
            return parser.getDocument();
        } catch (XmlParsingException | UnsupportedEncodingException e) {
            return null;
        }
    }
}

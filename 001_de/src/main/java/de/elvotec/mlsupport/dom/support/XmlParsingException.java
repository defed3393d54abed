package de.elvotec.mlsupport.dom.support;

/**
 * Thrown when a text cannot be parsed as XML.
 */
public class XmlParsingException extends XmlProcessingException {

    private static final long serialVersionUID = 1L;

    public XmlParsingException(String aMessage, Throwable aDetail) {
        // All parse failures share this one code; the message and the cause carry the detail.
        super("XDP0002E", aMessage, aDetail);
    }
}

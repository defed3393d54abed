/*
 * Shared constants for the schema element classes: the XML Schema namespace, used to build the
 * QNames of the child elements each class accepts, and the local names of the attributes those
 * classes read in closeElement.
 */
package de.elvotec.idea.ws.wsdlparser.elements.xsd;

import de.elvotec.common.revision.RevisionInfo;

/**
 * Configuration file for xml-schema parser_format.
 */

@RevisionInfo(revision = "$Revision: 1.3 $", name = "$Name: 11.0.0.329_201201102318 $")
public interface XSDConstants {

    public static final String NAMESPACE_URI = "http://www.w3.org/2001/XMLSchema";
    public static final String SOAPENC_NAMESPACE_URI = "http://schemas.xmlsoap.org/soap/encoding/";

    /**
     * Unqualified attribute names, passed to getAttributeValue or getAttributeValueQName once an
     * element has closed.
     */
    public static final String ATTR_NAME = "name";
    public static final String ATTR_ID = "id";
    public static final String ATTR_REF = "ref";
    public static final String ATTR_TYPE = "type";
    public static final String ATTR_DEFAULT = "default";
    public static final String ATTR_FIXED = "fixed";
    public static final String ATTR_USE = "use";
    public static final String ATTR_BASE = "base";
    public static final String ATTR_MAXOCCURS = "maxOccurs";
    public static final String ATTR_MINOCCURS = "minOccurs";
}

package de.elvotec.webservice.contentclassservice;

import de.elvotec.webservice.WebServiceReply;

/**
 * The reply of the getDefaultXmlSchema call of the ContentClassService: the XML schema that is
 * active by default.
 */
public class ContentClassXmlSchemaReply extends WebServiceReply {

    private static final long serialVersionUID = 1L;

    private String xmlSchema;

    public ContentClassXmlSchemaReply() {
    }

    public String getXmlSchema() {
        return xmlSchema;
    }

    public void setXmlSchema(String xmlSchema) {
        this.xmlSchema = xmlSchema;
    }
}

/*
 * Request that carries a ready-made XML string instead of building one. The parent is built with
 * null for the two arguments after the session, and every overridden method except toXmlString
 * throws UnsupportedOperationException. That covers child creation, parameter access, content
 * setting and even isEditable and getParent4Child, so callers may use such a request only where
 * its XML is serialized. toXmlString returns the stored string exactly as given.
 */
package de.elvotec.idea.apiutil.common.connector;

import de.elvotec.api.common.connector.ConnectorParamException;
import de.elvotec.api.common.connector.DynamentRequest;
import de.elvotec.api.common.session.CoaSession;
import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class XmlDynamentRequestImpl extends DynamentRequestImpl {

    private static final long serialVersionUID = -2252637916073812703L;
    private String xmlString;

    public XmlDynamentRequestImpl(CoaSession session, String xmlString) {
        super(session, null, null);
        this.xmlString = xmlString;
    }

    @Override
    public DynamentRequest addChild(String name, String content, String parameters) throws ConnectorParamException {
        throw new UnsupportedOperationException();
    }

    @Override
    public DynamentRequest addChild(String name, String content) throws ConnectorParamException {
        throw new UnsupportedOperationException();
    }

    @Override
    public DynamentRequest addChild(String name) throws ConnectorParamException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void addParameter(String name, String value) throws ConnectorParamException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void addParameters(String parameters) throws ConnectorParamException {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getParameter(String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public DynamentRequestImpl getParent4Child() {
        throw new UnsupportedOperationException();
    }

    @Override
    void internalAddParameter(String name, String value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isEditable() {
        // Throws rather than answering, so code that checks editability must not be handed this
        // type.
        throw new UnsupportedOperationException();
    }

    @Override
    public void setContent(String content) throws ConnectorParamException {
        throw new UnsupportedOperationException();
    }

    @Override
    String toXmlString() {
        // The stored string is returned as passed to the constructor, with no escaping or
        // validation.
        return xmlString;
    }
}

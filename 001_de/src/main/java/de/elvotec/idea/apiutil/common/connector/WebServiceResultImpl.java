/*
 * Holds the result of one web service call: the Axis response message, three parameter maps (user,
 * session and default) selected by a source index, the namespace declarations taken from the
 * connector data, and a document request protocol. The SOAP envelope is read lazily from the
 * response as a string and cached. That string is then parsed once into a cached DOM element,
 * which getValueByXPath searches. Values given as a NodeList are flattened into text before they
 * are stored, so the maps hold strings or string arrays for XPath results.
 */
package de.elvotec.idea.apiutil.common.connector;

import de.elvotec.api.common.connector.WebServiceResult;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.MemoryMonitorStringBuilder;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.xpath.LSXPathFactory;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.mlsupport.dom.support.XmlParser;
import de.elvotec.xmaps.rendering.drp.DocumentRequestProtocol;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.axis.Message;
import org.apache.commons.collections.iterators.EmptyIterator;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@RevisionInfo(revision = "$Revision: 65502 $", name = "$Name: 16.0.0.687_201612052302 $")
public class WebServiceResultImpl extends WebServiceResult implements DRPHolder {

    private static final long serialVersionUID = 5229999321090152871L;
    private static final Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);
    private Message response;
    private Map<String, Object> parameters;
    private Map<String, Object> userParameters;
    private Map<String, Object> sessionParameters;
    private Map<String, String> namespaces = null;
    private DocumentRequestProtocol documentRequestProtocol;

    /**
     * Maps a source name to the index that setParameter(String, Object, int) and
     * getParameterMap(int) expect: SOURCE_USER gives 0, SOURCE_SESSION gives 1, and any other
     * value falls through to 2, the default map.
     */
    public static int getSourceIndex(String source) {
        int sourceIndex = 2;
        if (AttributeConstants.SOURCE_USER.equals(source)) {
            sourceIndex = 0;
        } else if (AttributeConstants.SOURCE_SESSION.equals(source)) {
            sourceIndex = 1;
        }
        return sourceIndex;
    }

    /**
     * Creates a new instance of WebServiceResultImpl
     *
     * @param data
     */

    WebServiceResultImpl(WebServiceConnectorData data) {
        // Only the namespace map is taken from the connector data; getSoapEnvelopeAsElement
        // declares these prefixes on the envelope element.
        namespaces = data.getNamespaces();
    }

    /**
     * Until this is called, response is null, and getAttachments and countAttachments report no
     * attachments.
     */
    void setResponseMessage(Message responseMsg) {
        response = responseMsg;
    }

    /**
     * Cache for the serialized SOAP part, filled by the first successful getSoapEnvelope call.
     */
    private String soapEnvelopeAsString = null;

    /**
     * If reading the SOAP part throws, the exception is logged at info level and null is returned;
     * the cache stays null, so the next call tries again.
     */
    public String getSoapEnvelope() {
        try {

            // return cached result if already queried.
            if (soapEnvelopeAsString == null) {
                soapEnvelopeAsString = response.getSOAPPartAsString();
            }
        } catch (Exception ex) {
            //@IgnoreLogger
            logLogger.info("", ex, new Object[0]);
        }
        return soapEnvelopeAsString;
    }

    @SuppressWarnings("PMD.ConsecutiveLiteralAppends")
    public void setParameter(String name, Object value, int sourceIndex) {
        // The NodeList is flattened first: one node becomes a String, several become a String[],
        // and an empty list becomes null, in which case nothing is stored.
        value = convertNodeListToStringArray(value);

        if (value != null) {
            // An index outside 0 to 2 is dropped without notice. Each map is created on first use
            // as a TreeMap, so names stay sorted, and a repeated name replaces the earlier value.
            switch (sourceIndex) {
                case 0:

                    if (userParameters == null) {
                        userParameters = new TreeMap<String, Object>();
                    }

                    userParameters.put(name, value);

                    break;

                case 1:

                    if (sessionParameters == null) {
                        sessionParameters = new TreeMap<String, Object>();
                    }

                    sessionParameters.put(name, value);

                    break;

                case 2:

                    if (parameters == null) {
                        parameters = new TreeMap<String, Object>();
                    }

                    parameters.put(name, value);

                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Concatenates text depth first. For <a>x<b>y</b></a> with includeSelf false, child "x" gives
     * "x" and <b> recurses to "y", so the result is "xy". A node without children yields its own
     * value only when includeSelf is true, and otherwise the empty string.
     */
    public static String getNodeValue(Node node, boolean includeSelf) {
        String result = "";
        NodeList list = node.getChildNodes();

        // leaf nodes contribute their own value only when requested; otherwise children are concatenated
        if ((list == null) || (list.getLength() == 0)) {
            if (includeSelf) {
                result = node.getNodeValue();
            }
        } else {
            MemoryMonitorStringBuilder buffer = new MemoryMonitorStringBuilder();

            for (int pos = 0; pos < list.getLength(); pos++) {
                String childValue = getNodeValue(list.item(pos), true);
                // DOM returns null as the value of element nodes, so empty elements add nothing
                // here.
                if (childValue != null) {
                    buffer.append(childValue);
                }
            }

            result = buffer.internString();
        }

        return result;
    }

    /**
     * Any value that is not a NodeList is returned unchanged. For three nodes the result is a
     * String[3], each entry built by getNodeValue with includeSelf false.
     */
    public static Object convertNodeListToStringArray(Object value) {
        Object result = value;

        if (value instanceof NodeList) {
            NodeList nodeList = (NodeList) value;
            List<String> stringList = new ArrayList<String>();

            for (int pos = 0; pos < nodeList.getLength(); pos++) {
                Node node = nodeList.item(pos);
                stringList.add(getNodeValue(node, false));
            }

            if (stringList.size() == 1) {
                result = stringList.get(0);
            } else if (stringList.size() > 1) {
                result = stringList.toArray(new String[stringList.size()]);
            } else {
                result = null;
            }
        }

        return result;
    }

    /**
     * Writes to the default map without NodeList conversion, so a null value is stored as given.
     */
    public void setParameter(String name, Object value) {
        if (parameters == null) {
            parameters = new TreeMap<String, Object>();
        }

        parameters.put(name, value);
    }

    /**
     * Warning: returns reference of internal map
     *
     * @return
     */
    public Map<String, Object> getParameterMap() {
        // Creates the default map on demand, so this never returns null, unlike
        // getParameterMap(int).
        if (parameters == null) {
            parameters = new TreeMap<String, Object>();
        }

        return parameters;
    }

    public Object getParameter(String name) {
        // Looks only in the default map, not in the user or session maps.
        return parameters == null ? null : parameters.get(name);
    }

    /**
     * Cache for the parsed envelope element, built from soapEnvelopeAsString.
     */
    private Element resultAsElement = null;

    @Override
    public Element getSoapEnvelopeAsElement() {
        if (resultAsElement == null) {
            String nodeAsString = getSoapEnvelope();

            // A null or empty envelope leaves the cache null, so parsing is tried again on the
            // next call.
            if ((nodeAsString != null) && (nodeAsString.length() > 0)) {
                XmlParser parser = new XmlParser();
                parser.parse(nodeAsString);

                Document document = parser.getDocument();
                NodeList list = document.getChildNodes(); // may contain processing instructions besides the root element
                int length = list.getLength();

                for (int i = 0; i < length; i++) {
                    Node node = list.item(i);

                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                        // find the Envelope element among the top-level elements
                        Element element = (Element) node;

                        // The suffix test also matches prefixed names such as soapenv:Envelope.
                        // The first matching top-level element wins.
                        if (element.getNodeName().endsWith("Envelope")) {
                            resultAsElement = element;

                            break;
                        }
                    }
                }
            }
        }

        // Runs on every call, not only after parsing. Setting an xmlns attribute that is already
        // there overwrites it, so repeated calls add no duplicates.
        if ((resultAsElement != null) && (namespaces != null)) {
            for (Map.Entry<String, String> entry : namespaces.entrySet()) {
                resultAsElement.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + entry.getKey(), entry.getValue());
            }
        }

        return resultAsElement;
    }

    public Object getValueByXPath(String xpath) {
        Object result = null;

        try {
            Element env = getSoapEnvelopeAsElement();
            if (env != null) {
                // Returns what the XPath evaluation yields; a failure is logged at info level and
                // gives null.
                result = LSXPathFactory.newXPath().evaluateNodeSet(xpath, env);
            }
        } catch (Exception ex) {
            //@IgnoreLogger
            logLogger.info("", ex, new Object[0]);
        }

        return result;
    }

    @Override
    public Iterator getAttachments() {
        Iterator result = EmptyIterator.INSTANCE;

        if (response != null) {
            // note: return value may be null if attachments could not be read due
            // to an exception. use countAttachments() to check if attachments
            // where available during when using DIME format.
            result = response.getAttachments();
        }

        return result;
    }

    @Override
    public int countAttachments() {
        // Reports 0 when no response message has been set.
        return response != null ? response.countAttachments() : 0;
    }

    /**
     * Warning: This method returns the reference of the given internal map.
     *
     * @param sourceIndex
     * @return
     */
    public Map<String, Object> getParameterMap(int sourceIndex) {
        // Gives null for an unknown index and also for a source whose map has not been created yet
        // by setParameter.
        Map<String, Object> result = null;

        switch (sourceIndex) {
            case 0:
                result = userParameters;

                break;

            case 1:
                result = sessionParameters;

                break;

            case 2:
                result = parameters;

                break;

            default:
                break;
        }

        return result;
    }

    public DocumentRequestProtocol getDocumentRequestProtocol() {
        return documentRequestProtocol;
    }

    public DocumentRequestProtocol forceDocumentRequestProtocol(Object owner) {
        // TODO: this method should not be in the interface
        return null;
    }

    public void setDocumentRequestProtocol(DocumentRequestProtocol documentRequestProtocol) {
        this.documentRequestProtocol = documentRequestProtocol;
    }
}

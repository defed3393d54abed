package com.weldero.deliveryserver.rest.api;

import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.util.ParameterHandler;

import java.io.StringWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONException;
import org.json.XML;
import org.w3c.dom.Element;

/**
 * Creates the parts of the REST interface of one version; the output format ("json" or "xml") is
 * taken from the request when the factory is prepared.
 */
public final class RestFactory {

    /** The version of the REST interface this build provides. */
    public static final String VERSION0 = "v0";

    private static final String FORMATJSON = "json";

    private static final String FORMATXML = "xml";

    private final String version;

    /**
     * Defaults to XML. prepare changes it on this instance, so one factory holds one request's
     * format at a time.
     */
    private String format = FORMATXML;

    /**
     * Private, so every factory comes from newInstance and its version is always checked.
     */
    private RestFactory(String version) {
        this.version = version;
    }

    /**
     * @param version the version of the interface, e.g. "v0"
     * @return the factory of the version
     * @throws RestControllerException if the version is not provided
     */
    public static RestFactory newInstance(String version) throws RestControllerException {
        // Only "v0" is accepted. The check is case-sensitive, unlike the format check, and null is
        // rejected as well.
        if (!VERSION0.equals(version)) {
            throw new RestControllerException("RestFactory: unknown version " + version);
        }
        return new RestFactory(version);
    }

    public String getVersion() {
        return version;
    }

    /**
     * Takes the output format for the request.
     *
     * @param request the request, may be null
     * @param response the response, may be null
     * @param resource the requested resource, may be null
     * @param format "json" or "xml"; null keeps "xml"
     * @throws RestControllerException if the format is not provided
     */
    public void prepare(HttpServletRequest request, HttpServletResponse response, String resource, String format) throws RestControllerException {
        if (format != null) {
            // The check ignores case. The value is then lowered with the ROOT locale, so "JSON"
            // equals FORMATJSON below whatever the default locale.
            if (!FORMATJSON.equalsIgnoreCase(format) && !FORMATXML.equalsIgnoreCase(format)) {
                throw new RestControllerException("RestFactory: unknown format " + format);
            }
            this.format = format.toLowerCase(java.util.Locale.ROOT);
        }
    }

    /**
     * @return the formatter of the prepared output format
     */
    public RestOutputFormater newOutputFormater() {
        RestOutputFormater result;
        // Anything but "json" gets the XML formatter.
        if (FORMATJSON.equals(format)) {
            result = new RestOutputFormater() {
                @Override
                public String format(Session session, Element element, ParameterHandler requestParameters) throws RestControllerException {
                    try {
                        // The element is first written as XML text and then converted by org.json,
                        // so JSON and XML output carry the same content.
                        return XML.toJSONObject(toXmlString(element)).toString();
                    } catch (JSONException ex) {
                        throw new RestControllerException("RestFactory: can not convert to json", ex);
                    }
                }
            };
        } else {
            result = new RestOutputFormater() {
                @Override
                public String format(Session session, Element element, ParameterHandler requestParameters) throws RestControllerException {
                    return toXmlString(element);
                }
            };
        }
        return result;
    }

    private static String toXmlString(Element element) throws RestControllerException {
        try {
            // Transformer instances must not be shared between threads. A new one per call keeps
            // concurrent requests apart.
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            // Without the declaration, the XML output and the text fed to the JSON conversion both
            // start at the element itself.
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(element), new StreamResult(writer));
            return writer.toString();
        } catch (TransformerException ex) {
            throw new RestControllerException("RestFactory: can not write the result", ex);
        }
    }
}

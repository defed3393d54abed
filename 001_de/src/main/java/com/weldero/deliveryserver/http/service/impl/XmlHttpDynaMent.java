/*
 * Implements the rde-dm:http element: it validates mode, name and operation, collects the
 * element's rde-rd:param children and its attributes as two data sources, then runs the named
 * operation of a service obtained from HttpServiceStore. The resulting DOM element replaces the
 * element. Every failure (wrong mode, missing attribute, unknown service, IOException from the
 * call) is reported through XmlDynamentHelper.reportError and yields null. HttpInlineFunctionDatas
 * layers the element's own "param" and "context" sources over the page's data, so inline
 * expressions in the service's url and path can read both.
 */
package com.weldero.deliveryserver.http.service.impl;

import com.weldero.deliveryserver.http.service.api.HttpService;
import com.weldero.deliveryserver.http.service.api.HttpServiceStore;

import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.idea.util.MapParameterHandler;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.inlinefunction.DefaultInlineFunctionDatas;
import de.elvotec.liveserver.inlinefunction.InlineFunctionDatas;
import de.elvotec.liveserver.inlinefunction.InlineFunctionDatasWrapper;
import de.elvotec.liveserver.parameterhandler.NameBean;
import de.elvotec.liveserver.parameterhandler.ParameterHandlerList;
import de.elvotec.xmaps.dynament.DynaMentConstants;
import de.elvotec.xmaps.dynament.XmlDynaMent;
import de.elvotec.xmaps.dynament.XmlDynamentHelper;
import de.elvotec.xmaps.dynament.support.XmlDynaMentProcessingContext;

import java.io.IOException;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * The http-DynaMent runs an operation of a configured HTTP service ({@link HttpServiceStore}) and
 * is replaced by its answer (&lt;result&gt;&lt;response status=".."&gt;...&lt;/response&gt;&lt;/result&gt;).
 * <p>
 * Example:<br>
 * <pre>
 * &lt;rde-dm:http mode="operation" name="crm" operation="object.create"&gt;
 *   &lt;rde-rd:param name="title"&gt;RDE&lt;/rde-rd:param&gt;
 * &lt;/rde-dm:http&gt;
 * </pre>
 * The params are the "param" source of the call, the attributes of the dynament its "context"
 * source (e.g. cache-id, size-swap, json-converter).
 */
public class XmlHttpDynaMent extends XmlDynaMent {

    public static final String DM_HTTP = "rde-dm:http";

    /**
     * Passed as the default to handleAttributeCachingtime when the element does not set a caching
     * time.
     */
    public static final int CACHINGTIME_DEFAULT = 0;

    public static final String MODE_OPERATION = "operation";

    /** DynaMent attributes specific to element rde-dm:http */
    public static final String[][] dmPrivateAttributes = { { "name", "yes", "yes", "", "" }, { "operation", "no", "yes", "", "" } };

    /**
     * The element's own attributes "name" and "operation" are merged with the standard dynament
     * attributes so both sets are recognized.
     */
    public XmlHttpDynaMent() {
        setDynamentAttributes(XmlDynamentHelper.mergeDynamentAttributesWithStandard(dmPrivateAttributes));
    }

    @Override
    public DynaMentConstants.DynamentType getType() {
        return DynaMentConstants.DynamentType.HTTP;
    }

    @Override
    public Element doProcess(XmlDynaMentProcessingContext context) {
        XmlDynamentHelper.handleAttributeCachingtime(this, context, "Http-DynaMent", CACHINGTIME_DEFAULT);
        // Mode defaults to "operation", the only value accepted below.
        String mode = getProcessedAttribute(context, "mode", MODE_OPERATION);
        String name = getProcessedAttribute(context, "name", null);
        String operation = getProcessedAttribute(context, "operation", null);
        XmlDynamentHelper.noteComplexity(getType(), name, 1);
        // The mode is checked before name and operation, so an element with a wrong mode and no
        // name reports only the mode error.
        if (!MODE_OPERATION.equals(mode)) {
            XmlDynamentHelper.reportError(this, context, DynaMentConstants.ERROR_WRONG_PARAMETER_MODE, "Error", "Unknown mode '" + mode + "'.");
            return null;
        }
        // Both name and operation must be non-empty after attribute processing. Either one missing
        // stops processing before any service is looked up.
        if (BasicStringTool.isEmptyString(name) || BasicStringTool.isEmptyString(operation)) {
            XmlDynamentHelper.reportError(this, context, DynaMentConstants.ERROR_MISSING_PARAMETER, "Error", "Attribute 'name' or 'operation' missing.");
            return null;
        }
        XmlDynamentHelper.processAllAttributes(this, context, true);

        // the params of the call and the attributes of the dynament
        ParameterHandler params = new MapParameterHandler();
        // Only rde-rd:param children in the RDE_RD_NS namespace count. Both the name attribute and
        // the text content go through replaceAttributeVariable before being stored.
        for (Element param : DOMHelper.getChildElementsByNamespaceName(context.getDynamentElement(), DOMHelper.RDE_RD_NS, "param")) {
            params.addParameter(XmlDynamentHelper.replaceAttributeVariable(this, context, true, param.getAttribute("name")),
                    XmlDynamentHelper.replaceAttributeVariable(this, context, true, DOMHelper.getTextValuesFromElement(param, false)));
        }
        ParameterHandler attributes = new MapParameterHandler();
        // Attribute values are copied as they stand on the element, without
        // replaceAttributeVariable, and become the "context" source. This lets converter settings
        // such as json-converter be read from them.
        NamedNodeMap attributeNodes = context.getDynamentElement().getAttributes();
        for (int i = 0; i < attributeNodes.getLength(); i++) {
            Node attribute = attributeNodes.item(i);
            attributes.setParameter(attribute.getNodeName(), attribute.getNodeValue());
        }
        ParameterHandlerList own = new ParameterHandlerList();
        own.set(params, AttributeConstants.Source.PARAM);
        own.set(attributes, AttributeConstants.Source.CONTEXT);
        // The page's data stays the delegate; the element's own sources are consulted first, per
        // source, by HttpInlineFunctionDatas.
        InlineFunctionDatas datas = new HttpInlineFunctionDatas(context.getInlineFunctionDatas(), new DefaultInlineFunctionDatas(own));

        HttpServiceStore httpServiceStore = Startup.getDiscoverSingleton().get(HttpServiceStore.class);
        // A null service means the registry has no node for the name, and it is reported as a
        // wrong parameter.
        HttpService httpService = httpServiceStore.get(context.getBaseSession(), datas, name);
        if (httpService == null) {
            XmlDynamentHelper.reportError(this, context, DynaMentConstants.ERROR_WRONG_PARAMETER, "Error", "Unknown http service '" + name + "'.");
            return null;
        }
        try {
            // The session and the layered data are passed on, so the service builds its parameters
            // from this element's params rather than from the page's.
            return httpService.execute(context.getBaseSession(), operation, datas);
        } catch (IOException ex) {
            // The exception is logged at info level with its stack trace, and its text goes into
            // the reported error. The element then yields no content.
            dynament_processingLogger.info("XmlHttpDynaMent.doProcess", ex);
            XmlDynamentHelper.reportError(this, context, DynaMentConstants.ERROR_HTTP_NOPRESULT, "Error", ex.toString());
            return null;
        }
    }

    /**
     * The data of the page, with the "param" and "context" sources of the dynament.
     */
    private static class HttpInlineFunctionDatas extends InlineFunctionDatasWrapper {

        private final InlineFunctionDatas own;

        HttpInlineFunctionDatas(InlineFunctionDatas delegate, InlineFunctionDatas own) {
            super(delegate);
            this.own = own;
        }

        /**
         * The choice is made per source. For example, a request for the "param" source is answered
         * by own, since own holds a handler for it, while a source own has no handler for falls
         * through to the page's data.
         */
        private InlineFunctionDatas select(NameBean nameBean) {
            return own.getParameterHandler(nameBean) != null ? own : getDelegate();
        }

        @Override
        public String getAttributeValue(NameBean nameBean, String defaultValue) {
            return select(nameBean).getAttributeValue(nameBean, defaultValue);
        }

        @Override
        public String[] getAttributeValues(NameBean nameBean, String defaultValue) {
            return select(nameBean).getAttributeValues(nameBean, defaultValue);
        }

        @Override
        public ParameterHandler getParameterHandler(NameBean nameBean) {
            return select(nameBean).getParameterHandler(nameBean);
        }
    }
}

/*
 * Runs a SOAP web-service call described by a webservice dynament element, in two phases.
 * doProcess checks the attributes and the soap-message child, reports numbered errors, and only on
 * success flags the element for post-processing. doPostProcess then reads the raw attributes and
 * sends either a whole envelope or an operation/prepared request, built from the message's child
 * elements, through a connector chosen by the name attribute. Results come back as the SOAP
 * envelope element, as values written into request, user and session attributes, and as stored
 * attachment content. Connector errors are turned into error codes, and the last error message is
 * kept in a temporary resultString attribute that the post-processing step reads back. Operation
 * calls can be cached in the ObjectNamingService, so config must run before the first cached call.
 */
package de.elvotec.xmaps.dynament;

import de.elvotec.api.common.connector.ConnectorException;
import de.elvotec.api.common.connector.ConnectorService;
import de.elvotec.api.common.connector.WebServiceRequest;
import de.elvotec.api.common.connector.WebServiceResult;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.idea.apiutil.common.connector.ConnectorFactory;
import de.elvotec.idea.apiutil.common.connector.WebServiceConnectorService;
import de.elvotec.idea.apiutil.common.connector.WebServiceRequestImpl;
import de.elvotec.idea.apiutil.common.connector.WebServiceResultImpl;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.balance.ThreadInfo;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.cache.ons.ObjectNamingService;
import de.elvotec.idea.log.Console;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.idea.util.ParameterHandlerHelper;
import de.elvotec.liveserver.inlinefunction.BasicInlineFunctionParserDatas;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.parameterhandler.NameBean;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.mlsupport.dom.support.XmlProcessingContext;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.xmaps.content.ImportContentException;
import de.elvotec.xmaps.content.ImportDynaMentHelper;
import de.elvotec.xmaps.dynament.support.XmlDynaMentProcessingContext;
import de.elvotec.xmaps.dynament.support.XmlWebServerProcessingContext;
import de.elvotec.xmaps.project.Project;
import de.elvotec.xmaps.project.ProjectPropertyUtils;
import de.elvotec.xmaps.rendering.drp.WriteAttributeDependency;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.activation.DataHandler;
import javax.activation.DataSource;

import org.apache.axis.attachments.AttachmentPart;
import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@RevisionInfo(revision = "$Revision: 68275 $", name = "$Name: 16.0.0.687_201612052302 $")
public class XmlWebServiceDynaMent extends XmlDynaMent {
    /**
     * Used only for warnings while mapping result attributes; other failures in this class are
     * logged through dynament_processingLogger.
     */
    private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.DYNAMENT_PROCESSING);

    public static final String DM_WEBSERVICE = "rde-dm:webservice";

    public static final int CACHINGTIME_DEFAULT = 0;

    // Attribute/Element-Name if the dm
    public static final String ATTR_DM_NAME = "name";
    public static final String ATTR_DM_RESULTATTR = "result-attribute";
    public static final String ATTR_DM_TIMEOUT = "timeout";
    /**
     * Names the request parameter that receives the count of returned attachments; its value is
     * also the first part of generated content names.
     */
    public static final String ATTR_ATTACHMENT_ATTR = "attachment-attribute";
    /**
     * Inserted into generated attachment content names after the attribute name; it is only valid
     * together with attachment-attribute.
     */
    public static final String ATTR_ATTACHMENT_NAME_PREFIX = "attachment-name-prefix";

    /**
     * Child element whose type attribute picks the request form; its children become the envelope
     * or the operation parameters.
     */
    public static final String ELEM_SOAPMESSAGE = "rde-rd:soap-message";

    // Element of the soap-message
    public static final String ATTR_DM_TYPE = "type";
    /**
     * An absent or empty type is accepted in doProcess like envelope, but processDynament sends an
     * envelope only when the type is exactly this value.
     */
    public static final String TYPE_ENVELOPE = "envelope";
    public static final String TYPE_OPERATION = "operation";
    public static final String TYPE_PREPARED = "prepared";

    public static final String ATTR_DM_OPERATION = "operation";
    public static final String ATTR_DM_PREPENVELOPE = "prepared-envelope";
    public static final String ATTR_DM_OPERATION_STYLE = "operation-style";
    public static final String ATTR_DM_SOAPACTION_URI = "soapaction";

    /**
     * Per-parameter attribute on a soap-message child; when it is empty, the connector's setting
     * is used, and "true" if the connector has none.
     */
    private static final String REPLACE_ENTITIES = "replace-entities";

    // define the order and the types of dynaments attributes
    public static final String[][] dmPrivateAttributes = {
            {ATTR_DM_NAME, "yes", "yes", "", ""},
            {ATTR_DM_TIMEOUT, "no", "yes", "", ""},
            { // attribute used to store the attachment(s) in
                    ATTR_ATTACHMENT_ATTR,
                    "no",
                    "yes",
                    "",
                    "",
            },
            {ATTR_ATTACHMENT_NAME_PREFIX, "no", "yes", "", ""},
    };

    /**
     * Set in config and used as a time-limited cache of operation results keyed by "WS-" plus the
     * cache-key attribute.
     */
    private ObjectNamingService objectNamingService;

    /**
     * Drives the complexity count in doProcess and identifies this dynament kind to shared
     * helpers.
     */
    public DynaMentConstants.DynamentType getType() {
        return DynaMentConstants.DynamentType.WEBSERVICE;
    }

    /**
     * Merges the private attribute rows with the standard dynament attributes so that both sets
     * are known to the attribute processing helpers.
     */
    public XmlWebServiceDynaMent() {
        setDynamentAttributes(
                XmlDynamentHelper.mergeDynamentAttributesWithStandard(dmPrivateAttributes));
    }

    /**
     * Wraps one parameter value that parametersFromMessage hands to the web-service request.
     */
    @RevisionInfo(revision = "$Revision: 68275 $", name = "$Name: 16.0.0.687_201612052302 $")
    public static class DynamentStringParam {
        private final String value;

        public DynamentStringParam(final String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }

        @Override
        public String toString() {
            // Returns the raw value, so any code that turns the parameter into a string gets
            // exactly the serialized child content.
            return getValue();
        }
    }

    /**
     * Must run before executeOperation uses a cache key, because that is where the naming service
     * is fetched from the configuration context.
     */
    public void config(ServiceConfigContext context) {
        super.config(context);
        this.objectNamingService = context.getService(ObjectNamingService.class);
    }

    /**
     * Validation phase only: it never builds an element and returns null on every path. On success
     * it increments the processing-instruction reference and marks the dynament for
     * post-processing, where doPostProcess performs the real call. Any reported error returns
     * before that flag is set.
     */
    public org.w3c.dom.Element doProcess(XmlDynaMentProcessingContext context) {
        org.w3c.dom.Element result = null;

        // Applies the cachingtime attribute with 0 as the default value passed to the helper.
        XmlDynamentHelper.handleAttributeCachingtime(this, context, "WebService-DynaMent", 0);

        XmlDynamentHelper.noteComplexity(getType(), "", 1);

        String errMessage = null;

        String attachmentAttribute = null;
        String attachmentNamePrefix = null;
        // The attachment attributes are read only when present, so null means absent and "" means
        // present but empty; the two checks below rely on that difference.
        if (context.getDynamentElement().hasAttribute(ATTR_ATTACHMENT_ATTR)) {
            attachmentAttribute = getProcessedAttribute(context, ATTR_ATTACHMENT_ATTR, null);
        }
        if (context.getDynamentElement().hasAttribute(ATTR_ATTACHMENT_NAME_PREFIX)) {
            attachmentNamePrefix = getProcessedAttribute(context, ATTR_ATTACHMENT_NAME_PREFIX, null);
        }

        // Error -25334 covers an attachment-attribute that is present but empty; error -25335
        // covers a prefix given without any attachment-attribute. Both only record errMessage
        // here, so the soap-message checks still run and may report further errors.
        if (attachmentAttribute != null && attachmentAttribute.length() == 0) {
            XmlDynamentHelper.reportError(this, context, -25334);
            errMessage = "invalid 'attachment-attribute', can not be empty";
        }
        if (attachmentAttribute == null && attachmentNamePrefix != null) {
            XmlDynamentHelper.reportError(this, context, -25335);
            errMessage = "invalid 'attachment-name-prefix', no 'attachment-attribute' given";
        }

        // Runs even when an attachment error was already found; the early return happens only
        // after the soap-message checks.
        XmlDynamentHelper.processAllAttributes(this, context, true);

        try {
            // Only the first soap-message element found by DOMHelper.getTagByName is checked; a
            // missing one is error -25330.
            org.w3c.dom.Element soapMessagePart =
                    DOMHelper.getTagByName(
                            context.getDynamentElement(), XmlWebServiceDynaMent.ELEM_SOAPMESSAGE);
            if (soapMessagePart != null) {
                // When debug information is being collected, the message element is copied into
                // the processing information before any checks.
                if (context.getDebugProcessInformation() != null) {
                    context
                            .getDynamentProcessingInformation()
                            .addChild(context, soapMessagePart, true);
                }

                // Variables in type, operation and prepared-envelope are replaced before the
                // checks. So an attribute that resolves to an empty string counts as missing:
                // -25332 for operation, -25333 for prepared.
                String type =
                        XmlDynamentHelper.replaceAttributeVariable(
                                this, context, true, soapMessagePart.getAttribute(ATTR_DM_TYPE));
                if (TYPE_OPERATION.equals(type)) {
                    String operation =
                            XmlDynamentHelper.replaceAttributeVariable(
                                    this,
                                    context,
                                    true,
                                    soapMessagePart.getAttribute(ATTR_DM_OPERATION));
                    if (operation == null || (operation.length() == 0)) {
                        XmlDynamentHelper.reportError(this, context, -25332);
                        errMessage = "no operation specified";
                    }
                } else if (TYPE_PREPARED.equals(type)) {
                    String envelope =
                            XmlDynamentHelper.replaceAttributeVariable(
                                    this,
                                    context,
                                    true,
                                    soapMessagePart.getAttribute(ATTR_DM_PREPENVELOPE));
                    if (envelope == null || (envelope.length() == 0)) {
                        XmlDynamentHelper.reportError(this, context, -25333);
                        errMessage = "no prepared-envelope specified";
                    }
                } else if (type == null
                        || type.length() == 0
                        || TYPE_ENVELOPE.equals(type)) ; // do nothing;
                else {
                    // Any non-empty type other than envelope, operation or prepared is error
                    // -25331.
                    XmlDynamentHelper.reportError(this, context, -25331);
                    errMessage = "unknown soap message type";
                }
            } else {
                XmlDynamentHelper.reportError(this, context, -25330);
                errMessage = "no soap message element";
            }

            // A single failed check is enough to stop. Child values are then not processed and the
            // post-process flag is not set.
            if (errMessage != null) {
                return result;
            }

            // Processes attribute and node values of the dynament's children, including the
            // soap-message parameters, before post-processing reads them.
            XmlDynamentHelper.processChildAttributeAndNodeValues(
                    this, context.getDynamentElement(), context);
        } catch (Exception ex) {
            // Any exception during validation is logged at info level and reported as the generic
            // error -1, and the method returns without flagging post-processing.
            dynament_processingLogger.info("WebServiceDynament:process() ex0", ex);
            XmlDynamentHelper.reportError(
                    this,
                    context,
                    -1,
                    "Error",
                    "WebServiceDynament.process() ex0 exception. See logfile for details (LEVEL WARN)");

            return result;
        }


        // Reached only when every check passed and no exception occurred.
        context.forceDocumentRequestProtocol().incProcessingInstructionReference();
        context.getDynamentProcessingInformation().setPostProcess(true);

        return result;
    }

    /**
     * Turns each element child of the message node into one request parameter, in document order.
     * Text, comment and other non-element children are skipped. The name is the element's local
     * name, and the value is its serialized content.
     */
    private void parametersFromMessage(
            WebServiceConnectorService webService,
            Element paramNode,
            WebServiceRequest wsrequest) {
        NodeList list = paramNode.getChildNodes();
        int length = list.getLength();
        for (int pos = 0; pos < length; pos++) {
            Node node = list.item(pos);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                Element parameter = (Element) node;
                // Priority of the entity setting: the element's own replace-entities attribute
                // first, then the connector's value for this request, then "true".
                // BasicStringTool.isPositive turns the result into a boolean.
                String replaceEntities = parameter.getAttribute(REPLACE_ENTITIES);
                if ((replaceEntities == null) || (replaceEntities.length() == 0)) {
                    replaceEntities = webService.getReplaceEntities(wsrequest);
                    if (replaceEntities == null) replaceEntities = "true";
                }
                // getLocalName is null for elements created without namespace support, so the full
                // tag name, prefix included, is used instead.
                String paramName = parameter.getLocalName();
                if (paramName == null) paramName = parameter.getTagName();

                boolean replaceEntitiesBool = BasicStringTool.isPositive(replaceEntities);
                String paramValue = getElementChildValues(parameter);

                // With entity replacement on, the serialized value is rewritten through
                // BasicStringTool.replaceBasicEntities before it is sent; otherwise the markup
                // text is passed as it is.
                if (replaceEntitiesBool) {
                    StringBuilder paramValueBuffer = new StringBuilder();
                    BasicStringTool.replaceBasicEntities(paramValue, paramValueBuffer, true);
                    paramValue = paramValueBuffer.toString();
                }

                // The value is wrapped in DynamentStringParam, not passed as a plain String.
                wsrequest.setParameter(paramName, new DynamentStringParam(paramValue));
            }
        }
    }

    /**
     * Concatenates DOMHelper.toString of every child node, so text, nested elements and other
     * nodes are all kept as serialized markup. A childless element gives "".
     */
    private String getElementChildValues(final Element element) {
        NodeList list = element.getChildNodes();
        if (list == null) {
            return "";
        }
        int length = list.getLength();
        if (length == 0) {
            return "";
        }

        StringBuilder result = new StringBuilder();
        for (int pos = 0; pos < length; pos++) {
            Node child = list.item(pos);
            result.append(DOMHelper.toString(child));
        }
        return result.toString();
    }

    /**
     * Second phase, run after doProcess has flagged the element; it returns whatever
     * processDynament builds, which may be null.
     */
    public org.w3c.dom.Element doPostProcess(XmlWebServerProcessingContext context) {
        org.w3c.dom.Element result = processDynament(context);
        return result;
    }

    /**
     * Reads the raw dynament attributes, prepares outgoing attachments and sends the message in
     * one of two forms. The finally block removes the resultString attribute that
     * mapConnectorExceptionToErrorDetail may have stored. If no result element was set, it wraps
     * that string in a new "webservice" element.
     */
    private org.w3c.dom.Element processDynament(XmlWebServerProcessingContext context) {
        org.w3c.dom.Element result = null;
        try {
            String attrAlias = context.getDynamentElement().getAttribute(ATTR_DM_NAME);
            String timeout = context.getDynamentElement().getAttribute(ATTR_DM_TIMEOUT);
            Session session = context.getBaseSession();

            // Collects the outgoing attachments through AttachmentHelper; both numeric arguments
            // are passed to that helper unchanged.
            Collection<DataHandler> attachments =
                    AttachmentHelper.prepareAttachments(
                            context, this, 25520, -13314);

            // Unlike doProcess, these are read with getAttribute, without variable processing, and
            // again stay null when the attribute is absent.
            String attachmentAttribute = null;
            String attachmentNamePrefix = null;
            if (context.getDynamentElement().hasAttribute(ATTR_ATTACHMENT_ATTR)) {
                attachmentAttribute =
                        context.getDynamentElement().getAttribute(ATTR_ATTACHMENT_ATTR);
            }
            if (context.getDynamentElement().hasAttribute(ATTR_ATTACHMENT_NAME_PREFIX)) {
                attachmentNamePrefix =
                        context.getDynamentElement().getAttribute(ATTR_ATTACHMENT_NAME_PREFIX);
            }

            Element messageNode =
                    DOMHelper.getTagByName(context.getDynamentElement(), ELEM_SOAPMESSAGE);
            if (messageNode != null) {
                if (context.getDebugProcessInformation() != null) {
                    context.getDynamentProcessingInformation().addChild(context, messageNode, true);
                }

                // The type is compared as written on the element, so surrounding spaces or
                // variables make it match no branch.
                String type = messageNode.getAttribute(ATTR_DM_TYPE);
                if (TYPE_ENVELOPE.equals(type)) {
                    StringBuilder message = new StringBuilder();
                    // An envelope message with no child nodes sends nothing and returns null.
                    List<Node> list = DOMHelper.getList(messageNode.getChildNodes());
                    if (list.isEmpty()) {
                        return result;
                    }
                    for (Node node : list) {
                        message.append(DOMHelper.toString(node));
                        // Each child is serialized into the envelope text and then detached, so
                        // the message element is empty after the call.
                        messageNode.removeChild(node);
                    }

                    String operationStyle = messageNode.getAttribute(XmlWebServiceDynaMent.ATTR_DM_OPERATION_STYLE);

                    // getAttribute gives "" when soapaction is absent; executeWithEnvelope skips
                    // an empty action.
                    String soapaction = messageNode.getAttribute(XmlWebServiceDynaMent.ATTR_DM_SOAPACTION_URI);
                    result = executeWithEnvelope(
                            session,
                            attrAlias,
                            message.toString(),
                            timeout,
                            operationStyle,
                            soapaction,
                            context,
                            attachments,
                            attachmentAttribute,
                            attachmentNamePrefix);
                    return result;
                } else {
                    // Operation type 1 sends the named operation; type 2 sends a prepared envelope
                    // named by the prepared-envelope attribute. Any other type ends here without a
                    // request.
                    int operationType;
                    String operation;
                    if (TYPE_OPERATION.equals(type)) {
                        operationType = 1;
                        operation = messageNode.getAttribute(ATTR_DM_OPERATION);
                    } else if (TYPE_PREPARED.equals(type)) {
                        operationType = 2;
                        operation = messageNode.getAttribute(ATTR_DM_PREPENVELOPE);
                    } else {
                        return result;
                    }

                    String operationStyle = messageNode.getAttribute(XmlWebServiceDynaMent.ATTR_DM_OPERATION_STYLE);

                    // Here soapaction stays null when the attribute is absent, and
                    // executeOperation sets it only when it is not null. A present but empty
                    // attribute is therefore still passed on.
                    String soapaction = null;
                    if (messageNode.hasAttribute(XmlWebServiceDynaMent.ATTR_DM_SOAPACTION_URI)) {
                        soapaction = messageNode.getAttribute(XmlWebServiceDynaMent.ATTR_DM_SOAPACTION_URI);
                    }

                    result =
                            executeOperation(
                                    context,
                                    session,
                                    attrAlias,
                                    operationType,
                                    operation,
                                    timeout,
                                    messageNode,
                                    soapaction,
                                    operationStyle,
                                    attachments,
                                    attachmentAttribute,
                                    attachmentNamePrefix);
                }
            }
        } finally {
            // without a result, fall back to the result string stored on the dynament element
            org.w3c.dom.Element dynamentElement = context.getDynamentElement();
            // The attribute is removed whether or not it is used, so it does not stay on the
            // dynament element after this call.
            String resultString = dynamentElement.getAttribute("resultString");
            dynamentElement.removeAttribute("resultString");
            if (result == null && resultString != null) {
                Document document = getDocument(context);
                result = document.createElement("webservice");
                result.appendChild(document.createTextNode(BasicStringTool.escapeIllegalXmlChars(resultString)));
            }
        }
        return result;
    }

    /**
     * Returns the response envelope as an element, or null when no result was obtained. With a
     * leasingtime above 0 and a non-empty cache-key, it first looks up "WS-" plus the key; for
     * example, cache-key "orders" is looked up as "WS-orders". A cache hit skips the call and
     * attachment handling, but result errors and result attributes are still applied from the
     * cached result.
     */
    private org.w3c.dom.Element executeOperation(
            XmlProcessingContext context,
            Session session,
            String alias,
            int operationType,
            String operation,
            String timeout,
            Element message,
            String soapaction,
            String operationStyle,
            Collection<DataHandler> attachments,
            String attachmentAttribute,
            String attachmentNamePrefix) {
        org.w3c.dom.Element xmlResult = null;
        WebServiceConnectorService webService;
        WebServiceRequestImpl wsrequest;

        // Both values go through attribute processing. A leasingtime that is absent is read as
        // "0", and 0 is also the fallback passed to BasicStringTool.toLong.
        String cacheKey = getProcessedAttribute(context, "cache-key", null);
        long leasingTime =
                BasicStringTool.toLong(getProcessedAttribute(context, "leasingtime", "0"), 0);

        WebServiceResult result = null;
        if (leasingTime > 0 && StringUtils.isNotEmpty(cacheKey)) {
            cacheKey = "WS-" + cacheKey;
            result = (WebServiceResult) this.objectNamingService.lookup(cacheKey);
        }

        // A cache miss and a disabled cache both lead here; exceptions below leave result null, so
        // the method then returns null.
        if (result == null) {
            try {
                // The connector is created for the alias from the name attribute, with the
                // connector type 4 that executeWithEnvelope also uses.
                webService =
                        (WebServiceConnectorService)
                                ConnectorFactory.createService(
                                        session, 4, alias);
                wsrequest = (WebServiceRequestImpl) WebServiceRequest.createInstance(session);
                wsrequest.setRequestFromDynament(true);

                // For context type 2 the context's existing inline-function data is reused; for
                // every other type new data is built from the session and the request parameters.
                switch (context.getType()) {
                    case 2:
                        wsrequest.setInlineFunctionDatas(context.getInlineFunctionDatas());
                        break;
                    default:
                        wsrequest.setInlineFunctionDatas(
                                new BasicInlineFunctionParserDatas(session, context.getData().getRequestParameters()));
                        break;
                }
                // Must follow request creation and precede parameter filling, because
                // parametersFromMessage asks the connector for its entity setting for this
                // request.
                wsrequest.setOperation(operationType, operation);
                addAttachments(attachments, wsrequest);

                if (soapaction != null) {
                    wsrequest.setSoapAction(soapaction);
                }

                if (operationStyle != null && (operationStyle.length() > 0)) {
                    wsrequest.setOperationStyle(operationStyle);
                }

                // A non-numeric timeout is printed to Console.ignore and no timeout is set; an
                // empty attribute skips this step.
                if (timeout.length() != 0) {
                    try {
                        wsrequest.setTimeout(Integer.parseInt(timeout));
                    } catch (NumberFormatException ex) {
                        ex.printStackTrace(Console.ignore);
                    }
                }

                // The message element passed in is the soap-message node, so its element children
                // become the request parameters.
                parametersFromMessage(webService, message, wsrequest);

                // Returned attachments are stored before caching, so they are processed only on
                // calls that actually reach the service.
                result = (WebServiceResult) webService.execute(wsrequest);
                processReturnedAttachments(
                        result, attachmentAttribute, attachmentNamePrefix, context);

                // leasingtime is in minutes; for example, 5 becomes 5 × 1000 × 60 = 300000
                // milliseconds for the binding.
                if (leasingTime > 0 && StringUtils.isNotEmpty(cacheKey)) {
                    objectNamingService.bind(cacheKey, result, leasingTime * 1000L * 60L);
                }
            } catch (ConnectorException ex) {
                // Connector exceptions become mapped error codes and a resultString attribute; any
                // other exception is logged and reported as -1.
                mapConnectorExceptionToErrorDetail(ex, context);
            } catch (Exception ex) {
                dynament_processingLogger.info("XmlWebServiceDynament.executeOperation ex0", ex);
                XmlDynamentHelper.reportError(
                        this,
                        context,
                        -1,
                        "Error",
                        "XmlWebServiceDynament.executeOperation ex0 exception. See logfile for details (LEVEL WARN)");
            }
        }

        // Errors carried inside a successful result are reported one by one before the result
        // parameters are written back.
        if (result != null) {
            xmlResult = result.getSoapEnvelopeAsElement();
            if (result.hasErrors()) {
                processResultError(context, result);
            }
            mapResultAttributes((WebServiceResultImpl) result, context);
        }

        return xmlResult;
    }

    /**
     * Writes result parameters into the request, user and session scopes in that order, and
     * records each write as an attribute dependency. For a String[] the whole array is set, and
     * each element gets its own dependency: the first uses operation 18 and the rest use 17. For
     * example, {"a","b","c"} gives a/18, b/17, c/17.
     */
    private void mapResultAttributes(WebServiceResultImpl result, XmlProcessingContext context) {
        AttributeConstants.Source[] sourceIndexes =
                new AttributeConstants.Source[]{AttributeConstants.Source.REQUEST, AttributeConstants.Source.USER,
                        AttributeConstants.Source.SESSION};
        for (AttributeConstants.Source source : sourceIndexes) {
            // The handler is fetched per scope with an empty name, and each result parameter is
            // then set on it by name.
            ParameterHandler handler = getParameterHandler(context, new NameBean(source, ""));
            Map<String, Object> params = result.getParameterMap(source.getIndex());
            if (params == null) {
                continue;
            }
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                try {
                    String name = entry.getKey();
                    Object value = entry.getValue();
                    // Null values are skipped, so an earlier value of that attribute stays in
                    // place.
                    if (value == null) {
                        continue;
                    }
                    NameBean nameBean = new NameBean(source, name);
                    WriteAttributeDependency wad = new WriteAttributeDependency();
                    wad.setNameBean(nameBean);
                    wad.setOperation(18);
                    if (value instanceof String[]) {
                        String[] values = (String[]) value;
                        handler.setParameter(name, values);
                        for (String s : values) {
                            wad.setValue(s);
                            context.getDocumentRequestProtocol().addAttributeDependency(wad, "ws connector");
                            // A fresh dependency object is made for each later value, since the
                            // previous one was already handed to the request protocol.
                            wad = new WriteAttributeDependency();
                            wad.setNameBean(nameBean);
                            wad.setOperation(17);
                        }
                    } else {
                        handler.setParameter(name, value.toString());
                        wad.setValue(value.toString());
                        context.getDocumentRequestProtocol().addAttributeDependency(wad, "ws connector");
                    }
                } catch (Exception ex) {
                    // A failure on one entry is logged and the loop carries on with the remaining
                    // entries and scopes.
                    logger.warn("XmlWebServiceDynaMent.mapResultAttributes - can not map attribute", ex);
                }
            }

        }
    }

    /**
     * Context type 1 uses ParameterHandlerHelper. Every other type is cast to
     * XmlDynaMentProcessingContext, so callers with other context types must pass that class or
     * the cast fails.
     */
    private ParameterHandler getParameterHandler(
            XmlProcessingContext context, NameBean nameBean) {
        ParameterHandler handler;
        if (context.getType() == 1) {
            handler = ParameterHandlerHelper.getHandler(context, null, nameBean);
        } else {
            handler =
                    XmlDynamentHelper.getParameterHandler(
                            this, (XmlDynaMentProcessingContext) context, nameBean, false);
        }
        return handler;
    }

    /**
     * Reports a connector exception with a level and a code derived from its type and error code.
     * It also stores the exception message as resultString for processDynament's fallback element.
     * When several errors are mapped, the last one's message is the one kept.
     */
    private void mapConnectorExceptionToErrorDetail(
            ConnectorException ex, XmlProcessingContext context) {
        int level = ex.getType();
        String levelString = "";
        // Type 1 is Warn, 2 is Error and 3 is Info; any other type leaves the level as "".
        switch (level) {
            case 1:
                levelString = "Warn";
                break;
            case 2:
                levelString = "Error";
                break;
            case 3:
                levelString = "Info";
                break;
        }

        // Code -998 becomes 25400, and codes from -6001 to -6008 are shifted into the -25321 to
        // -25328 range. Every other code becomes -2.
        int code = ex.getErrorCode();
        if (code == -998) {
            code = 25400;
        } else if ((code <= -6001) && (code >= -6008)) {
            // For example, -6001 gives (-6001 + 6001 - 25320) - 1 = -25321 and -6008 gives -25328.
            // With level 1 (Warn) 200 is added, so -6001 becomes -25121.
            code = ((code) - (-6001) - 25320) - 1;
            if (level == 1) {
                code += 200;
            }
        } else {
            code = -2;
        }

        XmlDynamentHelper.reportError(this, context, code, levelString, ex.toString());
        // ex.getMessage() is stored, not the full toString text passed to reportError.
        context.getDynamentElement().setAttribute("resultString", ex.getMessage());
    }

    /**
     * Maps each error of the result in iteration order, so the resultString attribute ends up
     * holding the message of the last error.
     */
    private void processResultError(final XmlProcessingContext context, WebServiceResult result) {
        Iterator iter = result.getErrors().iterator();
        while (iter.hasNext()) {
            ConnectorException ex = (ConnectorException) iter.next();
            mapConnectorExceptionToErrorDetail(ex, context);
        }
    }

    /**
     * Sends a ready-made envelope text through the connector selected by the alias. It applies
     * attachments, timeout, operation style and a non-empty SOAP action, then handles returned
     * attachments, result errors and result attributes like executeOperation, but without any
     * caching. It returns null after any exception.
     */
    private org.w3c.dom.Element executeWithEnvelope(
            Session session,
            String alias,
            String envelope,
            String timeout,
            String operationStyle,
            String soapaction,
            XmlProcessingContext context,
            Collection<DataHandler> attachments,
            String attachmentAttribute,
            String attachmentNamePrefix) {
        try {
            ConnectorService webService =
                    ConnectorFactory.createService(
                            session, 4, alias);
            WebServiceRequestImpl wsrequest =
                    (WebServiceRequestImpl) WebServiceRequest.createInstance(session);
            wsrequest.setRequestFromDynament(true);
            // The envelope set here is the serialized children of the soap-message element that
            // processDynament built.
            wsrequest.setSoapEnvelope(envelope);
            addAttachments(attachments, wsrequest);

            if (timeout.length() != 0) {
                try {
                    wsrequest.setTimeout(Integer.parseInt(timeout));
                } catch (NumberFormatException ex) {
                    ex.printStackTrace(Console.ignore);
                }
            }

            if (operationStyle != null && (operationStyle.length() > 0)) {
                wsrequest.setOperationStyle(operationStyle);
            }
            if (soapaction != null && (soapaction.length() > 0)) {
                wsrequest.setSoapAction(soapaction);
            }

            // Attachments are handled before errors are checked, so content may be stored even for
            // a result that carries errors.
            WebServiceResult result = (WebServiceResult) webService.execute(wsrequest);
            processReturnedAttachments(result, attachmentAttribute, attachmentNamePrefix, context);
            if (result.hasErrors()) {
                processResultError(context, result);
            }
            mapResultAttributes((WebServiceResultImpl) result, context);
            return result.getSoapEnvelopeAsElement();
        } catch (ConnectorException ex) {
            mapConnectorExceptionToErrorDetail(ex, context);
        } catch (Exception ex) {
            dynament_processingLogger.info("XMLWebServiceDynament.executeWithEnvelope ex0", ex);
            XmlDynamentHelper.reportError(
                    this,
                    context,
                    -1,
                    "Error",
                    "WebServiceDynament.executeWithEnvelope ex0 exception. See logfile for details (LEVEL WARN)");
        }
        // Reached only through one of the catch blocks; the successful path returns inside the
        // try.
        return null;
    }

    /**
     * Stores each returned attachment as content, runs the import defined by the rde-rd:import
     * child for it, and finally writes the number handled into the request parameter named by the
     * attachment attribute.
     */
    private void processReturnedAttachments(
            WebServiceResult result,
            String attachmentAttributeName,
            String namePrefix,
            XmlProcessingContext context) {
        // Without an attachment-attribute nothing happens, and no count parameter is written.
        if (attachmentAttributeName == null) {
            return;
        }

        ParameterHandler handler = context.getData().getRequestParameters();
        int attachmentCount = 0;

        // A non-empty cache-id names only the first attachment; later ones use the generated
        // scheme.
        String cacheId = context.getDynamentElement().getAttribute("cache-id");
        if (namePrefix == null) namePrefix = "";

        // When the result has no attachments, the count is still written as "0".
        if (result.countAttachments() > 0) {
            String projectId = XmlDynamentHelper.getDefaultProjectID(context, null);
            String sessionId = context.getBaseSession().getId();
            ThreadInfo threadInfo = ThreadCenter.getThreadInfo();
            Iterator<AttachmentPart> attachments = result.getAttachments();
            if (attachments != null) {
                try {
                    while (attachments.hasNext()) {
                        AttachmentPart part = attachments.next();
                        if (part != null) {
                            String contentName;
                            // A generated name is attribute name, '.', prefix, request id, session
                            // id and the hex-encoded content id, with no separators after the dot.
                            // For example, attribute "att", prefix "p", request id R and session S
                            // give "att.pRS" plus the encoded content id.
                            if (BasicStringTool.isEmptyString(cacheId)) {
                                contentName = attachmentAttributeName + '.';
                                contentName += namePrefix + threadInfo.getId().getRequestId();
                                contentName += sessionId;
                                contentName += BasicStringTool.encodeToHexHex(
                                        part.getContentId(),
                                        BasicStringTool.ATTRIBUTENAMEPART_RESERVEDCHARACTERS,
                                        '_');
                            } else {
                                contentName = BasicStringTool.encodeToHexHex(
                                        cacheId,
                                        BasicStringTool.ATTRIBUTENAMEPART_RESERVEDCHARACTERS,
                                        '_');
                                // Cleared so that the cache-id is used for one content name only.
                                cacheId = null;
                            }

                            StandardContent content = AttachmentHelper.processAttachment(
                                    context.getBaseSession(),
                                    handler,
                                    attachmentAttributeName,
                                    contentName,
                                    projectId,
                                    part);

                            // The project is looked up again for each attachment.
                            Project project = ProjectPropertyUtils.getProject(projectId);
                            // Locale order is the project default, then the context locale, then
                            // all project locales; duplicates are not removed.
                            List<Locale> localeList = new ArrayList<Locale>();
                            localeList.add(project.getDefaultLocale());
                            localeList.add(context.getLocale());
                            Collections.addAll(localeList, project.getLocales());

                            // May be null when the dynament has no rde-rd:import child; the import
                            // helper gets it as it is.
                            org.w3c.dom.Element importDmNode = DOMHelper.getChildElementByName(
                                    context.getDynamentElement(),
                                    "rde-rd:import");
                            try {
                                ImportDynaMentHelper.processImportDm(
                                        context.getBaseSession(),
                                        content,
                                        importDmNode,
                                        localeList);
                            } catch (ImportContentException ex) {
                                // A failed import is reported as -25530 with a message localized
                                // through the session's resource bundle, and the attachment is
                                // still counted.
                                String msg = ex.getMessage(context.getBaseSession().getResourceBundle(), content.getName());
                                XmlDynamentHelper.reportError(
                                        this,
                                        context,
                                        -25530,
                                        "Error",
                                        msg);
                            }

                            // Counts every non-null part that got past content creation, whether
                            // or not the import succeeded.
                            attachmentCount++;
                        }
                    }
                } catch (Exception ex) {
                    // Any other failure stops the loop; the count written below then covers only
                    // the attachments handled before the failure.
                    dynament_processingLogger.info(
                            "creating content from an attachment returned by WebService failed!",
                            ex);
                }
            }
        }
        // The count is written as a decimal string, for example "2" after two attachments.
        handler.setParameter(attachmentAttributeName, String.valueOf(attachmentCount));
    }

    /**
     * Attachments whose data source is an Attachment with a content id are added under that id;
     * all others are added without one. A null collection adds nothing.
     */
    private void addAttachments(
            final Collection<DataHandler> attachments, final WebServiceRequest wsrequest) {
        if (attachments != null) {
            for (DataHandler dh : attachments) {
                String contentId = null;
                DataSource ds = dh.getDataSource();
                if (ds instanceof Attachment) {
                    contentId = ((Attachment) ds).getContentId();
                }
                if (contentId != null) {
                    wsrequest.addAttachment(((Attachment) ds).getContentId(), dh);
                } else {
                    wsrequest.addAttachment(dh);
                }
            }
        }
    }

    /**
     * Builds the constraints key from the raw name attribute. For example, name "weather" gives
     * "reddot.idea.webservices.weather", and a missing name gives a key ending in '.'.
     */
    public String getConstraintsPath(final XmlDynaMentProcessingContext context) {
        String alias = context.getDynamentElement().getAttribute("name");
        StringBuilder aliasattr = new StringBuilder();
        aliasattr.append("reddot.idea.webservices");
        aliasattr.append('.');
        aliasattr.append(alias);

        return aliasattr.toString();
    }

    /**
     * Allows processing only when the processed name attribute is non-empty. Otherwise it reports
     * -302 with level Error and returns false.
     */
    public boolean doPreProcess(XmlDynaMentProcessingContext context) {
        String alias = getProcessedAttribute(context, ATTR_DM_NAME, null);
        boolean result = (!BasicStringTool.isEmptyString(alias));
        if (!result) {
            XmlDynamentHelper.reportError(
                    this,
                    context,
                    -302, // Web service name missing
                    "Error",
                    null);
        }
        return result;
    }


    /**
     * Runs the base post-processing first and then the XSS encoding handling for this context.
     */
    public void postProcess(XmlProcessingContext context) {
        super.postProcess(context);

        XmlDynamentHelper.postProcessHandleXssEncoding(context);
    }

    /**
     * Runs the base pre-processing first and then the XSS encoding handling, mirroring
     * postProcess.
     */
    public void preProcess(XmlProcessingContext context) {
        super.preProcess(context);

        XmlDynamentHelper.preProcessHandleXssEncoding(context);
    }
}

/*
 * Turns a message dynament element into email messages and hands each one to a message transfer
 * service for sending. Work is split into two passes: doProcess resolves nested dynaments inside
 * the attributes and child elements and then flags the element for post-processing. doPostProcess
 * then reads the name, mode and send-type attributes, looks up the transfer service and the
 * connector, and builds one SmtpMessage per email child. Each built message gets the connector
 * alias and a queue priority before it is queued. The messageService set in config must be present
 * before post-processing runs.
 */
package de.elvotec.xmaps.dynament;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.api.common.connector.ConnectorServiceFactoryException;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.StringUtils;
import de.elvotec.idea.apiutil.common.connector.MessageConnectorData;
import de.elvotec.idea.apiutil.common.connector.SmtpConnectorData;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.message.MessageService;
import de.elvotec.idea.message.MessageTransferMaster;
import de.elvotec.idea.message.MessageTransferService;
import de.elvotec.idea.message.SmtpMessage;
import de.elvotec.idea.message.TransferMessage;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.xmaps.dynament.support.XmlDynaMentProcessingContext;
import de.elvotec.xmaps.dynament.support.XmlWebServerProcessingContext;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

import javax.activation.DataHandler;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Message dynament whose doProcess returns null, so the element is left in place and the actual
 * sending happens only in the post-processing pass.
 */
@RevisionInfo(
        revision = "$Revision: 65610 $",
        name = "$Name: 16.0.0.687_201612052302 $")
public class XmlMessageDynaMent extends XmlDynaMent {

    // logging
    private static Logger message_servicesLogger = LoggerFactory.getLogger(LoggerConstants.MESSAGE_SERVICES);
    /**
     * Exceptions caught while processing are logged here at info level, while message-specific
     * warnings go to message_servicesLogger through LogWarning.
     */
    private static Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);
    // assignments
    private MessageService messageService;

    /**
     * Reports MESSAGE as the dynament type, which doProcess also passes when noting complexity.
     */
    @Override
    public DynaMentConstants.DynamentType getType() {
        return DynaMentConstants.DynamentType.MESSAGE;
    }

    public XmlMessageDynaMent() {

        // The private attribute table declared further down (name and send-type) is merged with
        // the standard dynament attributes so both are handled as known attributes.
        setDynamentAttributes(XmlDynamentHelper.mergeDynamentAttributesWithStandard(dmPrivateAttributes));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void config(ServiceConfigContext context) {

        // The parent configuration runs first; messageService is then taken from the same context
        // and is later used by processDynament to obtain the MessageTransferMaster.
        super.config(context);
        // requested services
        messageService = context.getService(MessageService.class);
    }    // config()

    /**
     * pre processing
     * Processes all attributes of the dynament to replace/extract connken
     * to avoid problems with special characters during message construction.
     *
     * @param context web server processing context
     * @return process result
     */
    @Override
    public Element doProcess(XmlDynaMentProcessingContext context) {

        Element result = null;

        // Reset the minimum leasing time of this page to 0 unless the caching time is -1.
        if (!"-1".equals(getProcessedAttribute(context, "cachingtime", ""))) {
            // A caching time of exactly "-1" keeps the page's leasing time; any other value,
            // including the empty default, forces a minimum leasing time of 0.
            context.forceDocumentRequestProtocol().putMinLeasingtime(0L, "Message-DynaMent");
        }
        // All dynament attributes are resolved before the child elements, so later steps see
        // processed attribute values.
        XmlDynamentHelper.processAllAttributes(this,context,true);
        XmlDynamentHelper.noteComplexity(getType(), "", 1);
        // process attributes/values that may contain dynaments
        try {
            // Each listed child element type gets its values resolved; the order matches the parts
            // createEmail reads later.
            XmlDynamentHelper.processChildNodeValues(this, context, ELEM_FROM,true);
            XmlDynamentHelper.processChildNodeValues(this, context, ELEM_REPLY_TO,true);
            XmlDynamentHelper.processChildNodeValues(this, context, ELEM_RECIPIENTS,true);
            XmlDynamentHelper.processChildNodeValues(this, context, ELEM_RECIPIENT,true);
            XmlDynamentHelper.processChildNodeValues(this, context, ELEM_SUBJECT,true);
            XmlDynamentHelper.processChildNodeValues(this, context, ELEM_HEADERS,true);
            XmlDynamentHelper.processChildNodeValues(this, context, ELEM_BODY,true);
            XmlDynamentHelper.processChildNodeValues(this, context, ELEM_ATTACHMENT,true);

            // Beyond the general pass, each email child also has the attributes of its body,
            // attachments and recipients resolved, because createEmail later reads a type
            // attribute from the body and from each recipient.
            List<Element> emailList = DOMHelper.getChildElementsByName(context.getDynamentElement(), DM_MESSAGE_EMAIL);

            if (emailList != null && !emailList.isEmpty()) {
                for (Element emailElem : emailList) {
                    if (emailElem != null) {
                        // The body is found with getTagByName while recipients use
                        // getChildElementByName; a missing body or recipients element is simply
                        // skipped.
                        Element node = DOMHelper.getTagByName(emailElem, ELEM_BODY);

                        if (node != null)
                            XmlDynamentHelper.processAttributes(node, this, context);

                        List<Element> attachments = DOMHelper.getChildElementsByName(emailElem, ELEM_ATTACHMENT);
                        if (attachments.size() > 0) {
                            for (Node attachmentNode : attachments) {
                                XmlDynamentHelper.processAttributes(attachmentNode, this, context);
                            }
                        }

                        // Only recipient elements inside a recipients element are processed here;
                        // the recipient loop in createEmail reads the same nesting.
                        node = DOMHelper.getChildElementByName(emailElem, ELEM_RECIPIENTS);
                        if (node != null) {
                            List recipients = DOMHelper.getChildElementsByName(node, ELEM_RECIPIENT);
                            if (recipients.size() > 0) {
                                for (int i = 0; i < recipients.size(); i++) {
                                    Node recipient = (Node) recipients.get(i);
                                    XmlDynamentHelper.processAttributes(recipient, this, context);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {

            // Any failure during attribute resolution is logged and swallowed, so pre-processing
            // still marks the element for post-processing below.
            logLogger.info("", ex);
        }

        // These two calls run on every path, including after a caught exception;
        // setPostProcess(true) is what makes doPostProcess run for this element.
        context.forceDocumentRequestProtocol().incProcessingInstructionReference();
        context.getDynamentProcessingInformation().setPostProcess(true);
        return result;
    }

    /**
     * post processing
     *
     * @param dmpContext web server processing context
     * @return process result
     */
    @Override
    public Element doPostProcess(XmlWebServerProcessingContext dmpContext) {

        // Post-processing delegates entirely to processDynament, which always returns null because
        // result is never assigned.
        Element result = processDynament(dmpContext);
        return result;
    }    // doPostProcess()

    /**
     * actual processing
     *
     * @param context web server processing context
     * @return process result
     */
    private Element processDynament(XmlWebServerProcessingContext context) {

        Element result = null;
        // variables
        String attrAlias = null;
        String attrMode = null;
        String attrType = null;
        String attrResult = null;
        try {
            // get attributes
            attrAlias = context.getDynamentElement().getAttribute(ATTR_DM_NAME);
            attrMode = context.getDynamentElement().getAttribute(ATTR_DM_MODE);
            attrType = context.getDynamentElement().getAttribute(ATTR_DM_SENDTYPE);
            attrResult = context.getDynamentElement().getAttribute(ATTR_DM_RESULTATTR);
            // valid dynament?
            if (attrAlias == null || attrAlias.length() <= 0) {
                // The name attribute is the connector alias; DOM getAttribute returns an empty
                // string for an absent attribute, so the length test is what actually catches a
                // missing name.
                String resultText = "Attribute 'name' missing.";
                LogWarning(resultText, null);
                XmlDynamentHelper.reportError(this, context, -301, "Error", resultText);
                return result;
            }

            // The mode selects the transfer service and also has to match the expected mode in
            // checkNode; without it processing stops with error -301.
            if (attrMode == null || attrMode.length() <= 0) {
                String resultText = "Attribute 'mode' missing.";
                LogWarning(resultText, null);
                XmlDynamentHelper.reportError(this, context, -301, "Error", resultText);
                return result;
            }

            // An empty send-type is treated like an absent one, so the connector's default
            // decides.
            if (attrType != null && attrType.length() <= 0) {
                attrType = null;
            }

            // sendTypeByConnector wins over sendDirectly: when it is set, sendDirectly is replaced
            // per message inside the loop.
            boolean sendDirectly = false;
            boolean sendTypeByConnector = false;

            // Resolution of send-type: absent or empty uses the connector default, "direct" sends
            // directly, "queue" queues, and any other value falls back to the connector default
            // instead of raising an error.
            if (attrType == null) {
                // by connector
                sendTypeByConnector = true;
            }
            else {
                // specified in dynament
                if (ATTRVAL_DIRECT.equals(attrType)) {
                    sendDirectly = true;
                }
                else if (ATTRVAL_QUEUE.equals(attrType)) {
                    sendDirectly = false;
                }
                else {
                    // invalid
                    sendTypeByConnector = true;
                }
            }

            // Each lookup that fails reports its own error code and returns, so no messages are
            // built unless master, transfer service and connector are all found.
            MessageTransferMaster master = messageService.getMessageTransferMaster();
            if (master == null) {
                message_servicesLogger.error("Message-Dynament: MessageTransferMaster could not be created.");
                String resultText = "MessageTransferMaster is null.";
                LogWarning(resultText, null);
                XmlDynamentHelper.reportError(this, context, -19901, "Error", resultText);
                return result;
            }
            // The transfer service is looked up by the mode attribute, for example "smtp".
            MessageTransferService<TransferMessage> transfer = master.forceMessageTransferService(attrMode);
            if (transfer == null) {
                String resultText = "TransferService for DynaMent-mode '" + attrMode + "' not found.";
                LogWarning(resultText, null);
                XmlDynamentHelper.reportError(this, context, -19322, "Error", resultText);
                return result;
            }

            // The connector is fetched by alias through an iolet request and is null when the
            // response value is not message connector data.
            MessageConnectorData connector = forceConnector(attrAlias, context);
            if (connector == null) {
                String resultText = "Connector '" + attrAlias + "' not found.";
                LogWarning(resultText, null);
                XmlDynamentHelper.reportError(this, context, -19501, "Error", resultText);
                return result;
            }

            // Errors thrown while building or queuing messages are caught here, so the outer
            // ConnectorServiceFactoryException handler only sees failures from the lookup steps
            // above.
            try {
                String nodeName = null;
                TransferMessage newMsg = null;

                // create message according to specified mode/subtype
                for (Node node = DOMHelper.getFirstRelevantChild(context.getDynamentElement()); node != null; node = DOMHelper.getNextRelevantSibiling(node)) {

                    // Comment children are skipped; every other relevant child must be an email
                    // element that matches the mode, or the loop stops.
                    if (node.getNodeType() == Node.COMMENT_NODE)
                        continue;

                    nodeName = node.getNodeName();
                    newMsg = null;
                    // Only an email element under mode "smtp" creates a message. Any other child,
                    // or an email child under another mode such as "sms", leaves newMsg null and
                    // aborts with error -19321. Messages queued from earlier children stay queued.
                    if (checkNode(nodeName, DM_MESSAGE_EMAIL, attrMode, ATTRVAL_SMTP))
                        newMsg = createEmail(node, attrResult, context, connector);

                    // message completely created?
                    if (newMsg == null) {
                        // createEmail also returns null when from, reply-to or recipients are
                        // invalid, so all those failures reach this same error.
                        String resultText = "Message could not be created (incomplete?).";
                        LogWarning(resultText, null);
                        XmlDynamentHelper.reportError(this, context, -19321, "Error", resultText);
                        return result;
                    }

                    // register message or send directly
                    newMsg.setConnectorAlias(connector.getAlias());
                    // The connector default is re-read for each message when the dynament gave no
                    // usable send-type.
                    message_servicesLogger.debug("Message-DynaMent: Created new message.");
                    if (sendTypeByConnector) {
                        // by connector
                        sendDirectly = connector.hasDirectSendDefault();
                    }

                    // Both branches queue the message; the difference is the priority, 1 for
                    // direct sending and 5 for queued sending.
                    if (sendDirectly) {
                        newMsg.setQueuePriority(1);
                    }
                    else {
                        newMsg.setQueuePriority(5);
                    }
                    transfer.queueMessage(newMsg, connector);

                }    // for()
            } catch (Exception ex) {

                logLogger.info("", ex);
                XmlDynamentHelper.reportError(this, context, ex, "");
            }
        } catch (ConnectorServiceFactoryException ex) {
            // Factory errors are reported with the same -19501 code used for a missing connector,
            // with the exception message as text.
            XmlDynamentHelper.reportError(this, context, -19501, "Error", ex.getMessage());
        } catch (Exception ex) {

            logLogger.info("", ex);
            XmlDynamentHelper.reportError(this, context, ex, "");
        }

        return result;
    }    // processDynament()

    /**
     * force connector, return null if not found
     *
     * @param alias   connector alias name
     * @param context web server processing context
     * @return connector data
     */
    private MessageConnectorData forceConnector(String alias, XmlWebServerProcessingContext context) {

        // request connector data by alias
        IoletRequest conDataIolet = new IoletRequestImpl(IoletCache.IoletAlias.CONNECTORDATA, "GetConnectorData", Integer.valueOf(1));
        // The alias is the only parameter of the GetConnectorData request.
        conDataIolet.setParameter("alias", alias);
        IoletResponse response = context.handleRequest((IoletRequestImpl) conDataIolet);
        // A null value, or a value of another type, fails the instanceof check and gives null,
        // which the caller reports as a missing connector.
        Serializable data = response.getValue();
        if (data instanceof MessageConnectorData) {
            return (MessageConnectorData) data;
        }
        // connector not found/unknown type?
        else {
            return null;
        }
    }    // forceConnector()

    /**
     * check attr type against node (not namespace aware)
     *
     * @param nodeName     node name
     * @param expectedNode expected node name
     * @param attrMode     type attribute
     * @param expectedMode expected type attribute
     * @return everything ok?
     */
    private boolean checkNode(String nodeName, String expectedNode, String attrMode, String expectedMode) {

        // node name is ok?
        if (expectedNode.equals(nodeName)) {
            // mode is ok?
            if (expectedMode.equals(attrMode)) {
                // Both names have to match exactly; for example node "rde-rd:email" with mode
                // "sms" is rejected.
                return true;

                // mode not matching?
            }
            else {
                // A warning is logged only when the element name matches and the mode does not; an
                // unrelated element name returns false without logging.
                LogWarning("Wrong Element '" + nodeName + "' for mode '" + attrMode + "'!", null);
            }
        }

        // something wrong
        return false;
    }

    /**
     * create email
     *
     * @param node         RDE-DynaMent node
     * @param resultAttr   result attribute
     * @param dmpContext   web server processing context
     * @param connectorTmp connector data
     * @return new message
     */
    private TransferMessage createEmail(Node node, String resultAttr, XmlWebServerProcessingContext dmpContext, MessageConnectorData connectorTmp) {

        // variables
        Node cdataElem = null;
        Node aNode = null;
        // 2000 is the success code returned by the SmtpMessage setters used below; any other value
        // aborts creation.
        int result = 2000;
        // new message
        SmtpMessage message = new SmtpMessage();

        // set subject
        aNode = DOMHelper.getChildElementByName(node, ELEM_SUBJECT);
        if (aNode != null) {
            // Get subject text without any manipulation/stripping
            String valSubject = DOMHelper.getTextValuesFromElement(aNode, false).trim();
            valSubject = valSubject.replace('\n', ' ');
            valSubject = valSubject.replace('\r', ' ');
            message.setSubject(valSubject);
        }
        aNode = DOMHelper.getChildElementByName(node, ELEM_HEADERS);

        if (aNode != null) {
            Node child = aNode.getFirstChild();
            while (child != null) {
                // Only element children accepted by isNamespaceAndLocaleName for "rde-rd" and
                // "header" become headers, and a header element with an empty name attribute is
                // skipped.
                if (child.getNodeType() == Node.ELEMENT_NODE && DOMHelper.isNamespaceAndLocaleName(child, "rde-rd", "header")) {
                    Element element = (Element) child;
                    String headerField = element.getAttribute("name");
                    if (!StringUtils.isEmptyString(headerField)) {
                        String value = DOMHelper.getTextValueFromElement(element);
                        message.putHeader(headerField, value);
                    }
                }
                child = child.getNextSibling();
            }
        }

        // set body
        String mimeType = ATTRVAL_TEXT;
        aNode = DOMHelper.getChildElementByName(node, ELEM_BODY);
        if (aNode != null) {
            // use body type attribut
            NamedNodeMap nodeMap = aNode.getAttributes();
            if (nodeMap != null) {
                Node attrNode = nodeMap.getNamedItem(ATTR_BODY_TYPE);
                String type = attrNode != null ? attrNode.getNodeValue() : null;
                if (type != null && type.length() > 0) {
                    mimeType = type;
                }
            }
            message.setMimeType(mimeType);

            // body text
            StringBuilder valBody = new StringBuilder();
            // Text and CDATA children are joined in document order, so a body split across several
            // text and CDATA sections becomes one string; child elements add nothing.
            for (cdataElem = DOMHelper.getFirstRelevantChild(aNode); cdataElem != null; cdataElem = DOMHelper.getNextRelevantSibiling(cdataElem)) {
                String contentPart = cdataElem.getNodeValue();
                if (cdataElem.getNodeType() == Node.CDATA_SECTION_NODE || cdataElem.getNodeType() == Node.TEXT_NODE) {
                    valBody.append(contentPart);
                }
            }
            message.setBodyText(valBody.toString());
        }

        // Prepare and add attachements
        Collection<DataHandler> attachments = AttachmentHelper.prepareAttachments(dmpContext, this, 19323, -19502);
        if (attachments != null) {
            for (DataHandler dataHandler : attachments) {
                message.addAttachment(dataHandler);
            }
        }


        // set from
        result = 2000;
        aNode = DOMHelper.getChildElementByName(node, ELEM_FROM);
        // Only the first relevant child of the from element is read; its value is not trimmed.
        cdataElem = aNode != null ? DOMHelper.getFirstRelevantChild(aNode) : null;
        String valFrom = cdataElem != null ? cdataElem.getNodeValue() : null;
        if (valFrom != null && valFrom.length() == 0) {
            valFrom = null;
        }
        // no address defined in DynaMent > use connector address
        if (valFrom == null) {
            // With no from value in the dynament, the connector's default from address is used,
            // which assumes the connector is SMTP connector data.
            valFrom = ((SmtpConnectorData) connectorTmp).getDefaultFromAddress();
        }
        // email has to have a 'from-address'
        if (valFrom != null) {
            result = message.setFrom(valFrom);

            // no 'from-address' - error
        }
        else {
            // 5051 marks a message with no from address from either source.
            result = 5051;
        }
        // 'from-address' not valid
        if (result != 2000) {
            setErrorCodeOnAttribute(resultAttr, result);
            LogWarning("Message-DynaMent: Email without from-address could not be created (result:" + result + ")", connectorTmp);
            return null;
        }

        // set reply_to
        result = 2000;
        aNode = DOMHelper.getChildElementByName(node, ELEM_REPLY_TO);
        cdataElem = aNode != null ? DOMHelper.getFirstRelevantChild(aNode) : null;
        String reply_To = cdataElem != null ? cdataElem.getNodeValue() : null;
        if (reply_To != null && reply_To.length() == 0) {
            reply_To = null;
        }
        // Reply-to is optional: when it is absent or empty, result stays 2000 and the check below
        // passes.
        if (reply_To != null)
            result = message.setReply_To(reply_To);

        if (result != 2000) {
            setErrorCodeOnAttribute(resultAttr, result);
            LogWarning("Message-DynaMent: Email with invalid reply-to address (result:" + result + ")", connectorTmp);
            return null;
        }

        // set recipients
        result = 2000;
        Node recipientsNode = DOMHelper.getChildElementByName(node, ELEM_RECIPIENTS);
        aNode = recipientsNode != null ? DOMHelper.getFirstRelevantChild(recipientsNode) : null;
        while (aNode != null) {
            // get recipient
            if (ELEM_RECIPIENT.equals(aNode.getNodeName())) {
                // A recipient element without a relevant child is skipped silently, while one
                // whose text trims to empty is skipped with a warning.
                cdataElem = DOMHelper.getFirstRelevantChild(aNode);
                if (cdataElem != null) {
                    String recipient = cdataElem.getNodeValue();
                    String type = DOMHelper.getAttributeByName(aNode, "type");
                    if (recipient != null) {
                        recipient = recipient.trim();
                    }
                    // set recipient if not empty
                    if (recipient != null && recipient.length() > 0) {
                        // The type attribute, such as to, cc or bcc, is passed through unchecked;
                        // an invalid address aborts the whole message, not only that recipient.
                        result = message.addRecipient(recipient, type);
                        // recipient not valid
                        if (result != 2000) {
                            LogWarning("Message-DynaMent: Misformated recipient (result:" + result + ")", connectorTmp);
                            setErrorCodeOnAttribute(resultAttr, result);
                            return null;
                        }

                        // recipient empty
                    }
                    else {
                        LogWarning("Message-DynaMent: Recipient is empty.", connectorTmp);
                    }
                }

            }
            aNode = DOMHelper.getNextRelevantSibiling(aNode);
        }

        // check if email has recipient(s)
        if (message.getRecipientList() == null || message.getRecipientList().isEmpty()) {
            // 5052 is set when every recipient was skipped or none was given.
            result = 5052;
            setErrorCodeOnAttribute(resultAttr, result);
            LogWarning("Message-DynaMent: Email without recipiens could not be created (result:" + result + ")", connectorTmp);
            return null;
        }

        return message;
    }    // createEmail()

    /**
     * Hook for reporting an error code on the result attribute; currently does nothing.
     *
     * @param resultAttr  result attribute
     * @param resultValue error code
     */
    private void setErrorCodeOnAttribute(String resultAttr, int resultValue) {
    }    //setErrorCodeOnAttribute()

    /**
     * log a warning. Checks first if loglevel is active.
     *
     * @param text         text to log
     * @param connectorTmp connector data, may be null
     */
    private void LogWarning(String text, MessageConnectorData connectorTmp) {

        // The prefix is added to the text here, so callers passing a text that already starts with
        // "Message-DynaMent:" log it twice.
        text = "Message-DynaMent: " + text;

        // log if needed
        if (message_servicesLogger.isInfoEnabled()) {
            // A null connector always logs; with a connector, logging depends on its logErrors
            // flag, and everything is logged at info level even though it is called a warning.
            if (connectorTmp == null || connectorTmp.logErrors()) {
                message_servicesLogger.info("{}", text);
            }
        }
    }

    // constants
    public static final String DM_MESSAGE = "rde-dm:message";
    public static final String ATTR_DM_NAME = "name";
    public static final String ATTR_DM_MODE = "mode";
    public static final String ATTRVAL_SMTP = "smtp";
    public static final String ATTRVAL_SMS = "sms";
    public static final String ATTR_DM_SENDTYPE = "send-type";
    public static final String ATTRVAL_QUEUE = "queue";
    public static final String ATTRVAL_DIRECT = "direct";
    public static final String ATTR_DM_RESULTATTR = "result-attribute";

    // email
    public static final String DM_MESSAGE_EMAIL = "rde-rd:email";
    public static final String ELEM_SUBJECT = "rde-rd:subject";
    public static final String ELEM_FROM = "rde-rd:from";
    public static final String ELEM_REPLY_TO = "rde-rd:reply-to";
    public static final String ELEM_RECIPIENTS = "rde-rd:recipients";
    public static final String ELEM_ATTACHMENT = "rde-rd:attachment";
    public static final String ELEM_HEADERS = "rde-rd:headers";
    public static final String ELEM_RECIPIENT = "rde-rd:recipient";
    public static final String ATTR_RECIPIENT_TYPE = "type";
    public static final String ATTRVAL_TO = "to";
    public static final String ATTRVAL_CC = "cc";
    public static final String ATTRVAL_BCC = "bcc";
    public static final String ELEM_BODY = "rde-rd:body";
    public static final String ATTR_BODY_TYPE = "type";
    public static final String ATTRVAL_TEXT = "text/plain";
    public static final String ATTRVAL_HTML = "text/html";
    public static final String ATTRVAL_RTF = "rtf";
    public static final String ATTR_BODY_XML = "xml";
    public static final String ATTR_BODY_XSL = "xsl";

    // merge attributes with standard attributes   
    public static final String dmPrivateAttributes[][] = {
            {ATTR_DM_NAME, "yes", "yes", "", ""},
            {ATTR_DM_SENDTYPE, "no", "yes", "", ""},
    };

    /**
     * pre processing
     *
     * @param context web server processing context
     * @return process result
     */
    @Override
    public boolean doPreProcess(XmlDynaMentProcessingContext context) {

        boolean result = true;
        String alias = getProcessedAttribute(context, ATTR_DM_NAME, null);
        // Pre-processing succeeds only when the processed name attribute is non-empty; otherwise
        // error -302 is reported with no text and false is returned.
        result = !BasicStringTool.isEmptyString(alias);
        if (!result)
            XmlDynamentHelper.reportError(this, context, -302, "Error", null);
        return result;
    }

    /**
     * @param context web server processing context
     * @return constraint key path
     */
    @Override
    public String getConstraintsPath(XmlDynaMentProcessingContext context) {

        // The raw attribute is read here, not the processed one, and a missing attribute yields an
        // empty string.
        String alias = context.getDynamentElement().getAttribute(ATTR_DM_NAME);
        // convert to "reddot.idea.msg.smtp.alias"
        StringBuilder aliasattr = new StringBuilder("reddot.idea.msg.smtp");
        // For alias "news" the path is "reddot.idea.msg.smtp.news"; with an empty alias it ends in
        // a trailing dot.
        aliasattr.append('.');
        aliasattr.append(alias);
        return aliasattr.toString();
    }

}

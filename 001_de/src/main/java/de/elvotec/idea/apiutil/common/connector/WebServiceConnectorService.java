/*
 * Sends SOAP calls through Axis for one connector described by WebServiceConnectorData, then
 * copies response values back into the result and into parameter handlers. execute chooses one of
 * three paths by the request's operation type. The first builds a call from the WSDL and typed
 * parameters. The second sends a ready envelope directly. The third fills a stored envelope
 * template through inline expressions and then sends it by the direct path. Each path adds
 * attachments, fires before and after events that can redirect the endpoint, and invokes the call;
 * failures during the call are recorded as ConnectorServiceExceptions on the result rather than
 * thrown. The finally block in execute stores the response, runs the XPath mapping and marks the
 * request finished, and every method shares the session and connector data fields.
 */
package de.elvotec.idea.apiutil.common.connector;

import com.weldero.deliveryserver.dshelper.api.DSHelperProvider;

import de.elvotec.api.common.connector.ConnectorResult;
import de.elvotec.api.common.connector.ConnectorService;
import de.elvotec.api.common.connector.ConnectorServiceException;
import de.elvotec.api.common.connector.WebServiceRequest;
import de.elvotec.api.common.session.CoaSession;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.bb.base.SessionHelper;
import de.elvotec.idea.bb.event.FireEventUtils;
import de.elvotec.idea.bb.event.api.EventContext;
import de.elvotec.idea.timing.ResponseTimeTransaction;
import de.elvotec.idea.timing.ResponseTimer;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.idea.util.ParameterHandlerHelper;
import de.elvotec.idea.ws.WebServiceTool;
import de.elvotec.liveserver.inlinefunction.BasicInlineFunctionParserDatas;
import de.elvotec.liveserver.inlinefunction.InlineFunctionDatas;
import de.elvotec.liveserver.inlinefunction.InlineFunctionParser;
import de.elvotec.liveserver.inlinefunction.InlineFunctionUtils;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.parameterhandler.NameBean;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.xmaps.dynament.XmlWebServiceDynaMent;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.wsdl.BindingOperation;
import javax.wsdl.extensions.soap.SOAPOperation;
import javax.xml.namespace.QName;
import javax.xml.rpc.ServiceException;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPElement;

import org.apache.axis.AxisFault;
import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.description.ParameterDesc;
import org.apache.axis.message.RPCElement;
import org.apache.axis.message.RPCHeaderParam;
import org.apache.axis.message.RPCParam;
import org.apache.axis.message.SOAPEnvelope;
import org.apache.axis.utils.JavaUtils;
import org.apache.commons.lang.StringUtils;

@RevisionInfo(revision = "$Revision: 68034 $", name = "$Name: 16.0.0.687_201612052302 $")
public class WebServiceConnectorService implements ConnectorService, AttributeConstants {

    private static final Logger eventLogger = LoggerFactory.getLogger(LoggerConstants.EVENT);
    private static final Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);
    private static final Logger webservicesLogger = LoggerFactory.getLogger(LoggerConstants.WEBSERVICES);
    private final CoaSession session;
    private final WebServiceConnectorData data;

    /**
     * Both arguments are kept for the life of the service and read by every operation path, the
     * events and the response mapping.
     */
    public WebServiceConnectorService(CoaSession session, WebServiceConnectorData data) {
        this.session = session;
        this.data = data;
    }

    /**
     * Returns the result even when the call failed; errors are collected on it. Only a param of
     * the wrong type is thrown to the caller.
     */
    public ConnectorResult execute(de.elvotec.api.common.connector.ConnectorParam param) {
        if (!(param instanceof WebServiceRequestImpl)) {
            throw new ConnectorServiceException(session, -5001, 2, "param not instance of WebServiceRequest");
        }
        WebServiceRequestImpl request = (WebServiceRequestImpl) param;
        // The request state is set here and again in the finally block, so it changes even when
        // the call fails or returns early.
        request.setState(3);

        Service service = null;
        Call call = null;

        WebServiceResultImpl wsResult = new WebServiceResultImpl(data);
        // The timing transaction is closed in the finally block, so early returns and exceptions
        // still end it.
        ResponseTimeTransaction rtt = ResponseTimer.beginTransaction(new Object[]{"WebServiceConnectorService.execute"});

        // The prepared-envelope path wraps these inline function datas in its parser, so a request
        // without them gets defaults built from the real session behind the API session.
        if (request.getInlineFunctionDatas() == null) {
            SessionHelper sessionHelper = DSHelperProvider.get(SessionHelper.class);
            de.elvotec.idea.bb.base.Session realSession = sessionHelper.getRealSession(session);
            request.setInlineFunctionDatas(new BasicInlineFunctionParserDatas(realSession));
        }

        try {
            // Only WSDL calls are created from the configured service and port. The call then
            // carries the operation description that makeWsdlOperation reads.
            if (request.getOperationType() == 1) {
                try {
                    service = data.getService();
                    call = (Call) service.createCall(QName.valueOf(data.getPortName()), request.getOperation());
                } catch (ServiceException ex) {
                    wsResult.addError(new ConnectorServiceException(session, -6001, 2, ex));
                    webservicesLogger.info("WebServiceConnectorService ex0", ex.getLinkedCause());
                    // Returning here still runs the finally block. Because call is null, no
                    // response mapping happens, but the result is still attached to the request.
                    return wsResult;
                }
            } else {
                // Direct and prepared calls use a bare service, so the endpoint has to be set
                // explicitly, with placeholders in the configured URL resolved first.
                service = new Service();
                call = (Call) service.createCall();
                call.setTargetEndpointAddress(data.replacePlaceHolders(data.getTargetEndpointURL()));
            }
            if (!BasicStringTool.isEmptyString(data.getTargetUser())) {
                call.setUsername(data.getTargetUser());
                String pwd = data.getTargetPassword().getDecryptedPassword();
                call.setPassword(pwd);
            }
            // The timeout is given in seconds and converted to milliseconds for Axis. A negative
            // request timeout falls back to the connector default. For example, request -1 with
            // default 30 gives 30000 ms, while request -1 with no default leaves the Axis timeout
            // untouched.
            int timeout = request.getTimeout();
            if ((timeout < 0) && (data.getDefaultTimeout() != null)) {
                timeout = data.getDefaultTimeout().intValue();
            }
            if (timeout != -1) {
                call.setTimeout(timeout * 1000);
            }

            // Operation types other than 0, 1 and 2 invoke nothing. The finally block then finds
            // no response and returns an empty result.
            switch (request.getOperationType()) {
                case 0:
                    makeDirectOperation(request, call, false);
                    break;
                case 1:
                    makeWsdlOperation(request, call);
                    break;
                case 2:
                    makeConnectorPreparedOperation(request, call);
                    break;
            }

        } catch (AxisFault ex) {
            logLogger.info("", ex);
            // A fault that came with a response message is a server-side fault. A "Read timed out"
            // reason gets code -6008 and any other reason gets -6005. A fault without any response
            // gets -999.
            if ((call != null) && (call.getResponseMessage() != null)) {
                if (ex.getFaultReason().contains("Read timed out")) {
                    wsResult.addError(new ConnectorServiceException(session, -6008, 2, ex));
                } else {
                    wsResult.addError(new ConnectorServiceException(session, -6005, 1, ex));
                }
            } else {
                wsResult.addError(new ConnectorServiceException(session, -999, 2, ex));
            }

        } catch (ConnectorServiceException ex) {
            logLogger.info("", ex);
            wsResult.addError(ex);

        } catch (Exception ex) {
            wsResult.addError(new ConnectorServiceException(session, -999, 2, ex));
            webservicesLogger.info("WebServiceConnectorService ex1", ex);

        } finally {
            ResponseTimer.endTransaction(rtt);
            // This runs after success and after faults alike, so a SOAP fault body is still stored
            // and mapped whenever Axis kept a response message.
            if (call != null) {
                Message resp = call.getResponseMessage();
                if (resp != null) {
                    resp = filterStackTraces(resp);
                    wsResult.setResponseMessage(resp);
                    makeResponseMapping(request, call, wsResult);
                }
            }
            request.setResult(wsResult);
            request.setState(4);
        }

        return wsResult;
    }

    /**
     * The encapsulation format is chosen only when attachments exist. The attachment parts are
     * always set, even to an empty collection. The request message must already be on the call.
     */
    private void setAttachments(Call call, WebServiceRequestImpl request) throws AxisFault {
        Collection att = request.getAttachments();
        if (!att.isEmpty()) {
            // set attachment encapsulation
            setAttachmentEncapsulationFormat(call, request);
        }
        Message requestMsg = call.getMessageContext().getRequestMessage();
        requestMsg.getAttachmentsImpl().setAttachmentParts(att);
    }

    private void setAttachmentEncapsulationFormat(Call call, WebServiceRequestImpl request) {
        String axisAttEncap = getAttachmentEncapsulation(call, request);
        call.setProperty("attachment_encapsulation_format", axisAttEncap);
        // getAttachmentEncapsulation returns only the mime or the dime style, so the else branch
        // covers dime.
        if ("axis.attachment.style.mime".equals(axisAttEncap)) {
            call.getMessageContext().getRequestMessage().getAttachmentsImpl().setSendType(2);
        } else {
            call.getMessageContext().getRequestMessage().getAttachmentsImpl().setSendType(3);
        }
    }

    /**
     * The per-operation setting takes precedence, then the connector-wide setting, then "dime".
     * Matching is case-sensitive, so a configured "MIME" is logged as unknown and falls back to
     * dime.
     */
    private String getAttachmentEncapsulation(Call call, WebServiceRequestImpl request) {
        String attachmentEncapsulation = null;

        String signature = getOpSignature(request, call);
        if (signature != null) {
            WebServiceConnectorData.PerMethodConfig pmCfg = data.getPerMethodConfigMap().get(signature);
            if (pmCfg != null) {
                attachmentEncapsulation = pmCfg.encapsulation;
            }
        }

        if (attachmentEncapsulation == null) {
            attachmentEncapsulation = this.data.getEncapsulationFormat();
            if (webservicesLogger.isInfoEnabled()) {
                if (attachmentEncapsulation != null) {
                    webservicesLogger.info("webservice.attachment-encapsulation-format encapsulation configured for connector: '{}' == '{}'", new Object[]{data.getAlias(), attachmentEncapsulation});
                }
            }
        } else {
            webservicesLogger.info("webservice.attachment-encapsulation-format encapsulation configured for connector/operation: '{}'/'{}' == '{}'", new Object[]{data.getAlias(), signature, attachmentEncapsulation});
        }

        if (attachmentEncapsulation == null) {
            attachmentEncapsulation = "dime";
            webservicesLogger.info("webservice.attachment-encapsulation-format no encapsulation configured for connector/operation - use default '{}'", new Object[]{attachmentEncapsulation});
        }

        String axisAttEncap = null;
        if ("dime".equals(attachmentEncapsulation)) {
            axisAttEncap = "axis.attachment.style.dime";
        } else if ("mime".equals(attachmentEncapsulation)) {
            axisAttEncap = "axis.attachment.style.mime";
        }
        if (axisAttEncap == null) {
            webservicesLogger.info("webservice.attachment-encapsulation-format unknown parameter: = '{}' - use default 'dime'", new Object[]{attachmentEncapsulation});
            axisAttEncap = "axis.attachment.style.dime";
        }
        return axisAttEncap;
    }

    private Message filterStackTraces(Message resp) {
        return resp;
    }

    /**
     * Returns the local name of the first element in the request body, or null when the body is
     * empty or reading the message throws.
     */
    private String getOperationName(Call call) {

        ResponseTimeTransaction rtt = ResponseTimer.beginTransaction(new Object[]{"WebServiceConnectorService.getOperationName"});
        try {
            SOAPBody body = call.getMessageContext().getRequestMessage().getSOAPEnvelope().getBody();
            Iterator childs = body.getChildElements();

            if (!childs.hasNext()) {
                return null;
            }

            SOAPElement child = (SOAPElement) childs.next();
            return child.getElementName().getLocalName();

        } catch (Exception ex) {
            webservicesLogger.info("WebServiceConnectorService-getOperationName failed.", ex);
        } finally {
            ResponseTimer.endTransaction(rtt);
        }
        return null;
    }

    /**
     * An operation name given on the request takes precedence over the one read from the message.
     * When several signatures share that name, the first listed is used, so overloaded operations
     * always resolve to the same entry.
     */
    private String getOpSignature(WebServiceRequestImpl request, Call call) {

        String signature = null;
        String operationName = StringUtils.defaultIfEmpty(request.getOperation(), getOperationName(call));
        if (operationName != null) {

            List<String> operationsWithSameName = data.getSignatures4OperationName(operationName);
            if (operationsWithSameName != null) {
                if (operationsWithSameName.size() > 0) {
                    signature = operationsWithSameName.get(0);
                }
            }
        }

        return signature;
    }

    /**
     * Each mapping entry maps a target name to an array that holds an XPath at index 0 and a
     * source at index 1. Nothing happens when the operation has no signature or no mapping.
     */
    private void makeResponseMapping(WebServiceRequestImpl request, Call call, WebServiceResultImpl wsResult) {
        String signature = getOpSignature(request, call);
        if (signature == null) {
            return;
        }
        Map<String, String[]> resultMap = data.getReflectionMapForSignature(signature);
        if (resultMap == null) {
            return;
        }

        try {
            ParameterHandler userHandler = null;
            ParameterHandler sessionHandler = null;
            for (Map.Entry entry : resultMap.entrySet()) {
                String name = entry.getKey().toString();
                String[] entryValue = (String[]) entry.getValue();
                String xpath = entryValue[0];
                String source = entryValue[1];
                Object value = wsResult.getValueByXPath(xpath);
                // A missing path records error -6004 and the loop goes on with the remaining
                // entries.
                if (value == null) {
                    wsResult.addError(new ConnectorServiceException(session, -6004, 1, "path:" + xpath + " for '" + name + "' not found."));
                } else {
                    int sourceIndex = WebServiceResultImpl.getSourceIndex(source);
                    // For dynament requests, the raw XPath value and its source index are handed
                    // to the result unchanged. Other requests are converted below.
                    if (request.getRequestFromDynament()) {
                        // dynament requests get the unconverted value
                        wsResult.setParameter(name, value, sourceIndex);
                    } else if (sourceIndex == 2) {
                        wsResult.setParameter(name, value);
                    } else {
                        // For user (0) and session (1) targets, node lists become string arrays.
                        // The matching handler is fetched once per mapping run and reused. Any
                        // other source index drops the value.
                        value = wsResult.convertNodeListToStringArray(value);
                        switch (sourceIndex) {
                            case 0:
                                if (userHandler == null) {
                                    userHandler = ParameterHandlerHelper.getHandler(session, NameBean.USER_BEAN);
                                }
                                if (userHandler != null) {
                                    if ((value instanceof String[])) {
                                        userHandler.setParameter(name, (String[]) value);
                                    } else {
                                        userHandler.setParameter(name, value.toString());
                                    }
                                }
                                break;
                            case 1:
                                if (sessionHandler == null) {
                                    sessionHandler = ParameterHandlerHelper.getHandler(session, NameBean.SESSION_BEAN);
                                }
                                if (sessionHandler != null) {
                                    if ((value instanceof String[])) {
                                        sessionHandler.setParameter(name, (String[]) value);
                                    } else {
                                        sessionHandler.setParameter(name, value.toString());
                                    }
                                }
                                break;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            webservicesLogger.info("WebServiceConnectorService.makeResponseMapping ex1", ex);
            wsResult.addError(new ConnectorServiceException(session, -6003, 1, ex));
        }
    }

    private void makeWsdlOperation(WebServiceRequestImpl request, Call call) throws Exception {
        Map<String, Object> requestParams = request.getParams();
        // Walks the parameter descriptions from the WSDL operation in order, so body arguments
        // keep the declared parameter order.
        List neededParams = call.getOperation().getParameters();

        int length = neededParams.size();
        List args = new ArrayList();
        StringBuilder missingParams = new StringBuilder();
        for (int pos = 0; pos < length; pos++) {
            ParameterDesc param = (ParameterDesc) neededParams.get(pos);
            // Parameters whose mode is 2 are not taken from the request.
            if (param.getMode() != 2) {
                QName paramQName = param.getQName();
                Object paramValue = requestParams.get(param.getName());
                // Every missing value is collected before failing, so the error lists them all at
                // once. For example, missing a and b gives "missing params: 'a','b'".
                if (paramValue == null) {
                    if (missingParams.length() > 0) {
                        missingParams.append(",");
                    }
                    missingParams.append("'").append(param.getName()).append("'");
                } else {
                    RPCParam rpcParam = null;
                    // A caller-built RPCParam is sent as it is. A dynament string is converted to
                    // the declared Java type. Any other value is passed to RPCParam without
                    // conversion.
                    if ((paramValue instanceof RPCParam)) {
                        rpcParam = (RPCParam) paramValue;
                    } else {
                        //short conversion if possible
                        if ((paramValue instanceof XmlWebServiceDynaMent.DynamentStringParam)) {
                            // When the declared type is Object or JavaUtils cannot convert the
                            // value, the wrapped string is parsed by tryConvert instead.
                            if ((Object.class.equals(param.getJavaType())) || (!JavaUtils.isConvertable(paramValue, param.getJavaType()))) {
                                paramValue = tryConvert(((XmlWebServiceDynaMent.DynamentStringParam) paramValue).getValue(), param.getJavaType());
                            } else {
                                paramValue = JavaUtils.convert(paramValue, param.getJavaType());
                            }
                        }
                        rpcParam = new RPCParam(paramQName.getNamespaceURI(), paramQName.getLocalPart(), paramValue);
                    }

                    rpcParam.setParamDesc(param);
                    // Parameters declared for the header become SOAP headers and are left out of
                    // the body arguments.
                    if (param.isInHeader()) {
                        call.addHeader(new RPCHeaderParam(rpcParam));
                    } else {
                        args.add(rpcParam);
                    }
                }
            }

        }
        if (missingParams.length() != 0) {
            throw new ConnectorServiceException(session, -6006, 2, "missing params: " + missingParams.toString());
        }
        QName operationName = call.getOperationName();
        RPCElement body = new RPCElement(operationName.getNamespaceURI(), operationName.getLocalPart(), args.toArray());
        MessageContext context = call.getMessageContext();
        // The new envelope uses the SOAP version and schema version of the call's context, so it
        // matches what Axis expects for this call.
        SOAPEnvelope reqEnv = new SOAPEnvelope(context.getSOAPConstants(), context.getSchemaVersion());
        Message reqMsg = new Message(reqEnv);

        ResponseTimeTransaction rtt = ResponseTimer.beginTransaction(new Object[]{"WebServiceConnectorService.makeWsdlOperation"});
        try {
            body.setEncodingStyle(call.getEncodingStyle());
            // The request message must be on the call before setAttachments runs, because
            // setAttachments reads the attachments from that message.
            call.setRequestMessage(reqMsg);
            reqEnv.addBodyElement(body);
            reqEnv.setMessageType("request");
            setAttachments(call, request);
            this.fireEventBeforeWebServiceExecution(request, call);
            call.invoke();
            this.fireEventAfterWebServiceExecution(call, request);
        } catch (AxisFault ex) {
            throw ex;
        } catch (Exception e) {
            logLogger.info("", e);
            throw AxisFault.makeFault(e);
        } finally {
            ResponseTimer.endTransaction(rtt);
        }
    }

    /**
     * Parses obj's string form into the target type. If parsing fails, the original object is
     * returned unchanged. For example, "12" to int gives Integer 12, and "abc" to Integer stays
     * "abc". Boolean parsing never fails, so "yes" becomes false. Types not listed here are
     * returned unchanged.
     */
    private Object tryConvert(Object obj, Class<?> javaType) {

        try {
            if (javaType.equals(Integer.TYPE) || javaType.equals(Integer.class)) {
                obj = Integer.valueOf(obj.toString());
            } else if (javaType.equals(Long.TYPE) || javaType.equals(Long.class)) {
                obj = Long.valueOf(obj.toString());
            } else if (javaType.equals(Short.TYPE) || javaType.equals(Short.class)) {
                obj = Short.valueOf(obj.toString());
            } else if (javaType.equals(Boolean.TYPE) || javaType.equals(Boolean.class)) {
                obj = Boolean.valueOf(obj.toString());
            } else if (javaType.equals(Double.TYPE) || javaType.equals(Double.class)) {
                obj = Double.valueOf(obj.toString());
            } else if (javaType.equals(Float.TYPE) || javaType.equals(Float.class)) {
                obj = Float.valueOf(obj.toString());
            } else if (javaType.equals(Byte.TYPE) || javaType.equals(Byte.class)) {
                obj = Byte.valueOf(obj.toString());
            } else if (javaType.equals(BigInteger.class)) {
                obj = new BigInteger(obj.toString());
            } else if (javaType.equals(BigDecimal.class)) {
                obj = new BigDecimal(obj.toString());
            } else if (javaType.equals(String.class)) {
                obj = obj.toString();
            } else if (javaType.equals(Object.class)) {
                obj = obj.toString();
            }
        } catch (Exception ex) {
            webservicesLogger.info("WebServiceConnectorService.tryConvert ex1", ex);
        }

        return obj;
    }

    /**
     * Serves inline-expression lookups for the prepared-envelope template. PARAM sources are read
     * from the request's own parameters, and every other source is delegated to the wrapped datas.
     */
    public static class WSInlineFunctionDatas implements InlineFunctionDatas {

        private InlineFunctionDatas datas;
        private WebServiceRequestImpl request;

        public WSInlineFunctionDatas(WebServiceRequestImpl request, InlineFunctionDatas datas) {
            this.datas = datas;
            this.request = request;
        }

        public Collection<Object> getAdditionalParameters() {
            return datas.getAdditionalParameters();
        }

        public String[] getAttributeValues(NameBean nameBean, String defaultValue) {
            String[] result;
            switch (nameBean.getSource()) {
                case PARAM:
                    XmlWebServiceDynaMent.DynamentStringParam value = (XmlWebServiceDynaMent.DynamentStringParam) request.getParameter(SOURCE_PARAM, nameBean.getRawAttributeName());
                    result = new String[]{value.getValue()};
                    break;
                default:
                    result = datas.getAttributeValues(nameBean, defaultValue);
                    break;
            }
            return result;
        }

        public String getAttributeValue(NameBean nameBean, String defaultValue) {
            String result = "";
            switch (nameBean.getSource()) {
                case PARAM:
                    Object value = request.getParameter(SOURCE_PARAM, nameBean.getRawAttributeName());
                    // A missing request parameter yields the caller's default value instead of
                    // failing.
                    if (value == null) {
                        result = defaultValue;
                    } else {
                        result = value.toString();
                    }
                    break;
                default:
                    result = datas.getAttributeValue(nameBean, defaultValue);
                    break;
            }
            return result;
        }

        public String toString() {
            StringBuilder sb = new StringBuilder("WebServiceConnectorService.InlineFunctionDatas:");
            sb.append("datas=").append(this.datas).append(';');
            sb.append("request=").append(this.request);
            return sb.toString();
        }

        /**
         * Both hooks return true for every name bean, so the parser always replaces sources and
         * runs inline functions.
         */
        public boolean replaceSources(NameBean nameBean) {
            return true;
        }

        public boolean executeInlineFunctions(NameBean nameBean) {
            return true;
        }

        public ParameterHandler getParameterHandler(NameBean nameBean) {
            ParameterHandler result = null;

            // PARAM values come only from the request, which has no parameter handler to offer, so
            // asking for one is refused.
            if (nameBean.getSource() == AttributeConstants.Source.PARAM) {
                throw new UnsupportedOperationException("Not supported yet.");
            } else {
                result = datas.getParameterHandler(nameBean);
            }

            return result;
        }
    }

    private void makeConnectorPreparedOperation(WebServiceRequestImpl request, Call call) throws Exception {
        String envelope = data.getEnvelopeForOperation(request.getOperation());
        if (envelope == null) {
            throw new ConnectorServiceException(session, -6007, 2, "operation='" + request.getOperation() + "'");
        }
        // The default source is PARAM, so expressions without an explicit source resolve against
        // the request parameters through WSInlineFunctionDatas.
        InlineFunctionParser parser = InlineFunctionUtils.createInlineFunctionParser(new WSInlineFunctionDatas(request, request.getInlineFunctionDatas()));
        parser.setDefaultSource(AttributeConstants.Source.PARAM);
        envelope = parser.replaceInlineExpression(envelope);
        String headerStart = "<!-- SOAP-Envelope:";
        String headerEnd = " -->\n";

        // A template can start with a comment of the form "<!-- SOAP-Envelope: sig -->" plus a
        // newline. It is removed from the envelope, and the text inside it becomes the operation
        // signature. For example, "<!-- SOAP-Envelope: getX(int) -->\n<Envelope/>" gives signature
        // "getX(int)" and envelope "<Envelope/>". Without the end marker, nothing is removed and
        // the signature stays null.
        int SOAP_OperationIndex = envelope.indexOf(headerStart);
        String operationSignature = null;
        if (SOAP_OperationIndex != -1) {
            int SOAP_OperationIndex_end = envelope.indexOf(headerEnd, SOAP_OperationIndex);
            if (SOAP_OperationIndex_end != -1) {
                operationSignature = envelope.substring(SOAP_OperationIndex + headerStart.length(), SOAP_OperationIndex_end).trim();
                envelope = envelope.substring(0, SOAP_OperationIndex) + envelope.substring(SOAP_OperationIndex_end + headerEnd.length());
                envelope = envelope.trim();
            }
        }

        boolean operationStyleAlreadySet = false;
        // A SOAP action given on the request skips the WSDL lookup. Otherwise, the first
        // SOAPOperation of the binding sets the action, the style and SOAP action use, and it
        // tells makeDirectOperation that the style is already set.
        if (request.getSoapActionURI() == null) {
            BindingOperation bindOp = WebServiceTool.getBindingOperationBySignature(data.getParser(), data.getServiceName(), data.getPortName(), operationSignature);
            if (bindOp != null) {
                List extList = bindOp.getExtensibilityElements();
                if (extList != null) {
                    Iterator extIter = bindOp.getExtensibilityElements().iterator();
                    if (extIter != null) {
                        Object obj;
                        while (extIter.hasNext()) {
                            obj = extIter.next();
                            if ((obj instanceof SOAPOperation)) {
                                call.setSOAPActionURI(((SOAPOperation) obj).getSoapActionURI());
                                call.setOperationStyle(((SOAPOperation) obj).getStyle());
                                call.setUseSOAPAction(true);
                                operationStyleAlreadySet = true;
                                break;
                            }
                        }
                    }
                }
            }
        }

        // The filled envelope is stored on the request because makeDirectOperation builds the
        // request message from it.
        request.internalSetSoapEnvelope(envelope);
        makeDirectOperation(request, call, operationStyleAlreadySet);
    }

    private void makeDirectOperation(WebServiceRequestImpl request, Call call, boolean operationStyleAlreadySet) throws Exception {
        // A style given on the request always overrides the one taken from the WSDL. Without
        // either, the connector default is used and must be "rpc" or "document", case-insensitive,
        // or the call fails with -5001 before anything is sent.
        String operationStyle = request.getOperationStyle();
        if ((operationStyle == null) && (!operationStyleAlreadySet)) {
            operationStyle = data.getDefaultOperationStyle();
        }
        if ((!operationStyleAlreadySet) && (!"rpc".equalsIgnoreCase(operationStyle)) && (!"document".equalsIgnoreCase(operationStyle))) {
            throw new ConnectorServiceException(session, -5001, 2, "invalid operation style, 'rpc' or 'document' expected");
        }

        if (operationStyle != null) {
            call.setOperationStyle(operationStyle);
        }

        // The before-event fires outside the timing transaction, so time spent by listeners is not
        // counted as call time.
        this.fireEventBeforeWebServiceExecution(request, call);

        ResponseTimeTransaction rtt = ResponseTimer.beginTransaction(new Object[]{"WebServiceConnectorService.makeDirectOperation"});
        try {
            String soapActionURI = request.getSoapActionURI();
            if (soapActionURI != null) {
                call.setSOAPActionURI(soapActionURI);
                call.setUseSOAPAction(true);
            }
            // The request message is built from the envelope string held on the request. For the
            // prepared path, this is the filled template.
            call.setRequestMessage(new Message(request.getSoapEnvelope()));
            setAttachments(call, request);
            call.invoke();
        } finally {
            ResponseTimer.endTransaction(rtt);
        }
        this.fireEventAfterWebServiceExecution(call, request);
    }

    /**
     * The alias and the configured endpoint are put on the request so that listeners can read them
     * and replace the endpoint.
     */
    private void fireEventBeforeWebServiceExecution(WebServiceRequestImpl request, Call call) {
        request.setWebServiceConnectorAlias(data.getAlias());
        request.setTargetEndpointURL(data.getTargetEndpointURL());
        EventContext eventCtx = request.getEventContext();
        FireEventUtils.fireEvent((de.elvotec.idea.bb.base.Session) session, "de.elvotec.idea.bb.event.BeforeWebServiceExecutionEvent", eventCtx);
        // An endpoint that a listener chose serves this call only; the connector data keeps its own.
        if (!StringUtils.equals(request.getTargetEndpointURL(), data.getTargetEndpointURL())) {
            // The comparison uses the raw configured URL, and placeholders are resolved only when
            // a listener changed it.
            call.setTargetEndpointAddress(data.replacePlaceHolders(request.getTargetEndpointURL()));
        }
    }

    /**
     * Any failure here, including a call that has no response message, is logged and swallowed.
     * The response stays on the call for mapping in execute.
     */
    private void fireEventAfterWebServiceExecution(Call call, WebServiceRequestImpl request) {
        try {
            request.setSOAPEnvelopeResponse(call.getResponseMessage().getSOAPPartAsString());
            request.setWebServiceConnectorAlias(data.getAlias());
            EventContext eventCtx = request.getEventContext();
            FireEventUtils.fireEvent((de.elvotec.idea.bb.base.Session) session, "de.elvotec.idea.bb.event.AfterWebServiceExecutionEvent", eventCtx);
        } catch (Exception e) {
            eventLogger.info("unexpected exception while firing AfterWebServiceExecutionEvent", e);
        }
    }

    /**
     * Returns "true" or "false" from the per-operation setting of a prepared operation. It returns
     * null for other operation types, for a template without the signature comment, or when the
     * signature has no configuration.
     */
    public String getReplaceEntities(WebServiceRequest wsrequest) {
        String replaceEntities = null;

        WebServiceRequestImpl wsrequestImpl = (WebServiceRequestImpl) wsrequest;

        if (wsrequestImpl.getOperationType() == 2) {
            // The signature is read from the raw template before inline replacement, unlike the
            // execute path. A signature filled in by an inline expression therefore would not
            // match here.
            String envelope = data.getEnvelopeForOperation(wsrequestImpl.getOperation());

            String headerStart = "<!-- SOAP-Envelope:";
            String headerEnd = " -->\n";

            int SOAP_OperationIndex = envelope.indexOf(headerStart);
            String operationSignature = null;
            if (SOAP_OperationIndex != -1) {
                int SOAP_OperationIndex_end = envelope.indexOf(headerEnd, SOAP_OperationIndex);
                if (SOAP_OperationIndex_end != -1) {
                    operationSignature = envelope.substring(SOAP_OperationIndex + headerStart.length(), SOAP_OperationIndex_end).trim();
                }
            }

            if (operationSignature != null) {
                Map<String, WebServiceConnectorData.PerMethodConfig> perMethodConfigMap = data.getPerMethodConfigMap();
                WebServiceConnectorData.PerMethodConfig pmCfg = perMethodConfigMap.get(operationSignature);
                if (pmCfg != null) {
                    replaceEntities = pmCfg.replaceEntities == true ? "true" : "false";
                }
            }
        }
        return replaceEntities;
    }
}

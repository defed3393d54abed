/*
 * Abstract base for calling one SOAP operation described by a WSDL through the shared web service
 * connector. A caller sets the WSDL URL, operation name and timeout, then calls init. init parses
 * the WSDL, takes a service port, builds a connector configuration tree from it and creates the
 * connector service. execute then builds a request, lets a subclass add parameters, generates the
 * envelope, lets the subclass adjust it, replaces inline expressions, sends the request and
 * returns the response envelope. It returns null when init did not connect.
 */
package de.elvotec.xmaps.apiutil.validation;

import de.elvotec.api.common.connector.ConnectorServiceException;
import de.elvotec.api.common.connector.WebServiceRequest;
import de.elvotec.api.common.connector.WebServiceResult;
import de.elvotec.api.common.session.CoaSession;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.apiutil.common.connector.WebServiceConnectorData;
import de.elvotec.idea.apiutil.common.connector.WebServiceConnectorService;
import de.elvotec.idea.apiutil.common.connector.WebServiceRequestImpl;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.ws.WebServicePortInfo;
import de.elvotec.idea.ws.WebServiceTool;
import de.elvotec.liveserver.inlinefunction.BasicInlineFunctionParserDatas;
import de.elvotec.liveserver.inlinefunction.InlineFunctionParser;
import de.elvotec.liveserver.inlinefunction.InlineFunctionUtils;

import java.util.List;
import java.util.Map;

import javax.wsdl.BindingOperation;

import org.apache.axis.wsdl.gen.Parser;
import org.w3c.dom.Element;

@RevisionInfo(
        revision = "$Revision: 1.5 $",
        name = "$Name: 11.0.0.329_201201102318 $"
)
public abstract class WebServiceCallService {

    private String wsdlUrl;
    private String operationName;
    /**
     * This field and the next three are filled by init and then read by getBindingOperation,
     * createEnvelope and execute.
     */
    private Parser wsdlParser;
    private Map servicePorts;
    private WebServicePortInfo webServicePortInfo;
    private WebServiceConnectorService service;
    private boolean connected;
    private int timeout;

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public String getWsdlUrl() {
        return wsdlUrl;
    }

    public void setWsdlUrl(String wsdlUrl) {
        this.wsdlUrl = wsdlUrl;
    }

    public String getOperationName() {
        return operationName;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * connected is reset first, so a failed or invalid WSDL leaves the object disconnected, though
     * fields from an earlier successful init are not cleared. wsdlUrl and timeout are read here,
     * so they must be set beforehand.
     */
    public void init(CoaSession session, String alias) {    
        connected = false;
        wsdlParser = WebServiceTool.getWsdl(wsdlUrl, false, null, null);
        if (WebServiceTool.isWsdlValid(wsdlParser)) {
            servicePorts = WebServiceTool.getServicePorts(wsdlParser);
            // Takes the first port the map's iterator yields, so with several ports the choice
            // follows the map's iteration order. An empty port map throws NoSuchElementException.
            webServicePortInfo = (WebServicePortInfo) servicePorts.values().iterator().next();
            // A fresh attribute tree that mirrors the connector's configuration layout, built from
            // the chosen port's WSDL data.
            Attribute configuration = BAO.Attribute().newAttribute();

            Attribute attr;

            attr = BAO.Attribute().forceAttributePath(configuration, "ws-service.ws-name");
            attr.setValue(webServicePortInfo.getServiceName().toString());
            attr = BAO.Attribute().forceAttributePath(configuration, "ws-service.ws-portname");
            attr.setValue(webServicePortInfo.getPortName());

            attr = BAO.Attribute().forceAttributePath(configuration, "ws-service.ws-porttype");
            attr.setValue(webServicePortInfo.getServiceType());

            attr = BAO.Attribute().forceAttributePath(configuration, "ws-service.ws-wsdlsoap.ws-target.ws-url");
            attr.setValue(webServicePortInfo.getServiceUrl());
            attr = BAO.Attribute().forceAttributePath(configuration, "ws-service.ws-wsdlsoap.ws-binding.ws-style");
            attr.setValue(webServicePortInfo.getBindingStyle());
            attr = BAO.Attribute().forceAttributePath(configuration, "ws-service.ws-wsdlsoap.ws-binding.ws-transport");
            attr.setValue(webServicePortInfo.getBindingTransport());

            attr = BAO.Attribute().forceAttributePath(configuration, "ws-timeout");
            // The timeout is stored as its decimal string, for example 30 becomes "30".
            attr.setValue(String.valueOf(timeout));
            attr = BAO.Attribute().forceAttributePath(configuration, "ws-active");
            // The generated configuration is always marked active, so the connector accepts
            // requests without separate activation.
            attr.setValue("true");

            WebServiceConnectorData connectorData = WebServiceConnectorData.newInstance(session, alias, configuration);
            service = new WebServiceConnectorService(session, connectorData);

            connected = true;
        }
    }

    /**
     * Final, so subclasses customize only through fillWSRequest and preParse.
     */
    public final Element execute(CoaSession session) {
        Element result = null;

        if (isConnected()) {
            // Null when the WSDL port has no operation with that name; it is still passed on to
            // createEnvelope.
            BindingOperation operation = getBindingOperation(getOperationName());

            WebServiceRequestImpl wsrequest = (WebServiceRequestImpl)WebServiceRequest.createInstance(session);
            // Parameters are filled before the envelope is created because the inline parser reads
            // the request's values when it replaces expressions.
            fillWSRequest(wsrequest);

            String envelope = createEnvelope(operation, wsrequest, session);
            wsrequest.setSoapEnvelope(envelope);

            WebServiceResult wsResult = execute(wsrequest);

            result = wsResult.getSoapEnvelopeAsElement();
        }

        return result;
    }


    /**
     * Linear search that returns the first operation whose name equals the argument exactly, or
     * null if none does.
     */
    public BindingOperation getBindingOperation(String name) {
        BindingOperation result = null;

        List operations = webServicePortInfo.getOperations();

        for (int index = 0; result == null && index < operations.size(); index++) {
            BindingOperation operation = (BindingOperation) webServicePortInfo.getOperations().get(index);
            if (operation.getName().equals(name)) {
                result = operation;
            }
        }

        return result;
    }

    /**
     * The template comes from the WSDL first and passes through preParse before expression
     * replacement. With PARAM as the default source, expressions that name no source are resolved
     * from the request parameters set in fillWSRequest.
     */
    public String createEnvelope(BindingOperation operation, WebServiceRequestImpl wsrequest, CoaSession session) {
        String result = WebServiceTool.createEnvelope(wsdlParser, webServicePortInfo,
                operation);

        result = preParse(result);
        InlineFunctionParser parser = InlineFunctionUtils.createInlineFunctionParser(new WebServiceConnectorService.WSInlineFunctionDatas(
                wsrequest,
                new BasicInlineFunctionParserDatas(session, null)));
        parser.setDefaultSource(AttributeConstants.Source.PARAM);
        result = parser.replaceInlineExpression(result);

        return result;
    }

    /**
     * The connector's result is cast to WebServiceResult; connector failures surface as
     * ConnectorServiceException.
     */
    public WebServiceResult execute(WebServiceRequest request) throws
            ConnectorServiceException {
        return (WebServiceResult) service.execute(request);
    }




    // Hook for subclasses to adjust the generated envelope before inline expressions are replaced
    public String preParse(String envelope) {
        return envelope;
    }

    // Hook for subclasses to add request parameters
    public void fillWSRequest(WebServiceRequestImpl wsrequest) {
    }
}

/*
 * Event raised before a web service operation runs. getParameterMapForMethodAction copies the
 * envelope, SOAP action URI, endpoint URL, connector alias and operation name from the request
 * object in the event context into a string map for method actions. postProcessMethodAction then
 * reads that map back and writes any non-null envelope, SOAP action or endpoint onto the same
 * request object. This lets a method action rewrite the outgoing call. Like its after-execution
 * counterpart, it has no constraint parameters and one declaration level.
 */
package de.elvotec.idea.bb.event.eventclasses;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.apiutil.common.connector.WebServiceRequestImpl;
import de.elvotec.idea.bb.event.Event;
import de.elvotec.idea.bb.event.api.EventContext;
import de.elvotec.idea.bb.event.api.EventParameter;
import de.elvotec.idea.bb.event.HierarchicalLookupStrategy;
import de.elvotec.idea.bb.event.LookupStrategy;
import de.elvotec.idea.bb.event.RdeEventConstants;

import java.util.HashMap;
import java.util.Map;

/**
 * This class is an implementation of the 'before WebService execution event'
 * which is triggered before the execution of a WebService Operation
 */
@RevisionInfo(revision = "$Revision: 1.5 $",
              name = "$Name: 11.0.0.329_201201102318 $")
public class BeforeWebServiceExecutionEvent extends Event {
    /**
     * One strategy instance per event object, returned as is by getLookupStrategy.
     */
    private LookupStrategy lookupStrategy = new HierarchicalLookupStrategy();
    public static final String SOAP_ENVELOPE = "soapEnvelope";
    public static final String SOAP_ACTION_URI = "soapActionURI";
    public static final String ENDPOINT_URL = "endpointURL";
    public static final String WEBSERVICE_CONNECTOR_ALIAS = "webServiceConnectorAlias";
    public static final String WEBSERVICE_OPERATION_NAME = "webServiceOperationName";

    /** {@inheritDoc} */
    public EventParameter[] getConstraintParameterTypes(int declarationLevel) {
        // No constraints can be declared, whatever declarationLevel is passed.
        return RdeEventConstants.EMPTY_PARAM_ARRAY;
    }

    /** {@inheritDoc} */
    protected int getDeclarationLevels() {
        return 1;
    }

    /** {@inheritDoc} */
    public int getDefaultDeclarationLevel() {
        return 1;
    }

    /** {@inheritDoc} */
    protected LookupStrategy getLookupStrategy() {
        return lookupStrategy;
    }

    /** {@inheritDoc}.
     */
    public Map<String, String> getParameterMapForMethodAction(EventContext eventCtx) {
        Map<String, String> result = new HashMap<String, String>();

        // Precondition: the EventObj entry must be a WebServiceRequestImpl; a missing entry makes
        // the calls below throw NullPointerException.
        WebServiceRequestImpl requestImpl = (WebServiceRequestImpl)eventCtx
                .getValue("de.elvotec.idea.bb.event.eventctx-param-key.EventObj");

        // The keys are the same constants postProcessMethodAction reads, so a value a method
        // action edits under these names flows back to the request.
        result.put(SOAP_ENVELOPE, requestImpl.getSoapEnvelope());
        result.put(SOAP_ACTION_URI, requestImpl.getSoapActionURI());
        result.put(ENDPOINT_URL, requestImpl.getTargetEndpointURL());
        result.put(WEBSERVICE_CONNECTOR_ALIAS, requestImpl.getWebServiceConnectorAlias());
        result.put(WEBSERVICE_OPERATION_NAME, requestImpl.getOperation());

        return result;
    }

    /** {@inheritDoc}.
     */
    public void postProcessMethodAction(EventContext eventCtx, Map paramMap) {
        // Only these three keys are written back; edits to the alias or operation entries are
        // ignored.
        String envelope = (String)paramMap.get(SOAP_ENVELOPE);
        String soapActionURI = (String)paramMap.get(SOAP_ACTION_URI);
        String endpointURL = (String)paramMap.get(ENDPOINT_URL);
        WebServiceRequestImpl requestImpl = (WebServiceRequestImpl)eventCtx
                .getValue("de.elvotec.idea.bb.event.eventctx-param-key.EventObj");

        // A null or removed entry leaves the request's current value untouched. An unchanged entry
        // is set again with the same string.
        if (envelope != null) {
            requestImpl.internalSetSoapEnvelope(envelope);
        }

        if (soapActionURI != null) {
            requestImpl.internalSetSoapAction(soapActionURI);
        }

        if (endpointURL != null) {
            // The endpoint goes through setTargetEndpointURL, while the envelope and SOAP action
            // use the internalSet methods.
            requestImpl.setTargetEndpointURL(endpointURL);
        }
    }
}

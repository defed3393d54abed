/*
 * Event raised after a web service operation runs. It hands method actions the connector alias,
 * operation name and SOAP response envelope as a string map read from the request object in the
 * event context. It declares no constraint parameters and a single declaration level, with a
 * hierarchical lookup strategy held per instance. It does not override postProcessMethodAction, so
 * changes a method action makes to the map are not written back by this class.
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
 * This class is an implementation of the 'after WebService execution event'
 * which is triggered after the execution of a WebService Operation
 */
@RevisionInfo(revision = "$Revision: 1.4 $",
              name = "$Name: 11.0.0.329_201201102318 $")
public class AfterWebServiceExecutionEvent extends Event {
    /**
     * One strategy instance per event object, returned as is by getLookupStrategy.
     */
    private LookupStrategy lookupStrategy = new HierarchicalLookupStrategy();
    public static final String WEBSERVICE_CONNECTOR_ALIAS = "webServiceConnectorAlias";
    public static final String WEBSERVICE_OPERATION_NAME = "webServiceOperationName";
    public static final String SOAP_ENVELOPE_RESPONSE = "soapEnvelopeResponse";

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

    /** {@inheritDoc}.*/
    public Map<String, String> getParameterMapForMethodAction(EventContext eventCtx) {
        Map<String, String> result = new HashMap<String, String>();

        // Precondition: the EventObj entry must be a WebServiceRequestImpl; a missing entry makes
        // the calls below throw NullPointerException.
        WebServiceRequestImpl requestImpl =
            (WebServiceRequestImpl)eventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.EventObj");

        // The map keys are the public constants, so method actions can read them by the same
        // names.
        result.put(WEBSERVICE_CONNECTOR_ALIAS, requestImpl.getWebServiceConnectorAlias());
        result.put(WEBSERVICE_OPERATION_NAME, requestImpl.getOperation());
        result.put(SOAP_ENVELOPE_RESPONSE, requestImpl.getSOAPEnvelopeResponse());

        return result;
    }
}

/*
 * Declares the event fired when a portlet is included, passing the portlet data to method actions
 * and taking changed content back. The context's event object must be a PortletEventParameters.
 * getParameterMapForMethodAction copies its fields into a map under the public key constants.
 * After the action has run, postProcessMethodAction writes the possibly replaced "portletContent"
 * value back into that same object. No constraint parameters are declared, and there is a single
 * declaration level.
 */
package de.elvotec.idea.bb.event.eventclasses;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.event.Event;
import de.elvotec.idea.bb.event.api.EventContext;
import de.elvotec.idea.bb.event.api.EventParameter;
import de.elvotec.idea.bb.event.HierarchicalLookupStrategy;
import de.elvotec.idea.bb.event.LookupStrategy;
import de.elvotec.idea.bb.event.RdeEventConstants;
import de.elvotec.idea.bb.event.helper.PortletEventParameters;

import java.util.HashMap;
import java.util.Map;

@RevisionInfo(revision = "$Revision: 1.5 $", name = "$Name: 11.0.0.329_201201102318 $")
public class OnPortletDynaMentIncludeEvent extends Event {

    /**
     * Keys of the method action parameter map.
     */
    public static final String PORTLET_CONNECTOR_NAME = "portletConnectorName";

    public static final String PORTLET_NAME = "portletName";

    public static final String PORTLET_APPLICATION_NAME = "portletApplicationName";

    public static final String PORTLET_CONTENT = "portletContent";

    public static final String MIME_TYPE = "mimeType";

    public static final String SESSION = "session";

    public static final String PROJECT = "project";

    private LookupStrategy lookupStrategy = new HierarchicalLookupStrategy();

    /**
     * No constraints are declared, so the shared empty array is returned for any level.
     */
    public EventParameter[] getConstraintParameterTypes(int declarationLevel) {
        return RdeEventConstants.EMPTY_PARAM_ARRAY;
    }

    protected int getDeclarationLevels() {
        return 1;
    }

    public int getDefaultDeclarationLevel() {
        return 1;
    }

    protected LookupStrategy getLookupStrategy() {
        return this.lookupStrategy;
    }

    /**
     * Each of the seven keys is put even when its getter returns null, so actions can rely on all
     * of them being present.
     */
    public Map<String, ? extends Object> getParameterMapForMethodAction(EventContext eventCtx) {
        Map<String, Object> result = new HashMap<String, Object>();

        PortletEventParameters portletEventParameters = (PortletEventParameters) eventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.EventObj");

        result.put(PORTLET_CONNECTOR_NAME, portletEventParameters.getPortletConnectorName());
        result.put(PORTLET_NAME, portletEventParameters.getPortletName());
        result.put(PORTLET_APPLICATION_NAME, portletEventParameters.getPortletApplicationName());
        result.put(PORTLET_CONTENT, portletEventParameters.getPortletContent());
        result.put(SESSION, portletEventParameters.getSession());
        result.put(PROJECT, portletEventParameters.getProjectName());
        result.put(MIME_TYPE, portletEventParameters.getPortletMIMEType());

        return result;
    }

    public void postProcessMethodAction(EventContext eventCtx, Map paramMap) {
        // The value must be a String or absent. Only a non-null value replaces the portlet
        // content; a null value or a removed key leaves the original content on the event object.
        String portletContent = (String) paramMap.get(PORTLET_CONTENT);
        PortletEventParameters portletEventParameters = (PortletEventParameters) eventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.EventObj");
        if (portletContent != null) {
            portletEventParameters.setPortletContent(portletContent);
        }

    }


}

/*
 * Declares a redirect event that exposes redirect data from the event context to method actions
 * and lets them change the target. getParameterMapForMethodAction copies seven context entries
 * into a map under short keys. postProcessMethodAction copies the "url" entry back into the
 * context's redirect URL slot. No constraint parameters are declared.
 */
package de.elvotec.idea.bb.event.eventclasses;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.event.Event;
import de.elvotec.idea.bb.event.api.EventContext;
import de.elvotec.idea.bb.event.api.EventParameter;
import de.elvotec.idea.bb.event.HierarchicalLookupStrategy;
import de.elvotec.idea.bb.event.LookupStrategy;
import de.elvotec.idea.bb.event.RdeEventConstants;

import java.util.HashMap;
import java.util.Map;

@RevisionInfo(revision = "$Revision: 1.5 $", name = "$Name: 11.0.0.329_201201102318 $")
public class RedirectEvent extends Event {

    private LookupStrategy lookupStrategy = new HierarchicalLookupStrategy();

    public EventParameter[] getConstraintParameterTypes(int declarationLevel) {
        return RdeEventConstants.EMPTY_PARAM_ARRAY;
    }

    public LookupStrategy getLookupStrategy() {
        return this.lookupStrategy;
    }

    protected int getDeclarationLevels() {
        return 3;
    }

    public int getDefaultDeclarationLevel() {
        return 3;
    }

    /**
     * Keys whose context value is null are not put, so an action sees a missing key instead of a
     * null value; "response" is taken from the context's event object entry.
     */
    public Map getParameterMapForMethodAction(EventContext eventCtx) {
        Map paramMap = new HashMap();
        transferToMap(paramMap, eventCtx, "url", "de.elvotec.idea.bb.event.eventctx-param-key.RedirectUrl");
        transferToMap(paramMap, eventCtx, "user", "de.elvotec.idea.bb.event.eventctx-param-key.User");
        transferToMap(paramMap, eventCtx, "project", "de.elvotec.idea.bb.event.eventctx-param-key.ProjectId");
        transferToMap(paramMap, eventCtx, "request", "de.elvotec.idea.bb.event.eventctx-param-key.WebletRequest");
        transferToMap(paramMap, eventCtx, "session", "de.elvotec.idea.bb.event.eventctx-param-key.Session");
        transferToMap(paramMap, eventCtx, "response", "de.elvotec.idea.bb.event.eventctx-param-key.EventObj");
        transferToMap(paramMap, eventCtx, "eventName", "de.elvotec.idea.bb.event.eventctx-param-key.EventName");
        return paramMap;
    }

    /**
     * Shared by each copy step above; it reads the context once per key and skips null values.
     */
    private void transferToMap(Map paramMap, EventContext eventCtx, String key, String sourceKey) {
        Object value = eventCtx.getValue(sourceKey);
        if (value != null) {
            paramMap.put(key, value);
        }
    }

    /**
     * An action changes the redirect by replacing "url" in the map; if it removed the key or set
     * it to null, the context keeps its previous redirect URL.
     */
    public void postProcessMethodAction(EventContext eventCtx, Map paramMap) {
        Object value = paramMap.get("url");
        if (value != null) {
            eventCtx.putValue("de.elvotec.idea.bb.event.eventctx-param-key.RedirectUrl", value);
        }
    }

    /**
     * Test method to simulate an action
     */
    public void testJavaMethodAction(Map paramMap) {
        // Puts a fixed url into the map, which postProcessMethodAction then writes into the
        // context's redirect slot.
        paramMap.put("url", "http://www.redirect-target.example");
    }

}

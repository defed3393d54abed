/*
 * Ties an event to scheduled tasks, whose parameters come from the registry subtree named after
 * the calling task. Both getParameterMapForMethodAction and checkConstraintParameters read the
 * asynchronous process from the event context. Both build the registry name from the schedules
 * prefix plus the process's caller name. The map collects the task's child values, then its custom
 * parameter definitions, then the task and event names.
 * getRequestParametersForDynamentProcessingAction reuses that map and prefixes every key for use
 * as a request parameter.
 */
package de.elvotec.idea.bb.event.eventclasses;

import com.weldero.deliveryserver.configuration.api.RegistryUtils;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.attr.Attributes;
import de.elvotec.idea.apiutil.app.process.IAsynchronousProcess;
import de.elvotec.idea.bb.event.Event;
import de.elvotec.idea.bb.event.api.EventContext;
import de.elvotec.idea.bb.event.EventDeclarationHelper;
import de.elvotec.idea.bb.event.api.EventParameter;
import de.elvotec.idea.bb.event.HierarchicalLookupStrategy;
import de.elvotec.idea.bb.event.LookupStrategy;
import de.elvotec.idea.bb.event.RdeEventConstants;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.parameterhandler.SubTreeParameterHandler;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@RevisionInfo(revision = "$Revision: 1.21 $", name = "$Name: 11.0.0.329_201201102318 $")
public class ScheduledJobEvent extends Event
{
    private static final LookupStrategy LOOKUP_STRATEGY = new HierarchicalLookupStrategy();

    /**
     * Child entries skipped when the task values are copied; the definitions subtree is read
     * separately by getParamDefinitionValues instead.
     */
    private static final Set<String> NOT_CONSIDERED_PARAMS = new HashSet<String>();

    private static final String MAP_PARAM_CURRENT_TASK_NAME = "currentTaskName";

    static
    {
        NOT_CONSIDERED_PARAMS.add("Password");
        NOT_CONSIDERED_PARAMS.add("ParameterDefinitions");
    }

    public EventParameter[] getConstraintParameterTypes(int declarationLevel)
    {
        return RdeEventConstants.EMPTY_PARAM_ARRAY;
    }

    protected LookupStrategy getLookupStrategy()
    {
        return LOOKUP_STRATEGY;
    }

    protected int getDeclarationLevels()
    {
        return 1;
    }

    public int getDefaultDeclarationLevel()
    {
        return 1;
    }

    public Map<String, String> getParameterMapForMethodAction(EventContext eventCtx)
    {
        // The context must hold the asynchronous process; its caller name selects the registry
        // subtree.
        IAsynchronousProcess process = (IAsynchronousProcess) eventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.IAsynchronousProcess");

        String processAttrName = "reddot.schedules." + process.getProcessInfo().getCallerName();

        ParameterHandler handler = RegistryUtils.getParameterHandler(processAttrName);

        Map<String, String> result = EventDeclarationHelper.getChildValuesFromAttribute(handler, NOT_CONSIDERED_PARAMS, true);

        getParamDefinitionValues(result, SubTreeParameterHandler.newInstance(handler, "ParameterDefinitions"));

        // Put after the custom definitions, so a definition keyed "currentTaskName" or "eventName"
        // is overwritten by the actual task and event names.
        result.put(MAP_PARAM_CURRENT_TASK_NAME, process.getProcessInfo().getCallerName());

        String eventName = (String) eventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.EventName");
        eventName = EventDeclarationHelper.getEventNameFromInternalName(eventName);
        result.put("eventName", eventName);

        return result;
    }

    /**
     * transfers the custom parameters to the result Map
     */
    private void getParamDefinitionValues(Map<String, String> result, ParameterHandler handler)
    {
        // Each child of the definitions subtree is read through its ParamKey and ParamValue
        // entries, and children with a missing or empty key or value are skipped.
        for (String child : handler.getChildren("")) {
            String paramKey = handler.getParameter(child + "." + "ParamKey");
            String paramValue = handler.getParameter(child + "." + "ParamValue");
            // For example, ParamKey "MaxItems" with ParamValue "10" is stored as "maxItems" with
            // value "10", replacing any earlier entry under that key.
            if (paramKey != null && paramKey.length() != 0 && paramValue != null && paramValue.length() != 0) {
                result.put(EventDeclarationHelper.firstCharToLowerCase(paramKey), paramValue);
            }
        }
    }


    public Map<String, String> getRequestParametersForDynamentProcessingAction(EventContext eventCtx)
    {
        Map<String, String> result = new HashMap<String, String>();

        Map<String, String> paramMap = getParameterMapForMethodAction(eventCtx);

        for (Map.Entry<String, String> entry : paramMap.entrySet()) {
            // For example, "currentTaskName" becomes the request parameter
            // "rde-rd:eventParam-currentTaskName"; two keys that differ only in the case of their
            // first character collide, and one overwrites the other.
            String paramName = EventDeclarationHelper.firstCharToLowerCase(entry.getKey());
            String reqParamName = "rde-rd:eventParam-" + paramName;
            result.put(reqParamName, entry.getValue());
        }
        
        return result;
    }

    /**
     * Returns true if the registry contains an attribute for the calling scheduled task. The additional parameters
     * should be checked by the called scheduled job.
     */
    protected boolean checkConstraintParameters(Map constraintParams, EventContext eventCtx, Set excludedParams, int declarationLevel) {
        // The constraint map, the excluded parameters and the level are not consulted; the
        // declaration matches only when the registry has an attribute under the task's name.
        IAsynchronousProcess process = (IAsynchronousProcess) eventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.IAsynchronousProcess");

        Attributes registry = RegistryUtils.getAttributes();
        String processAttrName = "reddot.schedules." + process.getProcessInfo().getCallerName();
        Attribute processRootAttr = BAO.Attributes().getAttributeByNameNoEx(registry, processAttrName);

        return processRootAttr != null;
    }

}

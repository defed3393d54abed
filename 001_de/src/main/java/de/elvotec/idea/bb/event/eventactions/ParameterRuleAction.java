/*
 * Rewrites one named event parameter through a configured rule before the event goes on. A
 * parameter name and a rule name sit in actionParams at fixed indexes. process asks the firing
 * event for its parameter map and runs the rule on that parameter's value. When the rule yields a
 * value, process stores it back and hands the map to the event's post-processing. Failures are
 * logged and reported on the event context instead of being thrown, and the action is only offered
 * for the redirect event listed in enabledEvents.
 */
package de.elvotec.idea.bb.event.eventactions;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.event.api.EventAction;
import de.elvotec.idea.bb.event.api.Event;
import de.elvotec.idea.bb.event.model.EventActionResult;
import de.elvotec.idea.bb.event.api.EventContext;
import de.elvotec.idea.bb.event.api.EventFactory;
import de.elvotec.idea.bb.event.api.EventParameter;
import de.elvotec.idea.bb.operations.OperationCallPipe;
import de.elvotec.idea.bb.weblet.support.WebletRequestImpl;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.liveserver.inlinefunction.BasicInlineFunctionParserDatas;
import de.elvotec.liveserver.inlinefunction.InlineFunctionParser;
import de.elvotec.liveserver.inlinefunction.InlineFunctionUtils;
import de.elvotec.liveserver.logging.BasicLoggerConstants;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.logging.model.Level;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@RevisionInfo(revision = "$Revision: 1.12 $", name = "$Name: 11.0.0.329_201201102318 $")
public class ParameterRuleAction extends EventAction {

    private static final long serialVersionUID = -5259397190509896518L;

    private static Logger eventLogger = LoggerFactory.getLogger(BasicLoggerConstants.EVENT);

    private static final String PARAM_KEY_PREFIX = "ParameterRuleEventAction-";
    private static final String PARAM_KEY_PARAMETER_NAME = PARAM_KEY_PREFIX + "parameterName";
    private static final String PARAM_KEY_RULE_NAME = PARAM_KEY_PREFIX + "ruleName";

    /**
     * Filled by init. The ACTION_PARAM_* constants are the indexes into this array, so their
     * values must match the slots init fills.
     */
    private EventParameter[] actionParams;

    public static final int ACTION_PARAM_PARAMETER_NAME = 0;
    public static final int ACTION_PARAM_RULE_NAME = 1;

    private static final String ACTION_NAME_RESOURCE_KEY = "optParameterRuleAction";

    /**
     * Fully qualified event names this action may be attached to; enabledForEvent matches them by
     * exact string.
     */
    public static final Set enabledEvents;

    static {
        Set set = new HashSet();
        set.add("de.elvotec.idea.bb.event.OnRedirectEvent");
        enabledEvents = set;
    }

    public ParameterRuleAction() {
        init();
    }

    private void init() {
        // One slot per ACTION_PARAM_* index. The parameter name slot is created with an empty
        // string, and the rule name slot is built around a RuleSelectionData object.
        actionParams = new EventParameter[2];
        EventParameter eventParam = new EventParameter(PARAM_KEY_PARAMETER_NAME,"",null);
        actionParams[ACTION_PARAM_PARAMETER_NAME] = eventParam;
        eventParam = new EventParameter(PARAM_KEY_RULE_NAME, new RuleSelectionData());
        actionParams[ACTION_PARAM_RULE_NAME] = eventParam;
    }

    public EventParameter[] getEventActionParameter() {
        return actionParams;
    }

    /**
     * Does nothing unless both the rule name and the parameter name are non-empty, and a parameter
     * missing from the map is left alone. Example: with parameter name "target" and map
     * {target=/a}, a rule returning "/b" makes the map {target=/b} before postProcessMethodAction
     * runs. A rule returning null leaves the map unchanged and skips post-processing.
     */
    public EventActionResult process(EventContext eventCtx) {
        String ruleName = actionParams[ACTION_PARAM_RULE_NAME].getValue();
        if (ruleName != null && ruleName.length() > 0) {
            String paramName = actionParams[ACTION_PARAM_PARAMETER_NAME].getValue();
            if (paramName != null && paramName.length() > 0) {
                try {
                    // The event is looked up by the name stored in the context, so the map comes
                    // from the event that is currently firing.
                    String eventName = (String) eventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.EventName");
                    Event event = EventFactory.getInstance().getEventInstance(eventName);
                    Map paramMap = event.getParameterMapForMethodAction(eventCtx);
                    String value = (String)paramMap.get(paramName);
                    if (value != null) {
                        String projectName = (String) eventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.ProjectId");
                        WebletSession session = (WebletSession) eventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.Session");
                        WebletRequestImpl request = (WebletRequestImpl) eventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.WebletRequest");
                        // The parser is built from the session plus the request's parameter
                        // handler, or null when the context holds no request.
                        InlineFunctionParser parser = InlineFunctionUtils.createInlineFunctionParser(new BasicInlineFunctionParserDatas(session, request != null ? request.getRequestParameterHandler() : null));

                        value = OperationCallPipe.executeRuleByName(session, ruleName, value, projectName, parser, LoggerFactory.getLogger(LoggerConstants.EVENT), Level.DEBUG);
                        if (value != null) {
                            paramMap.put(paramName, value);
                            event.postProcessMethodAction(eventCtx, paramMap);
                        }
                    }
                } catch (Exception e) {
                    // Any exception, including a failed cast of a context value, is logged and
                    // becomes an error with code -500 under this action's name, so the caller
                    // still gets a result.
                    eventLogger.log("unexpected exception in process method",e);
                    eventCtx.addErrorMessage(getActionName(),"Unexpected exception in process method:"+e, -500);
                }

            }
        }

        // A new empty result is returned on every path, whether the rule ran, was skipped or
        // failed.
        EventActionResult result = new EventActionResult();

        return result;
    }

    public String getActionName() {
        return "ParameterRuleAction";
    }

    public String getActionNameResourceKey() {
        return ACTION_NAME_RESOURCE_KEY;
    }

    public boolean enabledForEvent(String eventName) {
        return (enabledEvents.contains(eventName));
    }

    public int getDeclarationLevel() {
        return 3;
    }
}

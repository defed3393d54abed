package de.elvotec.idea.bb.event.eventactions;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.event.api.EventAction;
import de.elvotec.idea.bb.event.api.Event;
import de.elvotec.idea.bb.event.model.EventActionResult;
import de.elvotec.idea.bb.event.api.EventContext;
import de.elvotec.idea.bb.event.api.EventFactory;
import de.elvotec.idea.bb.event.api.EventParameter;
import de.elvotec.idea.bb.event.JavaMethodActionHelper;
import de.elvotec.liveserver.logging.BasicLoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Execute a java method.
 */

@RevisionInfo(revision = "$Revision: 1.22.6.1 $", name = "$Name: 11.0.0.329_201201102318 $")
public class ExecuteJavaMethodAction extends EventAction {

  /**
   * Logger
   */
  private static Logger eventLogger = LoggerFactory.getLogger(BasicLoggerConstants.EVENT);

  /**
   * Serial Version Identifier
   */
  private static final long serialVersionUID = 7356320583006294373L;

  /**
   * The event for which the action with this name is allowd is stored in this set.
   */
  private static final Set<String> ENABLED_EVENTS;
  static{
    // Only events whose class names are listed here can use this action; enabledForEvent checks
    // against this set.
    Set<String> set = new HashSet<String>();
    set.add("de.elvotec.idea.bb.event.OnContentLoadEvent");
    set.add("de.elvotec.idea.bb.event.OnUserAuthenticateEvent");
    set.add("de.elvotec.idea.bb.event.OnUserIsAuthenticatedEvent");
    set.add("de.elvotec.idea.bb.event.OnSessionCloseEvent");
    set.add("de.elvotec.idea.bb.event.OnSessionIsClosedEvent");
    set.add("de.elvotec.idea.bb.event.OnContentUpdateEvent");
    set.add("de.elvotec.idea.bb.event.OnContentCreateEvent");
    set.add("de.elvotec.idea.bb.event.OnContentDeleteEvent");
    set.add("de.elvotec.idea.bb.event.AfterContentAttributeUpdateEvent");
    set.add("de.elvotec.idea.bb.event.AfterContentAttributeCreateEvent");
    set.add("de.elvotec.idea.bb.event.AfterContentAttributeDeleteEvent");
    set.add("de.elvotec.idea.bb.event.BeforeScheduledJobEvent");
    set.add("de.elvotec.idea.bb.event.AfterScheduledJobEvent");
    set.add("de.elvotec.idea.bb.event.BeforeContentImportTaskEvent");
    set.add("de.elvotec.idea.bb.event.AfterContentImportTaskEvent");
    set.add("de.elvotec.idea.bb.event.OnRedirectEvent");
    set.add("de.elvotec.idea.bb.event.AfterImportContentReadEvent");
    set.add("de.elvotec.idea.bb.event.BeforeImportContentSaveEvent");
    set.add("de.elvotec.idea.bb.event.OnContentIncludeEvent");
    set.add("de.elvotec.idea.bb.event.OnContentIndexEvent");
    set.add("de.elvotec.idea.bb.event.BeforeWebServiceExecutionEvent");
    set.add("de.elvotec.idea.bb.event.AfterWebServiceExecutionEvent");
    set.add("de.elvotec.idea.bb.event.OnPortletDynaMentIncludeEvent");
    set.add("de.elvotec.idea.bb.event.eventclasses.OnContentReleaseEvent");
    // The set is wrapped as unmodifiable so the allowed list cannot change at runtime.
    ENABLED_EVENTS = Collections.unmodifiableSet(set);
  }

  /**
   * resource key of the action name
   */
  private static final String ACTION_NAME_RESOURCE_KEY = "optExecuteJavaMethodAction";

  /**
   * Prefix to be used in the key of all declaration parameter of this action.
   */
  private static final String PARAM_KEY_PREFIX = "executeJavaMethodAction-";
  /**
   * Key of action parameter returned by {@code getEventActionParameter()}.
   */
  private static final String ACTION_PARAM_KEY_METHOD_AND_CLASS_NAME =
      PARAM_KEY_PREFIX + "methodAndClassName";

  /**
   * Parameters of this action declaration.
   */
  private EventParameter[] actionParams;

  /**
   * Index of the method and class name parameter in the action parameters.
   */
  public static final int ACTION_PARAM_METHOD_AND_CLASS_NAME_INDEX = 0;


  public ExecuteJavaMethodAction() {
    init();
  }

  /**
   * Creates the single declaration parameter holding the method and class name, with "---" as
   * placeholder values.
   */
  private void init() {
    actionParams = new EventParameter[1];
    EventParameter param = new EventParameter(
        ACTION_PARAM_KEY_METHOD_AND_CLASS_NAME, "---", "---");
    param.setSelectFromListButton("imethodreg", "select method from list");
    actionParams[ACTION_PARAM_METHOD_AND_CLASS_NAME_INDEX] = param;
  }

  /**
   * Returns a name of the implemented action.<br/>
   * This string will be displayed in the list of available actions.<br/>
   *
   * @return the name of this declaration
   */
  public String getActionName() {
    return "ExecuteJavaMethodAction";
  }

  /**
   * Returns the action parameter.<br/>
   *
   * @return event action parameter
   */
  public EventParameter[] getEventActionParameter() {
    return actionParams;
  }

  /**
   * performs the action.</br>
   *
   * @see EventAction#process(de.elvotec.idea.bb.event.EventContext)
   */
  public EventActionResult process(EventContext eventCtx) {

    String eventName = (String) eventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.EventName");
    // A fresh event instance is looked up by name to build the method parameters and to run
    // post-processing.
    Event event = EventFactory.getInstance().getEventInstance(eventName);

    Map paramMap = event.getParameterMapForMethodAction(eventCtx);
    JavaMethodActionHelper methodHelper = JavaMethodActionHelper.getInstanceFromOns();
    try {
      eventLogger.info("execute event method {}", new Object[] {actionParams[0].getValue()});
      // The value of the first parameter names the method to run. The event's post-processing runs
      // only if the call returns normally.
      methodHelper.executeMethod(actionParams[0].getValue(), paramMap);

      // post processing in event
      event.postProcessMethodAction(eventCtx, paramMap);

    } catch (InvocationTargetException e) {
      // For reflective calls, the exception thrown by the target method is logged and reported
      // instead of the wrapper.
      eventLogger.error("unexpected exception in process method", e.getTargetException());
      // Failures are recorded in the event context with code -500 rather than thrown; process
      // still returns null.
      eventCtx.addErrorMessage(getActionName(),
        "Unexpected exception in process method:" + e.getTargetException(),
                               -500);
    } catch (Exception e) {
      eventLogger.error("unexpected exception in process method", e);
      eventCtx.addErrorMessage(getActionName(),
                               "Unexpected exception in process method:" + e,
                               -500);
    }

    return null;
  }


  /**
   * is this action enabled for the event with the name {@code eventName}.<br/>
   *
   * @param eventName name of the event on which the action applies.
   * @return {@code true}, if this action can be used for a event with given name,
   *         {@code false}, otherwise.
   */
  public boolean enabledForEvent(String eventName) {
    return ENABLED_EVENTS.contains(eventName);
  }

  /**
   * Returns a key, which can be used to get the resource string that defines a name of
   * the implemented action.<br/>
   * This string will be displayed in the list of available actions.<br/>
   *
   * @return the name of this declaration
   */
  public String getActionNameResourceKey() {
    return ACTION_NAME_RESOURCE_KEY;
  }

  /**
   * Returns the level, on which this event action can be applied.<br/>
   *
   * @return the constraint declaration level.
   */
  public int getDeclarationLevel() {
    // The declaration level is a fixed value, independent of the event.
    return 111;
  }
}

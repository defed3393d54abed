package de.elvotec.idea.bb.event;

import com.weldero.deliveryserver.dshelper.api.DSHelperProvider;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.ReflectionHelper;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.event.api.EventAction;
import de.elvotec.idea.bb.event.api.EventContext;
import de.elvotec.idea.bb.event.api.EventDeclaration;
import de.elvotec.idea.bb.event.api.EventObject;
import de.elvotec.idea.bb.event.api.EventParameter;
import de.elvotec.idea.bb.event.model.EventActionErrorMessage;
import de.elvotec.idea.timing.ResponseTimeTransaction;
import de.elvotec.idea.timing.ResponseTimer;
import de.elvotec.liveserver.logging.BasicLoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.MaintenanceSessionPoolHelper;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Event act as template for event action list lookup.
 * </p>
 * The following additional key/value pairs can or must be set in the {@link EventContext} associated with the derived
 * {@link Event}
 * <ul>
 * <li>
 * <b>EventObj</b> mandatory, the object the event is fired on
 * </li>
 * <li>
 * <b>DialogId</b> and <b>DialogEntryId</b> optional, used for the lookup of dialog specific declarations
 * </li>
 * </ul>
 *
 * @see EventDeclarationStore
 * @see EventParameter
 */
@RevisionInfo(
        revision = "$Revision: 1.44 $",
        name = "$Name: 11.0.0.329_201201102318 $"
)
public abstract class Event implements de.elvotec.idea.bb.event.api.Event {


    // -------------------------------------------------------------------------
    // Private members
    // -------------------------------------------------------------------------

    private static Logger eventLogger = LoggerFactory.getLogger( BasicLoggerConstants.EVENT );
    /**
     * Shared by all events; while null, getEventActionList returns an empty list and no actions
     * run.
     */
    private static EventDeclarationStore declarationStore;

    // -------------------------------------------------------------------------
    // Public API
    // -------------------------------------------------------------------------

    /**
     * Sets the declarationstore to be used. If none is set, no EventAction lookup is performed.
     */
    public static void setDeclarationStore(EventDeclarationStore declarationStore) {
        Event.declarationStore = declarationStore;
    }

    /**
     * Fires a given {@link Event} with the given {@link EventContext} on behalf of the
     * given {@link Session}.
     * <p>
     * This is the main entry point for the event system.
     *
     * @param session  The current session to be used when executing upcoming {@link EventAction}s
     * @param eventCtx The eventcontext. This context must contain a valid event object entry.
     * @return Passthrough of the given {@link EventContext}
     */

    public static EventContext fireEvent(Session session, String eventName, EventContext eventCtx) {
        // The event object must be present; it is dereferenced unchecked when the end of firing is
        // logged.
        EventObject evobj = (EventObject) eventCtx.getValue( "de.elvotec.idea.bb.event.eventctx-param-key.EventObj" );

        // The event name and session are stored in the context so lookup strategies and constraint
        // checks can read them.
        eventCtx.putValue( "de.elvotec.idea.bb.event.eventctx-param-key.EventName", eventName );

        if( session != null ) {
            eventCtx.putValue( "de.elvotec.idea.bb.event.eventctx-param-key.Session", session );
        }

        // A context that already carries an expanded action list skips the lookup, and those
        // actions are run as given.
        List<EventAction> expandedActionList = (List<EventAction>) ReflectionHelper.cast( eventCtx.getValue( "de.elvotec.idea.bb.event.eventctx-param-key.ExpandedEventActionList" ) );

        if( expandedActionList == null ) {
            expandedActionList = getEventActionList( session, eventName, eventCtx, null );
        }

        executeEventActions( eventCtx, expandedActionList );

        // This fails when the context holds no event object, even after all actions have run.
        eventLogger.debug( "  end: fireEvent name={} object={}", new Object[]{eventName, evobj.getEventObjectName()} );
        return eventCtx;
    }

    /**
     * Utility method to fire an event using the {@link EventContext} of the given {@link EventObject}.
     * The {@link EventObject} is put into that context.
     *
     * @param eventName The name of the Event to be fired.
     * @param eventObj  The EventObject associated with this event ( must not be null!)
     * @return The according eventcontext. It contains all the necessary data for action execution.
     */
    public static EventContext fireEvent(Session session, String eventName, EventObject eventObj) {
        // The event object must not be null; its own context is used and returned.
        EventContext ctx = eventObj.getEventContext();
        ctx.putValue( "de.elvotec.idea.bb.event.eventctx-param-key.EventObj", eventObj );

        return fireEvent( session, eventName, ctx );
    }


    /**
     * Utility method to fire an {@link Event} on the given {@link EventObject} without knowing the originating session
     *
     * @see Event#fireEvent(de.elvotec.idea.bb.base.Session, String, de.elvotec.idea.bb.event.EventContext)
     */
    public static EventContext fireEvent(String eventName, EventObject eventObj) {
        // Without an event object or context nothing is fired and null is returned.
        if (eventObj != null && eventObj.getEventContext() != null) {
            // A new session is made for the firing and its context entry is removed afterwards, so
            // callers never get it back in the returned context.
            Session session = DSHelperProvider.get(MaintenanceSessionPoolHelper.class).newIoletSession(WebletSessionPoolType.IDEA);

            EventContext eventCtx = fireEvent(session, eventName, eventObj);

            eventCtx.removeValue( "de.elvotec.idea.bb.event.eventctx-param-key.Session" );
            return eventCtx;
        }

        return null;
    }

    /**
     * Looks up the declared actions for the event and lets the event expand them. Returns an empty
     * list when no store is set. Without a caller session, a temporary one is used and removed
     * from the context before returning.
     */
    public static List<EventAction> getEventActionList(Session session, String eventName, EventContext eventCtx, Set excludedParams) {
        boolean tempSession = false;
        List<EventAction> expandedActionList = Collections.emptyList();
        EventObject evobj = (EventObject) eventCtx.getValue( "de.elvotec.idea.bb.event.eventctx-param-key.EventObj" );

        eventLogger.debug( "begin: fireEvent name={} object={}", new Object[]{eventName, (evobj != null ? evobj.getEventObjectName() : null)} );

        eventCtx.putValue( "de.elvotec.idea.bb.event.eventctx-param-key.EventName", eventName );

        if( session == null ) {
            session = DSHelperProvider.get(MaintenanceSessionPoolHelper.class).newIoletSession(WebletSessionPoolType.IDEA);
            tempSession = true;
        }

        eventCtx.putValue( "de.elvotec.idea.bb.event.eventctx-param-key.Session", session );

        // The event name also picks the Event subclass, which supplies the constraint checks and
        // the expansion.
        Event event = EventFactory.getInstance().getEventInstance( eventName );

        if( declarationStore != null ) {
            List<EventAction> actionList = declarationStore.lookup( event, eventCtx, excludedParams );
            // The default expansion copies the list and fails on null, so a store lookup that
            // finds nothing needs handling here or in the subclass.
            expandedActionList = event.expandEventContextAndActionList( eventCtx, actionList );
        }

        // A caller-supplied session stays in the context; only the temporary one is removed.
        if( tempSession ) {
            // Per Definition ist die Session nur noch in diesem Fall notwortiger weise zu entfernen!
            eventCtx.removeValue( "de.elvotec.idea.bb.event.eventctx-param-key.Session" );
        }

        return expandedActionList;
    }

    private static void executeEventActions(EventContext eventCtx, List<EventAction> expandedActionList) {
        // Runs the actions in order inside one response time transaction. Error code -500 stops
        // the remaining actions, and any exception is logged and ends processing, but the
        // transaction is always closed.
        if (expandedActionList != null && !expandedActionList.isEmpty()) {
            ResponseTimeTransaction rtt = ResponseTimer.beginTransaction(new Object[]{"Event.executeEventActions"});

            try {
                for (EventAction action : expandedActionList) {
                    action.process(eventCtx);
                    if (eventCtx.getHighestErrorCode() == -500) {
                        // Break eventlist loop
                        if (eventLogger.isDebugEnabled()) {
                            EventActionErrorMessage msg = eventCtx.getHighestEventActionErrorMessage();
                            eventLogger.debug("canceled: process event actions, fatal error action={} msg={}", new Object[]{msg.getActionName(), msg.getMsg()});
                        }
                        break;
                    }
                }
            } catch (Exception e) {
                eventLogger.log("Unexpected exception in fireEvent()", e, new Object[0]);
            } finally {
                ResponseTimer.endTransaction(rtt);
            }
        }
    }

    // ------------------------------------------------------------------------
    //	abstract methods to define the event specific declaration
    // ------------------------------------------------------------------------

    /**
     * Get the possible constraint parameters for the given Event
     * @param declarationLevel level as declared in getDeclarationLevels
     */
    public abstract EventParameter[] getConstraintParameterTypes(int declarationLevel);

    // ------------------------------------------------------------------------
    //	protected methods
    // ------------------------------------------------------------------------

    protected boolean checkParameterAsString(String paramName, String value, EventContext eventCtx) {
        // The default checks reject every parameter, so an event that does not override them only
        // matches declarations without constraint parameters.
        return false;
    }

    protected boolean checkParameterAsInt(String paramName, int value, EventContext eventCtx) {
        return false;
    }

    protected boolean checkParameterAsBoolean(String paramName, boolean value, EventContext eventCtx) {
        return false;
    }

    /**
     * All constraint parameters that are not excluded must pass; the first failure stops the loop.
     * Types 1 and 4 are checked as strings, 2 as int, 3 as boolean, and any other type fails. An
     * empty map or a map with every parameter excluded passes.
     */
    protected boolean checkConstraintParameters(Map constraintParams, EventContext eventCtx, Set excludedParams, int declarationLevel) {
        boolean result = true;
        Set entrySet = constraintParams.entrySet();
        Iterator iter = entrySet.iterator();
        EventParameter param = null;

        while( iter.hasNext() ) {
            Map.Entry element = (Map.Entry) iter.next();

            param = (EventParameter) element.getValue();

            // A null exclusion set means no parameter is excluded.
            if( excludedParams == null || excludedParams.contains( param.getName() ) == false ) {

                switch( param.getType() ) {
                    case 1:
                    case 4:
                        result = checkParameterAsString( param.getName(), param.getValue(), eventCtx );
                        break;

                    case 2:
                        result = checkParameterAsInt( param.getName(), param.getValueAsInt(), eventCtx );
                        break;

                    case 3:
                        result = checkParameterAsBoolean( param.getName(), param.getValueAsBoolean(), eventCtx );
                        break;

                    default:
                        result = false;

                        if( eventLogger.isDebugEnabled() ) {
                            String eventName = (String) eventCtx.getValue( "de.elvotec.idea.bb.event.eventctx-param-key.EventName" );
                            EventObject evobj = (EventObject) eventCtx.getValue( "de.elvotec.idea.bb.event.eventctx-param-key.EventObj" );
                            eventLogger.debug( "{}: checkConstraintParams, unknown event parameter type name={} object={}{}",
                                    new Object[]{(result ? Boolean.TRUE : Boolean.FALSE), eventName, evobj.getEventObjectName(),
                                            "parameter=" + param.getName() + " type=" + param.getType()} );
                        }
                }

                if( !result ) {
                    break;
                }
            }
        }

        // At debug level only passing results are logged; failures are logged only with trace. The
        // event object is read without a null check. The reported parameter is the last one looked
        // at, which is the failing one when the result is false.
        if( eventLogger.isTraceEnabled() || (eventLogger.isDebugEnabled() && result) ) {
            String eventName = (String) eventCtx.getValue( "de.elvotec.idea.bb.event.eventctx-param-key.EventName" );
            EventObject evobj = (EventObject) eventCtx.getValue( "de.elvotec.idea.bb.event.eventctx-param-key.EventObj" );
            eventLogger.debug( "{}: checkConstraintParams name={} object={}{}",
                    new Object[]{(result ? Boolean.TRUE : Boolean.FALSE), eventName, evobj.getEventObjectName(),
                            ((param != null) ? (" offending parameter=" + param.getName() + " expectedValue=" + param.getValue()) : "")} );
        }

        return result;
    }

    protected abstract LookupStrategy getLookupStrategy();

    /**
     * Declares what declaration levels can be used for the corresponding event
     * @see EventDeclarationStore
     */
    protected abstract int getDeclarationLevels();

    /**
     * Expand the event context and / or the action list based on the event type. In any case the event context must hold the event object.
     */
    public List<EventAction> expandEventContextAndActionList(EventContext ctx, List<EventAction> actionList) {
        // The default keeps the actions unchanged in a new mutable copy; a null action list
        // throws.
        LinkedList<EventAction> list = new LinkedList<EventAction>(actionList);

        return list;
    }

    // ------------------------------------------------------------------------
    //	event specific initialization methods
    // ------------------------------------------------------------------------

    /**
     * Allows any boilerplate parameter to be used in the parameterMap passed during event action execution
     */
    public Map<String, ? extends Object> getParameterMapForMethodAction(EventContext eventCtx) {
        return Collections.emptyMap();
    }

    /**
     * Allows any post processing once event action is executed
     */

    public void postProcessMethodAction(EventContext eventCtx, Map paramMap) {
    }

    /**
	 * Allows the derived class to decide if the declaration list should be changed in case of conflicts due to dialogs
	 *
	 * @param declLeft The declaration to be inserted (only non null properties are set)
	 * @param declRight The declaration which might get changed
	 * @return true if declRight should be changed / replaced with declLeft
	 */
	public boolean compareDeclarationsForDialog(EventDeclaration declLeft, EventDeclaration declRight) {
		// By default the declarations for a dialog conflict only when their constraint parameters
		// compare as equal according to EventDeclaration.
		boolean result = declLeft.compareConstraintParameters( declRight );

		return result;
	}

    /**
     *
     * @return a map of name value pairs that will be used to dynamically replace request parameters.
     * Usually context parameters are then made available as request parameters. This is useful for
     * actions whose implementation and/ or jsp does not change depending on its triggering event
     */
    public Map<String, String> getRequestParametersForDynamentProcessingAction(EventContext eventCtx) {
        return Collections.emptyMap();
    }

	/**
	 * @return the default declaration level
	 */
	public abstract int getDefaultDeclarationLevel();

	/**
	 * @return whether the event is allowed to be fired within a dialog.
	 */
	public boolean allowedInDialog(String dialogId) {
		return true;
	}

    /**
     * Initialize event after instantiation.
     */
    public void init() {

    }
}

/*
 * Runs named events: it finds the event actions declared for an event name in one shared static
 * declaration store, lets the event expand both the context and the action list, and then
 * processes the actions in list order against a single EventContext. The context carries the event
 * object, the event name and the session under fixed keys, which fireEvent and getEventActionList
 * put in and take out. config or setDeclarationStore must set the store before any event fires;
 * until then getEventActionList finds no actions and returns an empty list. The overloads that get
 * no session borrow a new one from the maintenance session pool and remove its key from the
 * context before they return.
 */
package de.elvotec.idea.bb.event;

import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationService;
import com.weldero.deliveryserver.dshelper.api.DSHelperProvider;
import com.weldero.deliveryserver.portalmanager.PortalManagerInterface;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.ReflectionHelper;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.event.api.Event;
import de.elvotec.idea.bb.event.api.EventAction;
import de.elvotec.idea.bb.event.api.EventContext;
import de.elvotec.idea.bb.event.api.EventDeclarationStore;
import de.elvotec.idea.bb.event.api.EventFactory;
import de.elvotec.idea.bb.event.api.EventObject;
import de.elvotec.idea.bb.event.eventclasses.OnAttributeDynaMentReadEvent;
import de.elvotec.idea.bb.event.eventclasses.OnAttributeDynaMentWriteEvent;
import de.elvotec.idea.bb.event.impl.EventDeclarationStoreImpl;
import de.elvotec.idea.bb.event.model.EventActionErrorMessage;
import de.elvotec.idea.timing.ResponseTimeTransaction;
import de.elvotec.idea.timing.ResponseTimer;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.MaintenanceSessionPoolHelper;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.SingletonEnum;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

@RevisionInfo(
    revision = "$Revision: 61735 $",
    name = "$Name: 16.0.0.687_201612052302 $"
)
public class FireEventUtils {
    private static final Logger eventLogger = LoggerFactory.getLogger(LoggerConstants.EVENT);
    /**
     * Shared by all callers and null until config or setDeclarationStore sets it; while it is
     * null, no actions are found for any event.
     */
    private static EventDeclarationStore declarationStore;

    private FireEventUtils() {
    }

    /**
     * Sets up the declaration store of the server at start (see StaticInitializeService): the
     * store follows changes of the event declarations through the cluster communication. A store
     * set before is kept. The attribute dynament events get the declaration store service.
     */
    public static void config(ServiceConfigContext context) {
        OnAttributeDynaMentReadEvent.config(context);
        OnAttributeDynaMentWriteEvent.config(context);
        if (declarationStore == null) {
            EventDeclarationStoreImpl store = new EventDeclarationStoreImpl();
            ClusterCommunicationService clusterCommunicationService = (ClusterCommunicationService) context.getService(SingletonEnum.DSCLUSTERCOMMUNICATION);
            // Without the cluster communication service the store is still set, but it gets no
            // change messages.
            if (clusterCommunicationService != null) {
                clusterCommunicationService.registerMessageListener(store);
            }
            setDeclarationStore(store);
        }
    }

    /**
     * Replaces the store without any check, even with null; a later config then builds a new
     * store, because config only tests for null.
     */
    public static void setDeclarationStore(EventDeclarationStore declarationStore) {
        FireEventUtils.declarationStore = declarationStore;
    }

    /**
     * Needs a non-null eventCtx. If the context already holds an expanded action list under its
     * key, that list runs as it is and no lookup takes place; otherwise the list comes from
     * getEventActionList with no excluded parameters. The event name, and the session if it is not
     * null, are written into the context first so that actions can read them. Returns the same
     * context object it was given.
     */
    public static EventContext fireEvent(Session session, String eventName, EventContext eventCtx) {
        EventObject evobj = (EventObject)eventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.EventObj");
        eventCtx.putValue("de.elvotec.idea.bb.event.eventctx-param-key.EventName", eventName);
        if (session != null) {
            eventCtx.putValue("de.elvotec.idea.bb.event.eventctx-param-key.Session", session);
        }

        List<EventAction> expandedActionList = (List)ReflectionHelper.cast(eventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.ExpandedEventActionList"));
        if (expandedActionList == null) {
            expandedActionList = getEventActionList(session, eventName, eventCtx, null);
        }

        // Logs the planned actions before any of them runs.
        PortalManagerInterface.logFireEvent(eventName, eventCtx, expandedActionList);
        executeEventActions(eventCtx, expandedActionList);
        eventLogger.debug("  end: fireEvent name={} object={}", new Object[]{eventName, evobj != null ? evobj.getEventObjectName() : null});
        return eventCtx;
    }

    /**
     * Stores the event object in its own context so that actions and logging can reach it;
     * eventObj and its context must not be null on this path.
     */
    public static EventContext fireEvent(Session session, String eventName, EventObject eventObj) {
        EventContext ctx = eventObj.getEventContext();
        ctx.putValue("de.elvotec.idea.bb.event.eventctx-param-key.EventObj", eventObj);
        return fireEvent(session, eventName, ctx);
    }

    /**
     * Returns null when the event object or its context is missing. Otherwise a fresh session from
     * the maintenance pool is used, and its entry is removed from the returned context afterwards.
     */
    public static EventContext fireEvent(String eventName, EventObject eventObj) {
        if (eventObj != null && eventObj.getEventContext() != null) {
            MaintenanceSessionPoolHelper sessionPoolHelper = DSHelperProvider.get(MaintenanceSessionPoolHelper.class);
            Session session = sessionPoolHelper.newIoletSession(WebletSessionPoolType.IDEA);
            EventContext eventCtx = fireEvent(session, eventName, eventObj);
            eventCtx.removeValue("de.elvotec.idea.bb.event.eventctx-param-key.Session");
            return eventCtx;
        } else {
            return null;
        }
    }

    /**
     * Writes the event name and a session into eventCtx, gets the event instance from the
     * EventFactory, looks up the matching actions in the declaration store while skipping the
     * parameters in excludedParams, and lets the event expand the context and the list. With no
     * store it returns an empty immutable list. A session created here serves only the lookup and
     * its key is removed again; a session passed in stays in the context.
     */
    public static List<EventAction> getEventActionList(Session session, String eventName, EventContext eventCtx, Set<String> excludedParams) {
        boolean tempSession = false;
        List<EventAction> expandedActionList = Collections.emptyList();
        EventObject evobj = (EventObject)eventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.EventObj");
        eventLogger.debug("begin: fireEvent name={} object={}", new Object[]{eventName, evobj != null ? evobj.getEventObjectName() : null});
        eventCtx.putValue("de.elvotec.idea.bb.event.eventctx-param-key.EventName", eventName);
        if (session == null) {
            MaintenanceSessionPoolHelper sessionPoolHelper = DSHelperProvider.get(MaintenanceSessionPoolHelper.class);
            session = sessionPoolHelper.newIoletSession(WebletSessionPoolType.IDEA);
            tempSession = true;
        }

        eventCtx.putValue("de.elvotec.idea.bb.event.eventctx-param-key.Session", session);
        Event event = EventFactory.getInstance().getEventInstance(eventName);
        if (declarationStore != null) {
            List<EventAction> actionList = declarationStore.lookup(event, eventCtx, excludedParams);
            expandedActionList = event.expandEventContextAndActionList(eventCtx, actionList);
        }

        if (tempSession) {
            eventCtx.removeValue("de.elvotec.idea.bb.event.eventctx-param-key.Session");
        }

        return expandedActionList;
    }

    /**
     * Processes the actions one by one inside one response time transaction, which the finally
     * block always ends. A null or empty list does nothing and opens no transaction.
     */
    private static void executeEventActions(EventContext eventCtx, List<EventAction> expandedActionList) {
        if (expandedActionList != null && !expandedActionList.isEmpty()) {
            ResponseTimeTransaction rtt = ResponseTimer.beginTransaction(new Object[]{"Event.executeEventActions"});

            try {
                Iterator<EventAction> iterator = expandedActionList.iterator();

                while(iterator.hasNext()) {
                    EventAction action = iterator.next();
                    action.process(eventCtx);
                    // -500 marks a fatal action error; remaining actions are skipped
                    if (eventCtx.getHighestErrorCode() == -500) {
                        // The error message is read only when debug logging is on.
                        if (eventLogger.isDebugEnabled()) {
                            EventActionErrorMessage msg = eventCtx.getHighestEventActionErrorMessage();
                            eventLogger.debug("canceled: process event actions, fatal error action={} msg={}", new Object[]{msg.getActionName(), msg.getMsg()});
                        }
                        break;
                    }
                }
            } catch (Exception e) {
                // An exception from any action stops the rest of the actions; it is logged at info
                // level and not rethrown, so fireEvent still returns the context.
                eventLogger.info("Unexpected exception in fireEvent()", e, new Object[0]);
            } finally {
                ResponseTimer.endTransaction(rtt);
            }

        }
    }
}

package de.elvotec.idea.bb.event;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.ReflectionHelper;
import de.elvotec.liveserver.logging.BasicLoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Factory for event objects. Returns a instance for an given event name.<BR>
 * Internally only one object instance will be created for each event. This object instance will be reused for all events
 * with an given event name.
 */
@RevisionInfo(revision = "$Revision: 1.17 $", name = "$Name: 11.0.0.329_201201102318 $")
public class EventFactory {

    private static Logger eventLogger = LoggerFactory.getLogger(BasicLoggerConstants.EVENT);

    private static EventFactory instance = new EventFactory();

    private Map<String, Event> map;
    private Map<String, String> rsrcKeys;

    private EventFactory() {
        map = new HashMap<String, Event>();
        rsrcKeys = new HashMap<String, String>();
        createEventObjects();
    }

    /**
     * returns the singleton instance of this factory class.
     * 
     * @return singleton instance of this factory class.
     */
    public static EventFactory getInstance() {
        return instance;
    }

    /**
     * returns a instance for an given event name.
     * 
     * @param name name of the event
     * @return event instance, or <code>null</code> if the event with the given name is unknown.
     */
    @SuppressWarnings("unchecked")
    public Event getEventInstance(String name) {
        Event result = map.get(name);

        // && binds tighter than ||: this logs every lookup at trace level, and at debug level only
        // the lookups of unknown names.
        if (eventLogger.isTraceEnabled() || eventLogger.isDebugEnabled() && result == null) {
            String eventInstance = result != null ? result.getClass().getName() : null;
            eventLogger.debug("EventFactory.getEventInstance()" + "event name: {}, event instance: {}", new Object[] {name, eventInstance});
        }

        return result;
    }

    /**
     * Creates an instance for each mapping entry of the event name and the event package.
     */
    @SuppressWarnings("unchecked")
    private void createEventObjects() {

        // create temporary map which maps from event class names to event objects.
        // This map is used for creation of event objects for multiple event names which share the same
        // event object.
        Map<String, Event> objectMap = new HashMap<String, Event>(); // map className -> object

        final int len = EventNameMappings.EVENT_NAME_MAPPINGS.length;
        for (int i = 0; i < len; i++) {
            String[] mappingEntry = EventNameMappings.EVENT_NAME_MAPPINGS[i];
            String eventName = mappingEntry[0];
            String className = mappingEntry[1];
            String rsrcKey = mappingEntry[2];
            // The resource key is recorded even when instantiating the class fails, so
            // getResourceKey can return a key for a name that getEventInstance does not know.
            rsrcKeys.put(eventName, rsrcKey);

            // Several event names may map to one class; they share the single instance created for
            // that class, so Event objects must not hold state tied to one name.
            Event eventObject = objectMap.get(className);
            if (eventObject != null) {
                // event object with given className already created.
                map.put(eventName, eventObject);
            }
            else {
                // Instantiate new event object.
                try {
                    Class<Event> eventClass = (Class) ReflectionHelper.forName("EventFactory.createEventObjects", className);
                    eventObject = eventClass.newInstance();
                    eventObject.init();

                    map.put(eventName, eventObject);
                    objectMap.put(className, eventObject);
                } catch (Exception e) {
                    eventLogger.error("failed: Initialization of event '{}'", e, new Object[] {eventName});
                }
            }
        }
    }

    /**
     * returns all event names.
     * 
     * @return list with all event names.
     */
    public List<String> getAllEventNames() {
        Set<String> keySet = map.keySet();
        // A copy, so callers may change the list; the order follows the hash map and is not
        // stable.
        return new ArrayList<String>(keySet);
    }

    /**
     * Liefert nur Eventliste welche entweder auf Projekt und/oder Dialogebene verwendet werden kann.
     * 
     * @param eventDeclarationLevel Level of DeclarationList
     * @param dialogId required if used in dialog else <code>null</code>
     * @return Liste aller Eventnamen welche auf Projektebene verwendbar ist.
     */
    public List<String> getAllEventNames(int eventDeclarationLevel, String dialogId) {
        List<String> result = new ArrayList<String>();
        for (Iterator<Map.Entry<String, Event>> iter = map.entrySet().iterator(); iter.hasNext();) {
            Map.Entry<String, Event> mapEntry = iter.next();
            String eventName = mapEntry.getKey();
            Event event = mapEntry.getValue();
            // Declaration levels are bit flags; an event is listed when it shares at least one bit
            // with the requested level.
            if ((eventDeclarationLevel & event.getDeclarationLevels()) != 0) {
                // event declaration level is allowed

                if (dialogId == null || event.allowedInDialog(dialogId)) {
                    // event is not in a dialog
                    // or event is allowed in current dialog
                    result.add(eventName);
                }
            }
        }
        return result;
    }

    /**
     * @param eventName
     * @return resource key else "" if none assigned.
     */
    public String getResourceKey(String eventName) {
        String result = rsrcKeys.get(eventName);
        // An empty string is returned for unknown names and never null.
        return result != null ? result : "";
    }
}

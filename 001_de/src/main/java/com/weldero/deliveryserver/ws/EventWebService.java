package com.weldero.deliveryserver.ws;

import de.elvotec.util.discovery.DefaultService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

/**
 * Collects the events that clients of the server poll (EVENTWEBSERVICE): invalidated cache
 * entries and sessions, and cleared caches. The newest events are kept, up to a limit.
 */
public class EventWebService extends DefaultService {

    /**
     * The kinds of event.
     */
    public enum EventType {
        CLEARALLCACHES,
        CACHEINVALIDATION,
        SESSIONINVALIDATION
    }

    /**
     * One event, numbered in the order it was added.
     */
    public static class Event implements Serializable {

        private static final long serialVersionUID = 1L;

        private final long id;

        private final long time;

        private final EventType type;

        private final String key;

        public Event(long id, long time, EventType type, String key) {
            this.id = id;
            this.time = time;
            this.type = type;
            this.key = key;
        }

        public long getId() {
            return id;
        }

        public long getTime() {
            return time;
        }

        public EventType getType() {
            return type;
        }

        /**
         * @return the cache key or session id, null for CLEARALLCACHES
         */
        public String getKey() {
            return key;
        }

        @Override
        public String toString() {
            return "Event{id=" + id + ",type=" + type + ",key=" + key + '}';
        }
    }

    /** Number of events kept. */
    private static final int CAPACITY = 1000;

    /**
     * The oldest event is at the head and the newest at the tail; access is guarded by this.
     */
    private final Deque<Event> events = new ArrayDeque<Event>();

    /**
     * Ids start at 1, so lastSeenId 0 returns every event still kept.
     */
    private long lastId;

    public void addClearAllCachesEvent() {
        add(EventType.CLEARALLCACHES, null);
    }

    public void addCacheInvalidationEvent(Object cacheKey) {
        // A null key becomes the text "null" here, not null.
        add(EventType.CACHEINVALIDATION, String.valueOf(cacheKey));
    }

    public void addSessionInvalidationEvent(String sessionId) {
        add(EventType.SESSIONINVALIDATION, sessionId);
    }

    private synchronized void add(EventType type, String key) {
        // The id is taken under the lock, so ids strictly increase along the deque.
        events.addLast(new Event(++lastId, System.currentTimeMillis(), type, key));
        // The oldest events are dropped first: the 1001st add removes event 1.
        while (events.size() > CAPACITY) {
            events.removeFirst();
        }
    }

    /**
     * @param lastSeenId the id of the last event the client has seen, 0 for all
     * @return the events added after it, oldest first
     */
    public synchronized List<Event> getEvents(long lastSeenId) {
        List<Event> result = new ArrayList<Event>();
        for (Event event : events) {
            // Dropped events are not reported. If the first returned id is greater than lastSeenId
            // + 1, the client missed some.
            if (event.getId() > lastSeenId) {
                result.add(event);
            }
        }
        return result;
    }
}

package com.evnonia.app;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Holds pushed events until the page drains them, at most MAX_EVENTS. Overflow drops the oldest
 * log entry first, then the oldest event of any channel.
 */
final class UiEventBuffer {
    static final int MAX_EVENTS = 500;
    static final String LOG_CHANNEL = "bot:log";
    static final String SNAPSHOT_CHANNEL = "activity:changed";

    private final ArrayDeque<JSONObject> events = new ArrayDeque<>();

    synchronized void add(JSONObject event) {
        if (event == null) {
            return;
        }
        // The old snapshot is removed before appending, so the new one goes to the tail.
        if (SNAPSHOT_CHANNEL.equals(event.optString("channel"))) {
            // Only the newest snapshot is kept.
            removeFirst(SNAPSHOT_CHANNEL);
        }
        events.addLast(event);
        while (events.size() > MAX_EVENTS) {
            if (!removeFirst(LOG_CHANNEL)) {
                // No log entry left to drop: drop the oldest event instead.
                events.removeFirst();
            }
        }
    }

    /**
     * Returns the events in arrival order and leaves the buffer empty.
     */
    synchronized List<JSONObject> drain() {
        List<JSONObject> drained = new ArrayList<>(events);
        events.clear();
        return drained;
    }

    synchronized int size() {
        return events.size();
    }

    /**
     * Caller holds the lock. Only the oldest matching event is removed.
     */
    private boolean removeFirst(String channel) {
        Iterator<JSONObject> iterator = events.iterator();
        while (iterator.hasNext()) {
            if (channel.equals(iterator.next().optString("channel"))) {
                iterator.remove();
                return true;
            }
        }
        return false;
    }
}

package com.minonor.client.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** Remembers the most recent event ids so a redelivered event is handled once. */
public final class EventIdDeduplicator {
    /**
     * LinkedHashMap keeps insertion order, and putting an id again does not move it. An id is
     * therefore forgotten 4,096 new ids after it was first offered, and it then counts as first
     * seen again.
     */
    private static final int REMEMBERED = 4_096;
    private final Map<UUID, Boolean> seen = new LinkedHashMap<>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<UUID, Boolean> eldest) {
            return size() > REMEMBERED;
        }
    };

    /** True the first time an id is offered while it is among the remembered ones. */
    public synchronized boolean firstSeen(UUID eventId) {
        return seen.put(eventId, Boolean.TRUE) == null;
    }
}

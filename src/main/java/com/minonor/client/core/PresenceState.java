/*
 * Keeps the live connections of a campaign from realtime presence messages, keyed by connection
 * id: a snapshot resets the map, joins and leaves edit it, and readers get an immutable copy in
 * insertion order.
 */
package com.minonor.client.core;

import com.minonor.protocol.RealtimeMessages;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** The live connections of the open campaign, in the order they joined. */
public final class PresenceState {
    private final Map<UUID, RealtimeMessages.PresenceConnection> connections = new LinkedHashMap<>();

    /** A snapshot replaces everything known before it. */
    public void accept(RealtimeMessages.PresenceSnapshot snapshot) {
        connections.clear();
        snapshot.connections().forEach(connection -> connections.put(connection.connectionId(), connection));
    }

    public void accept(RealtimeMessages.PresenceJoined joined) {
        // A repeated join for a known id replaces its entry but keeps its original position.
        connections.put(joined.connection().connectionId(), joined.connection());
    }

    public void accept(RealtimeMessages.PresenceLeft left) {
        connections.remove(left.connectionId());
    }

    public List<RealtimeMessages.PresenceConnection> connections() {
        return List.copyOf(connections.values());
    }
}

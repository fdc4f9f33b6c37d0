/*
 * Declares the realtime protocol as two sealed interfaces, one for server messages and one for
 * client messages, whose records Jackson tells apart by the "type" property. Each record's
 * @JsonTypeName gives that string. A new message needs the name, an entry in @JsonSubTypes and a
 * place in the permits list.
 */
package com.minonor.protocol;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.minonor.domain.MemberRole;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

/** The {@code minonor.realtime.v1} messages; each is a JSON object named by its {@code "type"}. */
public final class RealtimeMessages {
    private RealtimeMessages() {
    }

    /**
     * Reading a ServerMessage whose type string is none of these six names fails.
     */
    @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
    @JsonSubTypes({
            @JsonSubTypes.Type(SessionReady.class),
            @JsonSubTypes.Type(PresenceSnapshot.class),
            @JsonSubTypes.Type(PresenceJoined.class),
            @JsonSubTypes.Type(PresenceLeft.class),
            @JsonSubTypes.Type(ResourceInvalidated.class),
            @JsonSubTypes.Type(ResyncRequired.class)})
    public sealed interface ServerMessage permits SessionReady, PresenceSnapshot, PresenceJoined, PresenceLeft,
            ResourceInvalidated, ResyncRequired {
    }

    /**
     * The client side has a single message; writing it puts "type":"session.heartbeat" next to its
     * fields.
     */
    @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
    @JsonSubTypes(@JsonSubTypes.Type(SessionHeartbeat.class))
    public sealed interface ClientMessage permits SessionHeartbeat {
    }

    /**
     * Tells which kind of record the resourceId of a ResourceInvalidated refers to.
     */
    public enum ResourceType { CAMPAIGN, MEMBER, CHARACTER }

    /** One live connection to a campaign. */
    public record PresenceConnection(UUID connectionId, UUID userId, String displayName, MemberRole role) {
    }

    @JsonTypeName("session.ready")
    public record SessionReady(UUID connectionId, int heartbeatIntervalSeconds) implements ServerMessage {
    }

    @JsonTypeName("presence.snapshot")
    public record PresenceSnapshot(List<PresenceConnection> connections) implements ServerMessage {
    }

    @JsonTypeName("presence.joined")
    public record PresenceJoined(PresenceConnection connection) implements ServerMessage {
    }

    @JsonTypeName("presence.left")
    public record PresenceLeft(UUID connectionId) implements ServerMessage {
    }

    /**
     * resourceVersion is compared with the locally known version of resourceId to decide whether
     * to refetch, as RealtimeStateTest shows.
     */
    @JsonTypeName("resource.invalidated")
    public record ResourceInvalidated(UUID eventId, ResourceType resourceType, UUID resourceId, long resourceVersion)
            implements ServerMessage {
    }

    @JsonTypeName("resync.required")
    public record ResyncRequired(String reason) implements ServerMessage {
    }

    @JsonTypeName("session.heartbeat")
    public record SessionHeartbeat(UUID messageId, Instant sentAt) implements ClientMessage {
    }
}

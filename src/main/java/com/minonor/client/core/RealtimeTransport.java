/*
 * Declares how a client opens a live channel for one campaign: connect hands over a Listener that
 * receives state changes and server messages, and the returned Connection sends client messages
 * and closes the channel.
 */
package com.minonor.client.core;

import com.minonor.protocol.RealtimeMessages;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/** One live channel per open campaign, carrying presence and invalidations. */
public interface RealtimeTransport {
    CompletableFuture<Connection> connect(ServerProfile profile, AuthSession session, UUID campaignId,
                                          Listener listener);

    enum ConnectionState { CONNECTING, CONNECTED, DISCONNECTED, FAILED, ACCESS_REVOKED }

    interface Connection {
        CompletableFuture<Void> send(RealtimeMessages.ClientMessage message);

        ConnectionState state();

        void close();
    }

    interface Listener {
        void onStateChanged(ConnectionState state, String message);

        void onMessage(RealtimeMessages.ServerMessage message);
    }
}

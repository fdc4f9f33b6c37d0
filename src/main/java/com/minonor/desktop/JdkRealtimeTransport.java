/*
 * Implements RealtimeTransport over the JDK WebSocket client. connect opens a socket with a bearer
 * token and the required v1 subprotocol. It returns a ConnectionImpl, which is both the Connection
 * callers use and the WebSocket.Listener that receives callbacks. Text fragments build up until
 * the last one, under a 128 KiB UTF-8 limit, then are decoded and passed to the caller's Listener.
 * A SessionReady message starts a daemon heartbeat at the interval the server sends. The volatile
 * state is shared by the callback thread, the heartbeat thread and callers, and send works only
 * while it is CONNECTED.
 */
package com.minonor.desktop;

import com.minonor.client.core.AuthSession;
import com.minonor.client.core.RealtimeTransport;
import com.minonor.client.core.ServerProfile;
import com.minonor.client.core.UuidV7;
import com.minonor.protocol.ProtocolCodec;
import com.minonor.protocol.ProtocolException;
import com.minonor.protocol.RealtimeMessages;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/** Native JDK WebSocket adapter with bounded frames and server-provided heartbeat cadence. */
public final class JdkRealtimeTransport implements RealtimeTransport {
    /**
     * 131072 bytes, counted after UTF-8 encoding rather than in characters.
     */
    private static final int MAX_FRAME_BYTES = 128 * 1024;
    private final HttpClient client;
    private final ProtocolCodec codec;

    public JdkRealtimeTransport() {
        this(HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build(), new ProtocolCodec());
    }

    /**
     * Package-private so a caller in this package can supply its own client and codec.
     */
    JdkRealtimeTransport(HttpClient client, ProtocolCodec codec) {
        this.client = Objects.requireNonNull(client, "client");
        this.codec = Objects.requireNonNull(codec, "codec");
    }

    @Override
    public CompletableFuture<Connection> connect(ServerProfile profile, AuthSession session, UUID campaignId,
                                                 Listener listener) {
        // Listeners see CONNECTING before the handshake starts, and every later state change also
        // goes to this listener.
        ConnectionImpl connection = new ConnectionImpl(listener);
        listener.onStateChanged(ConnectionState.CONNECTING, "Opening authenticated realtime channel");
        return client.newWebSocketBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .header("Authorization", "Bearer " + session.bearerToken())
                .subprotocols("minonor.realtime.v1")
                .buildAsync(webSocketUri(profile, campaignId), connection)
                .thenApply(socket -> {
                    // onOpen also stores the socket, so the field is set by whichever of the two
                    // runs first.
                    connection.attach(socket);
                    return connection;
                });
    }

    /**
     * An https API URI becomes wss with the same user info, host, port, path and query; any other
     * scheme, http included, becomes ws, and the fragment is dropped.
     */
    private static URI webSocketUri(ServerProfile profile, UUID campaignId) {
        URI source = profile.api("/campaigns/" + campaignId + "/realtime");
        String scheme = "https".equalsIgnoreCase(source.getScheme()) ? "wss" : "ws";
        try {
            return new URI(scheme, source.getUserInfo(), source.getHost(), source.getPort(),
                    source.getPath(), source.getQuery(), null);
        } catch (URISyntaxException error) {
            throw new IllegalArgumentException("invalid realtime server URI", error);
        }
    }

    /**
     * The whole sequence is re-encoded on each call, so a message of 43691 three-byte characters
     * is 131073 bytes and counts as too large.
     */
    static boolean frameTooLarge(CharSequence frame) {
        return frame.toString().getBytes(StandardCharsets.UTF_8).length > MAX_FRAME_BYTES;
    }

    private final class ConnectionImpl implements Connection, WebSocket.Listener {
        private final Listener listener;
        /**
         * Guarded by its own monitor, which is separate from the ConnectionImpl monitor used by
         * the heartbeat methods.
         */
        private final StringBuilder fragments = new StringBuilder();
        private volatile WebSocket socket;
        private volatile ConnectionState state = ConnectionState.CONNECTING;
        /**
         * heartbeat and heartbeatStarted are touched only inside the synchronized heartbeat
         * methods.
         */
        private ScheduledExecutorService heartbeat;
        private boolean heartbeatStarted;

        private ConnectionImpl(Listener listener) {
            this.listener = Objects.requireNonNull(listener, "listener");
        }

        private void attach(WebSocket socket) {
            this.socket = socket;
        }

        @Override
        public void onOpen(WebSocket webSocket) {
            socket = webSocket;
            // getSubprotocol gives an empty string when the server chose none, which fails here
            // and closes with 1002, the protocol-error code.
            if (!"minonor.realtime.v1".equals(webSocket.getSubprotocol())) {
                state = ConnectionState.FAILED;
                listener.onStateChanged(state, "Server did not negotiate the v1 realtime subprotocol");
                webSocket.sendClose(1002, "required subprotocol was not selected");
                return;
            }
            state = ConnectionState.CONNECTED;
            listener.onStateChanged(state, "Realtime connected");
            // The JDK delivers frames only on demand; this asks for the first, and onText asks for
            // the next each time.
            webSocket.request(1);
        }

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            String complete = null;
            boolean refused = false;
            synchronized (fragments) {
                // After a refusal the state is FAILED, and the fragments that still arrive before
                // the server's close are dropped rather than buffered and refused again.
                if (state == ConnectionState.CONNECTED) fragments.append(data);
                // The check runs on the whole buffer after appending, so a multi-fragment message
                // is refused on the fragment that crosses the limit; 1009 is the message-too-big
                // code.
                if (frameTooLarge(fragments)) {
                    fragments.setLength(0);
                    state = ConnectionState.FAILED;
                    refused = true;
                    webSocket.sendClose(1009, "frame too large");
                } else if (last && state == ConnectionState.CONNECTED) {
                    complete = fragments.toString();
                    fragments.setLength(0);
                }
            }
            // The listener is called after leaving the fragments lock, so callbacks never run
            // while the buffer is held.
            if (refused) {
                listener.onStateChanged(ConnectionState.FAILED,
                        "Server sent a realtime message over the size limit");
            }
            if (complete != null) {
                accept(complete);
            }
            // Demand continues after a refusal, so frames that arrive before the close are still
            // delivered and discarded.
            webSocket.request(1);
            return CompletableFuture.completedFuture(null);
        }

        private void accept(String json) {
            try {
                RealtimeMessages.ServerMessage message = codec.readServerMessage(json);
                // The heartbeat starts before the listener sees SessionReady.
                if (message instanceof RealtimeMessages.SessionReady ready) {
                    startHeartbeat(ready.heartbeatIntervalSeconds());
                }
                listener.onMessage(message);
            } catch (ProtocolException error) {
                // A message that fails to decode fails the connection and closes it from the
                // client side.
                state = ConnectionState.FAILED;
                listener.onStateChanged(state, "Server sent a non-v1 realtime message");
                close();
            }
        }

        private synchronized void startHeartbeat(int intervalSeconds) {
            // A repeated SessionReady creates no second scheduler; shutdownHeartbeat clears the
            // flag.
            if (heartbeatStarted) {
                return;
            }
            heartbeatStarted = true;
            // The thread is a daemon so the heartbeat never keeps the JVM alive.
            heartbeat = Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread thread = new Thread(runnable, "minonor-heartbeat");
                thread.setDaemon(true);
                return thread;
            });
            // With an interval of 30, beats go at 30s, 60s and so on; scheduleAtFixedRate needs a
            // positive period, and the returned send future is ignored, so beats sent while not
            // connected fail quietly.
            heartbeat.scheduleAtFixedRate(
                    () -> send(new RealtimeMessages.SessionHeartbeat(UuidV7.next(), Instant.now())),
                    intervalSeconds, intervalSeconds, TimeUnit.SECONDS);
        }

        @Override
        public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
            shutdownHeartbeat();
            // 4401, 4403 and 4404 map to ACCESS_REVOKED, and any other code maps to DISCONNECTED
            // with the code shown in the message.
            boolean revoked = statusCode == 4401 || statusCode == 4403 || statusCode == 4404;
            state = revoked ? ConnectionState.ACCESS_REVOKED : ConnectionState.DISCONNECTED;
            listener.onStateChanged(state, revoked
                    ? "Realtime access ended; sign in or select an active campaign"
                    : "Realtime disconnected (" + statusCode + ")");
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public void onError(WebSocket webSocket, Throwable error) {
            shutdownHeartbeat();
            state = ConnectionState.FAILED;
            listener.onStateChanged(state, "Realtime connection failed");
        }

        @Override
        public CompletableFuture<Void> send(RealtimeMessages.ClientMessage message) {
            WebSocket current = socket;
            // After a refusal, a decode failure, a close or an error, state is no longer
            // CONNECTED, so every later send fails at once.
            if (current == null || state != ConnectionState.CONNECTED) {
                return CompletableFuture.failedFuture(new IllegalStateException("realtime is not connected"));
            }
            try {
                // Each message goes out as one whole text frame, and the send result is mapped to
                // null to fit the Void future.
                return current.sendText(codec.write(message), true).thenApply(ignored -> null);
            } catch (ProtocolException error) {
                return CompletableFuture.failedFuture(error);
            }
        }

        @Override
        public ConnectionState state() {
            return state;
        }

        @Override
        public void close() {
            shutdownHeartbeat();
            WebSocket current = socket;
            // Skips the close frame when output is already closed, for example after onOpen or
            // onText has sent one.
            if (current != null && !current.isOutputClosed()) {
                current.sendClose(WebSocket.NORMAL_CLOSURE, "client closing");
            }
        }

        private synchronized void shutdownHeartbeat() {
            if (heartbeat != null) {
                heartbeat.shutdownNow();
                heartbeat = null;
            }
            // Clearing the flag lets a later SessionReady start a new heartbeat.
            heartbeatStarted = false;
        }
    }
}

package com.minonor.client.core;

import com.minonor.domain.User;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

/**
 * Runs production sign-in: starts browser flows, polls them with a one-time secret, restores and
 * revokes sessions. The access token stays in memory; the refresh token lives only in the
 * {@link RefreshTokenStore}.
 */
public final class ProductionAuthCoordinator {
    private final ProductionAuth auth;
    private final RefreshTokenStore store;
    private final ProductionAuth.ClientKind clientKind;
    /**
     * Source of the poll secrets, which must not be guessable.
     */
    private final SecureRandom random = new SecureRandom();
    /**
     * Volatile because these fields are written and read from future callbacks on other threads.
     */
    private volatile Flow signIn;
    private volatile Flow deletionCancellation;
    private volatile AuthSession session;

    public ProductionAuthCoordinator(ProductionAuth auth, RefreshTokenStore store, ProductionAuth.ClientKind clientKind) {
        this.auth = auth;
        this.store = store;
        this.clientKind = clientKind;
    }

    /**
     * Pairs the server's flow id with the secret that started it.
     */
    private record Flow(UUID flowId, String pollSecret) {
    }

    public CompletableFuture<ProductionAuth.Launch> begin(ServerProfile profile, ProductionAuth.Assurance assurance) {
        return start(profile, assurance, ProductionAuth.Purpose.SIGN_IN);
    }

    /** Account-deletion cancellation always asks for MFA. */
    public CompletableFuture<ProductionAuth.Launch> beginDeletionCancellation(ServerProfile profile) {
        return start(profile, ProductionAuth.Assurance.MFA, ProductionAuth.Purpose.CANCEL_ACCOUNT_DELETION);
    }

    private CompletableFuture<ProductionAuth.Launch> start(ServerProfile profile, ProductionAuth.Assurance assurance,
                                                           ProductionAuth.Purpose purpose) {
        // 32 random bytes encode to 43 URL-safe Base64 characters without padding.
        byte[] secret = new byte[32];
        random.nextBytes(secret);
        String pollSecret = Base64.getUrlEncoder().withoutPadding().encodeToString(secret);
        // Decided before the call so that the callback knows which slot to fill.
        boolean cancellation = purpose == ProductionAuth.Purpose.CANCEL_ACCOUNT_DELETION;
        return auth.startFlow(profile, new ProductionAuth.FlowRequest(clientKind, assurance, purpose, pollSecret))
                .thenApply(launch -> {
                    Flow flow = new Flow(launch.flowId(), pollSecret);
                    // A newer flow of the same purpose replaces an older one, which can then no
                    // longer be polled from here.
                    if (cancellation) deletionCancellation = flow; else signIn = flow;
                    return launch;
                });
    }

    public CompletableFuture<ProductionAuth.PollState> poll(ServerProfile profile) {
        return poll(profile, false);
    }

    public CompletableFuture<ProductionAuth.PollState> pollDeletionCancellation(ServerProfile profile) {
        return poll(profile, true);
    }

    private CompletableFuture<ProductionAuth.PollState> poll(ServerProfile profile, boolean cancellation) {
        // Captured once, so end() later clears the slot only if no newer flow has replaced it.
        Flow flow = cancellation ? deletionCancellation : signIn;
        if (flow == null) return CompletableFuture.failedFuture(new IllegalStateException("No sign-in is pending"));
        return auth.pollFlow(profile, flow.flowId(), flow.pollSecret()).handle((result, failure) -> {
            if (failure != null) {
                // The server refusing the poll ends the flow; a failure to reach it leaves the flow
                // to poll again.
                Throwable cause = failure instanceof CompletionException && failure.getCause() != null
                        ? failure.getCause() : failure;
                if (cause instanceof TransportException) end(cancellation, flow);
                // An existing CompletionException is rethrown as is, so callers see the same cause
                // either way.
                throw failure instanceof CompletionException completion ? completion : new CompletionException(failure);
            }
            if (result.state() == ProductionAuth.PollState.PENDING) return ProductionAuth.PollState.PENDING;
            end(cancellation, flow);
            accept(result.accessToken(), result.refreshToken(), result.user());
            return ProductionAuth.PollState.COMPLETE;
        });
    }

    /**
     * Compares by identity, so a poll answer for an older flow never ends a flow started in the
     * meantime.
     */
    private synchronized void end(boolean cancellation, Flow flow) {
        if (cancellation && deletionCancellation == flow) deletionCancellation = null;
        if (!cancellation && signIn == flow) signIn = null;
    }

    private void accept(String accessToken, String refreshToken, User user) {
        // The char copy is wiped even if storing throws. The String itself cannot be wiped.
        char[] refresh = refreshToken.toCharArray();
        try {
            store.store(refresh);
        } finally {
            Arrays.fill(refresh, '\0');
        }
        // Set only after the refresh token was stored. A store failure fails the future and leaves
        // the previous session in place.
        session = new AuthSession(user, accessToken);
    }

    public boolean pending() {
        // Reports the sign-in flow only. Deletion cancellation has its own check.
        return signIn != null;
    }

    public boolean deletionCancellationPending() {
        return deletionCancellation != null;
    }

    /**
     * Forgets the flows locally. The server is not told.
     */
    public void cancelPending() {
        signIn = null;
        deletionCancellation = null;
    }

    public Optional<AuthSession> session() {
        return Optional.ofNullable(session);
    }

    /** A store that cannot be read holds no session. */
    public boolean storedSessionAvailable() {
        try {
            Optional<char[]> token = store.load();
            token.ifPresent(value -> Arrays.fill(value, '\0'));
            // A stored token whose revocation is still pending is about to be revoked, so it does
            // not count as a session.
            return token.isPresent() && !store.revocationPending();
        } catch (SecureStorageException unavailable) {
            return false;
        }
    }

    /**
     * Exchanges the stored refresh token for a new session; the rotated refresh token replaces it.
     */
    public CompletableFuture<AuthSession> restore(ServerProfile profile) {
        // Throws right away instead of returning a failed future when nothing is stored.
        char[] stored = store.load().orElseThrow(() -> new IllegalStateException("No stored session"));
        String refreshToken = new String(stored);
        Arrays.fill(stored, '\0');
        return auth.refresh(profile, refreshToken).thenApply(tokens -> {
            accept(tokens.accessToken(), tokens.refreshToken(), tokens.user());
            return session;
        });
    }

    /**
     * Marks the revocation pending, drops the in-memory session, then revokes the refresh token on
     * the server. The token and the mark are cleared only once the server confirmed, so a later
     * start retries a failed revocation.
     */
    public CompletableFuture<Void> logout(ServerProfile profile) {
        // Dropped before the store is touched, so even a store failure leaves no session in
        // memory.
        session = null;
        cancelPending();
        char[] stored;
        try {
            // The mark is written before the token is read, so a stop at any later step leaves it
            // for the next start.
            store.markRevocationPending();
            stored = store.load().orElse(null);
        } catch (RuntimeException error) {
            // A store failure is returned as a failed future, not thrown.
            return CompletableFuture.failedFuture(error);
        }
        // With no token there is nothing to revoke, so the mark is cleared at once.
        if (stored == null) {
            store.clearRevocationPending();
            return CompletableFuture.completedFuture(null);
        }
        String refreshToken = new String(stored);
        Arrays.fill(stored, '\0');
        // If the server call fails, both the token and the mark stay for a retry.
        return auth.logout(profile, refreshToken).thenRun(() -> {
            store.clear();
            store.clearRevocationPending();
        });
    }

    /** Never throws: a store that cannot be read has no pending revocation. */
    public boolean revocationPending() {
        try {
            return store.revocationPending();
        } catch (RuntimeException unreadable) {
            return false;
        }
    }

    /** Forgets the session here and in the store, without asking the server. */
    public void clearLocalSession() {
        session = null;
        cancelPending();
        store.clear();
    }
}

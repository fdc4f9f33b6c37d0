/*
 * Declares the server calls of browser-based production sign-in: start a flow, poll it with the
 * secret sent at start until it completes with tokens and a user, exchange a refresh token for new
 * tokens, and revoke a refresh token; ProductionAuthCoordinator drives them in that order.
 */
package com.minonor.client.core;

import com.minonor.domain.User;

import java.net.URI;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/** The server's Antimatter Zone sign-in broker: secret-polled flows, refresh and logout. */
public interface ProductionAuth {
    enum ClientKind { DESKTOP }

    enum Assurance { BASELINE, MFA }

    enum Purpose { SIGN_IN, CANCEL_ACCOUNT_DELETION }

    enum PollState { PENDING, COMPLETE }

    /**
     * ProductionAuthCoordinator fills pollSecret with 32 random bytes in unpadded URL-safe Base64.
     */
    record FlowRequest(ClientKind clientKind, Assurance assurance, Purpose purpose, String pollSecret) {
    }

    /** The started flow; the user approves it in a browser at {@code authorizationUrl}. */
    record Launch(UUID flowId, URI authorizationUrl) {
    }

    record PollRequest(String pollSecret) {
    }

    record PollResult(PollState state, String accessToken, String refreshToken, User user) {
    }

    record RefreshRequest(String refreshToken) {
    }

    record Tokens(String accessToken, String refreshToken, User user) {
    }

    CompletableFuture<Launch> startFlow(ServerProfile profile, FlowRequest request);

    CompletableFuture<PollResult> pollFlow(ServerProfile profile, UUID flowId, String pollSecret);

    CompletableFuture<Tokens> refresh(ServerProfile profile, String refreshToken);

    CompletableFuture<Void> logout(ServerProfile profile, String refreshToken);
}

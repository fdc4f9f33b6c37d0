package com.minonor.client.core;

import java.util.Optional;

/** Keeps the production refresh token, and a mark of an unconfirmed revocation, across starts. */
public interface RefreshTokenStore {
    void store(char[] refreshToken);

    /**
     * The caller owns the returned array and wipes it after use.
     */
    Optional<char[]> load();

    /**
     * Survives a restart, so a revocation the server never confirmed can be retried.
     */
    void markRevocationPending();

    boolean revocationPending();

    void clearRevocationPending();

    void clear();
}

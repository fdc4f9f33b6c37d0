package com.minonor.client.core;

import com.minonor.domain.User;

import java.util.Objects;

/** A signed-in user with the access token that authenticates each call; it lives in memory only. */
public record AuthSession(User user, String bearerToken) {
    public AuthSession {
        Objects.requireNonNull(user, "user");
        Objects.requireNonNull(bearerToken, "bearerToken");
    }

    @Override
    public String toString() {
        return "AuthSession[" + user.displayName() + "]";
    }
}

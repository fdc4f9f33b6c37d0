package com.minonor.client.core;

import com.minonor.domain.User;

/** A signed-in user with the access token that authenticates each call; it lives in memory only. */
public record AuthSession(User user, String bearerToken) {
}

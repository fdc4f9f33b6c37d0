package com.minonor.domain;

import java.util.UUID;

/** A MinoNor account as the server names it. */
public record User(UUID id, String displayName) {
    /**
     * The string form is the display name alone, without the id.
     */
    @Override
    public String toString() {
        return displayName;
    }
}

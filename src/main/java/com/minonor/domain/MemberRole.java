package com.minonor.domain;

/** A member's role inside one campaign. */
public enum MemberRole {
    /**
     * Presence messages decode roles straight into this enum by name.
     */
    OWNER,
    GM,
    PLAYER
}

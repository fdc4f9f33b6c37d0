package com.minonor.domain;

import java.util.UUID;

/** One user's membership of a campaign at one server version. */
public record CampaignMember(UUID id, UUID userId, String displayName, MemberRole role, long version) {
    /**
     * The string form is the display name alone, without the role.
     */
    @Override
    public String toString() {
        return displayName;
    }
}

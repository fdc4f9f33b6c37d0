package com.minonor.domain;

import java.time.Instant;
import java.util.Map;
import java.util.UUID;

/** A character of a campaign at one server version; a deleted one carries {@code deletedAt}. */
public record CampaignCharacter(UUID id, UUID campaignId, UUID assignedMemberId, String name, String notes,
                                Map<String, Object> systemData, long version, Instant createdAt, Instant updatedAt,
                                Instant deletedAt) {
    /**
     * The string form is the name alone, even for a deleted character.
     */
    @Override
    public String toString() {
        return name;
    }
}

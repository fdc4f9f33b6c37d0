/*
 * Holds one campaign's fields at a given server version; toString returns only the name, not the
 * other components.
 */
package com.minonor.domain;

import java.util.Map;
import java.util.UUID;

/** A campaign at one server version. */
public record Campaign(UUID id, String name, String description, String systemKey, Map<String, Object> systemData,
                       CampaignStatus status, long version) {
    @Override
    public String toString() {
        return name;
    }
}

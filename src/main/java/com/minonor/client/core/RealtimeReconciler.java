package com.minonor.client.core;

import com.minonor.protocol.RealtimeMessages;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Buffers invalidations that arrive while a workspace snapshot is fetched, then tells which of them
 * the snapshot did not cover yet.
 */
public final class RealtimeReconciler {
    private final Map<UUID, Long> buffered = new HashMap<>();
    private boolean resyncRequired;

    public void accept(RealtimeMessages.ResourceInvalidated invalidation) {
        // Keeps the highest version per resource. For example, versions 3, 5 and 4 leave 5.
        buffered.merge(invalidation.resourceId(), invalidation.resourceVersion(), Math::max);
    }

    public void accept(RealtimeMessages.ResyncRequired resync) {
        resyncRequired = true;
    }

    /**
     * Compares the buffered invalidations with the versions a snapshot observed. Covered ones are
     * forgotten; an id absent from the snapshot counts as covered, since the resource is gone from
     * it. A requested resync is reported once.
     */
    public Outcome reconcile(Map<UUID, Long> observed) {
        buffered.entrySet().removeIf(entry -> {
            Long seen = observed.get(entry.getKey());
            // Covered means the snapshot saw at least the buffered version. Seen 5 against
            // buffered 5 is dropped, while seen 4 against 5 stays.
            return seen == null || seen >= entry.getValue();
        });
        // Uncovered entries stay buffered, so they are reported again until a later snapshot
        // covers them.
        Outcome outcome = new Outcome(resyncRequired, Set.copyOf(buffered.keySet()));
        // A resync that arrives after this point is reported by the next reconcile.
        resyncRequired = false;
        return outcome;
    }

    public record Outcome(boolean fullResync, Set<UUID> resourceIdsToRefetch) {
    }
}

/*
 * Exercises three pieces of client realtime state without a server. These are optimistic local
 * edits stacked over a confirmed value, a reconciler that turns buffered invalidations into
 * refetches or a full resync, and a presence list driven by snapshot, join and leave messages.
 */
package com.minonor.client.core;

import com.minonor.domain.MemberRole;
import com.minonor.protocol.RealtimeMessages;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RealtimeStateTest {
    @Test
    void optimisticChangesStackConfirmRollBackAndYieldToConflicts() {
        OptimisticState<String> state = new OptimisticState<>("base");
        // Each begin stacks a change over the current base and returns its id; both apply in
        // order, giving base+1+2.
        long first = state.begin(value -> value + "+1");
        long second = state.begin(value -> value + "+2");
        assertEquals("base+1+2", state.visible());

        // Confirming the first change replaces the base with the server's value and reapplies the
        // change still pending, giving server+2.
        state.confirm(first, "server");
        assertEquals("server+2", state.visible());

        state.rejectFailure(second);
        assertEquals("server", state.visible());
        assertNull(state.conflict());

        long third = state.begin(value -> value + "+3");
        state.begin(value -> value + "+4");
        // A conflict resets the base to fresh and discards every pending change, so the unnamed +4
        // disappears too, while the conflict keeps its message.
        state.rejectConflict(third, "fresh", "Saved elsewhere");
        assertEquals("fresh", state.visible());
        assertEquals("Saved elsewhere", state.conflict().message());
    }

    @Test
    void reconcilerRefetchesOnlyUncoveredInvalidationsAndReportsResyncOnce() {
        UUID covered = UUID.randomUUID();
        UUID newer = UUID.randomUUID();
        UUID gone = UUID.randomUUID();
        RealtimeReconciler reconciler = new RealtimeReconciler();
        reconciler.accept(invalidated(covered, 5));
        reconciler.accept(invalidated(newer, 7));
        reconciler.accept(invalidated(gone, 2));

        // Local versions decide. covered was invalidated at 5 and is known at 5, so it is skipped.
        // newer is known at 6 but was invalidated at 7, so it is refetched. gone is not in the map
        // and is not refetched either.
        RealtimeReconciler.Outcome outcome = reconciler.reconcile(Map.of(covered, 5L, newer, 6L));
        assertEquals(Set.of(newer), outcome.resourceIdsToRefetch());
        assertFalse(outcome.fullResync());

        reconciler.accept(new RealtimeMessages.ResyncRequired("buffer overflow"));
        // A resync request is reported by the next reconcile only and then cleared.
        assertTrue(reconciler.reconcile(Map.of()).fullResync());
        assertFalse(reconciler.reconcile(Map.of()).fullResync());
    }

    @Test
    void presenceFollowsJoinsLeavesAndLatestSnapshot() {
        RealtimeMessages.PresenceConnection ana = connection("Ana");
        RealtimeMessages.PresenceConnection bo = connection("Bo");
        RealtimeMessages.PresenceConnection cy = connection("Cy");
        RealtimeMessages.PresenceConnection di = connection("Di");
        PresenceState presence = new PresenceState();

        presence.accept(new RealtimeMessages.PresenceSnapshot(List.of(ana, bo)));
        presence.accept(new RealtimeMessages.PresenceJoined(cy));
        assertEquals(List.of(ana, bo, cy), presence.connections());

        presence.accept(new RealtimeMessages.PresenceLeft(ana.connectionId()));
        assertEquals(List.of(bo, cy), presence.connections());

        // A snapshot replaces the whole list, dropping bo and cy in favour of di.
        presence.accept(new RealtimeMessages.PresenceSnapshot(List.of(di)));
        assertEquals(List.of(di), presence.connections());
    }

    private static RealtimeMessages.ResourceInvalidated invalidated(UUID id, long version) {
        return new RealtimeMessages.ResourceInvalidated(
                UUID.randomUUID(), RealtimeMessages.ResourceType.CHARACTER, id, version);
    }

    private static RealtimeMessages.PresenceConnection connection(String name) {
        return new RealtimeMessages.PresenceConnection(UUID.randomUUID(), UUID.randomUUID(), name, MemberRole.PLAYER);
    }
}

package com.minonor.client.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.UnaryOperator;

/**
 * A server-confirmed value with local changes stacked on it until the server answers each of them.
 */
public final class OptimisticState<T> {
    /**
     * Insertion order is begin order, so visible() replays changes in the order they were made.
     */
    private final Map<Long, UnaryOperator<T>> pending = new LinkedHashMap<>();
    private T confirmed;
    private long nextOperation;
    private Conflict conflict;

    public OptimisticState(T confirmed) {
        this.confirmed = confirmed;
    }

    /** Applies a change locally and returns the id its server answer is reported under. */
    public long begin(UnaryOperator<T> change) {
        // Ids start at 1 and are never reused by one instance.
        long operation = ++nextOperation;
        pending.put(operation, change);
        return operation;
    }

    /** The confirmed value with every unanswered change applied in order. */
    public T visible() {
        T value = confirmed;
        for (UnaryOperator<T> change : pending.values()) value = change.apply(value);
        return value;
    }

    /**
     * The server accepted the change; its answer becomes the base for the changes still pending.
     */
    public void confirm(long operation, T value) {
        // Pending changes are reapplied on top of this server value at every visible(), so each
        // change must still make sense on a newer base.
        pending.remove(operation);
        confirmed = value;
        // A successful save also clears a shown conflict.
        conflict = null;
    }

    /** The change failed; it is dropped and the others stay. */
    public void rejectFailure(long operation) {
        // The confirmed value and any shown conflict stay as they were.
        pending.remove(operation);
    }

    /**
     * Another client saved first: every local change is dropped and the fresh server copy shown.
     */
    public void rejectConflict(long operation, T fresh, String message) {
        // After the clear, later answers for the dropped ids remove nothing from pending.
        pending.clear();
        confirmed = fresh;
        conflict = new Conflict(message);
    }

    /** The last conflict, or null when none is outstanding. */
    public Conflict conflict() {
        return conflict;
    }

    public record Conflict(String message) {
    }
}

/*
 * Callers ask shouldAttempt before doing work, then report either failed, which pushes the
 * deadline out, or resolved, which forgets the key. Keys are held weakly.
 */
package dev.velrivo.compat.create.client;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Per-key exponential backoff, in nanoseconds, for failed resolution attempts.
 * The delay doubles with each failure and is capped at the maximum.
 */
final class ResolutionBackoff<K> {
    private final long initialNanos;
    private final long maxNanos;
    private record State(int failures, long retryAt) {}
    private final Map<K, State> states = new WeakHashMap<>();

    ResolutionBackoff(long initialNanos, long maxNanos) {
        this.initialNanos = initialNanos;
        // A max below the initial delay is raised to it, so the delay never shrinks.
        this.maxNanos = Math.max(initialNanos, maxNanos);
    }

    boolean shouldAttempt(K key, long now) {
        State state = states.get(key);
        // Comparing the difference against zero stays correct even if System.nanoTime wraps.
        return state == null || now - state.retryAt >= 0;
    }

    void failed(K key, long now) {
        State current = states.get(key);
        int failures = current == null ? 1 : current.failures + 1;
        states.put(key, new State(failures, now + delayFor(failures)));
    }

    void resolved(K key) {
        states.remove(key);
    }

    long delayFor(int failures) {
        long delay = initialNanos;

        // With 0.5 s initial and 5 s max, failures 1 to 5 give 0.5, 1, 2, 4 and 5 s. The loop
        // stops at the cap, so large failure counts cannot overflow.
        for (int index = 1; index < failures && delay < maxNanos; index++) {
            delay = Math.min(maxNanos, delay * 2L);
        }
        return delay;
    }
}

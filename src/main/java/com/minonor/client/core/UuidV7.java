package com.minonor.client.core;

import java.security.SecureRandom;
import java.util.UUID;

/** Time-ordered RFC 9562 version-7 UUIDs: 48 bits of Unix milliseconds, then random bits. */
public final class UuidV7 {
    private static final SecureRandom RANDOM = new SecureRandom();

    private UuidV7() {
    }

    public static UUID next() {
        long millis = System.currentTimeMillis();
        // The milliseconds fill the top 48 bits, 0x7000 sets version 7, and 12 random bits follow.
        // For millis 1, high is 0x17000 plus the random bits.
        long high = (millis << 16) | 0x7000L | (RANDOM.nextInt() & 0x0fffL);
        // The top two bits are forced to 10, the RFC variant, and 62 bits stay random.
        long low = (RANDOM.nextLong() & 0x3fffffffffffffffL) | 0x8000000000000000L;
        // Two ids from the same millisecond are ordered by their random bits, not by creation
        // order.
        return new UUID(high, low);
    }
}

package com.drarivex.rnaitsong;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids unique within the process, for PendingIntent request codes.
 */
final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger(1000);

    private IdGenerator() {
    }

    static int next() {
        return lastId.incrementAndGet();
    }
}

/*
 * Hands out increasing ints from one shared atomic counter that starts at 1000, so the first call
 * returns 1001, even across threads.
 */
package com.aldaria.lapoenya;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, a new one on every call.
 */
final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger(1000);

    private IdGenerator() {
    }

    static int next() {
        return lastId.incrementAndGet();
    }
}

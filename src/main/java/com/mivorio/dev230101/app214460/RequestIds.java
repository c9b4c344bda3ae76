/*
 * Hands out request codes from one atomic counter shared by all threads; the first call gives
 * 1001.
 */
package com.mivorio.dev230101.app214460;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, a new one on every call.
 */
public class RequestIds {

    private static final AtomicInteger lastId = new AtomicInteger(1000);

    static int next() {
        return lastId.incrementAndGet();
    }
}

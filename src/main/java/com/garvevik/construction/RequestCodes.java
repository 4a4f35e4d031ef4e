/*
 * Hands out request codes from one counter shared by all threads.
 */
package com.garvevik.construction;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new request code for every PendingIntent, so two intents that differ only in extras
 * never share one.
 */
final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes() {
    }

    static int next() {
        // The first code is 1001; incrementAndGet keeps codes unique across threads.
        return last.incrementAndGet();
    }
}

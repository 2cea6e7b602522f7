package com.mivorio.dev546104.app964280;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for the screens' PendingIntents, a new one each call.
 */
class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger();

    static int next() {
        return last.incrementAndGet();
    }
}

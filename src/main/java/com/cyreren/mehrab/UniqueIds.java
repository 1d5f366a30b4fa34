package com.cyreren.mehrab;

import java.util.concurrent.atomic.AtomicInteger;

final class UniqueIds {

    private static final AtomicInteger next = new AtomicInteger(1);

    private UniqueIds() {
    }

    /**
     * A new id on every call in this process, used as request codes for PendingIntents.
     */
    static int nextId() {
        return next.getAndIncrement();
    }
}

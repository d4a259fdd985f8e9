package com.mivorio.dev546104.app966849;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes that differ for each PendingIntent made. */
public class IdGenerator {

    private static final AtomicInteger last = new AtomicInteger();

    public static int nextId() {
        return last.incrementAndGet();
    }
}

package com.qiniu.droid.rtc.util;

import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

public class IdUtils {
    private static final AtomicLong COUNTER = new AtomicLong(0);
    private static final Random RANDOM = new Random();

    /**
     * Increasing id, unique in this process.
     */
    public static long nextId() {
        // The first call returns 1. The counter is shared by all callers and threads.
        return COUNTER.incrementAndGet();
    }

    /**
     * Random positive id, for ids that must not repeat across sessions.
     */
    public static long generateId() {
        // Clearing the sign bit gives a value from 0 to Long.MAX_VALUE, with 0 possible.
        return RANDOM.nextLong() & Long.MAX_VALUE;
    }

    public static String getPlatform() {
        return "android";
    }
}

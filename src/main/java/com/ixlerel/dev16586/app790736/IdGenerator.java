package com.ixlerel.dev16586.app790736;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Ids that differ within the process, such as request codes of pending intents.
 */
final class IdGenerator {

    private static final AtomicInteger NEXT = new AtomicInteger(1);

    private IdGenerator() {
    }

    static int next() {
        return NEXT.getAndIncrement();
    }
}

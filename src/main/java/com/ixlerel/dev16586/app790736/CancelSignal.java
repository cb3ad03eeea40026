package com.ixlerel.dev16586.app790736;

/**
 * A flag that one thread sets and the thread doing the work checks.
 */
public class CancelSignal implements CancelableTask {

    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}

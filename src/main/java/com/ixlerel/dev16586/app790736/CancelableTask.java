package com.ixlerel.dev16586.app790736;

/**
 * Work that another thread may ask to stop.
 */
public interface CancelableTask {

    void cancel();

    boolean isCancelled();
}

/*
 * Each run of blink calls the toggle and then posts itself again, so one chain on the main looper
 * repeats until stop removes the pending post. The running flag keeps a second start from
 * beginning a second chain, and stop may be called when nothing runs.
 */
package com.ixlerel.dev16586.app790736;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a toggle on the main thread every half second between start and stop.
 */
final class TitleBlinker {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable blink;
    private boolean running;

    TitleBlinker(final Runnable toggle) {
        blink = new Runnable() {
            @Override
            public void run() {
                toggle.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    void start() {
        if (!running) {
            running = true;
            handler.postDelayed(blink, INTERVAL_MILLIS);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(blink);
    }
}

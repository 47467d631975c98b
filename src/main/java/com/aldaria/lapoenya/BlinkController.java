/*
 * Repeats the given step every 500 ms on the main looper. start schedules the first run half a
 * second later, each run schedules the next, and stop removes the pending one, which ends the
 * chain.
 */
package com.aldaria.lapoenya;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a blink step on the main thread every half second between start and stop.
 */
class BlinkController {

    private static final long INTERVAL_MILLISECONDS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    BlinkController(final Runnable step) {
        tick = new Runnable() {
            @Override
            public void run() {
                step.run();
                handler.postDelayed(this, INTERVAL_MILLISECONDS);
            }
        };
    }

    void start() {
        // Removing the pending run first keeps a second start from running two chains at once.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLISECONDS);
    }

    void stop() {
        handler.removeCallbacks(tick);
    }
}

/*
 * Repeats a task every 500 ms on the main thread: tick runs the given Runnable and then reposts
 * itself, start schedules the first tick one interval later, and stop removes any pending tick.
 */
package com.TalriVan.LaguKatholikMadahBakti;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its Runnable every 500 ms on the main looper between start() and stop().
 */
public class BlinkController {

    private static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable tick;

    public BlinkController(final Runnable runnable) {
        tick = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        };
    }

    public void start() {
        // Removing first keeps a second start from running two tick chains at once.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}

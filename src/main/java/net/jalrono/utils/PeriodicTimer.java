/*
 * Repeating main-thread callback; the first tick comes one interval after start, not at once.
 */
package net.jalrono.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Calls the listener on the main thread every interval until stopped.
 */
public class PeriodicTimer {

    public interface Listener {
        void onTick();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int interval;
    private final Runnable tick;

    public PeriodicTimer(int intervalMs, final Listener listener) {
        this.interval = intervalMs;
        this.tick = new Runnable() {
            @Override
            public void run() {
                // Re-posted before the listener runs, so a stop() called inside onTick still
                // cancels the next tick.
                handler.postDelayed(this, interval);
                listener.onTick();
            }
        };
    }

    public void start() {
        // Clearing first means a second start restarts the countdown instead of running two chains
        // of ticks.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, interval);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}

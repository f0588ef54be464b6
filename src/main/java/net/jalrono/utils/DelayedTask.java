/*
 * Debounces work onto the main thread; a subclass decides when new requests may start a fresh run.
 */
package net.jalrono.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs execute() once on the main thread after the delay. Calls to schedule() made before
 * execute() calls finish() fold into the pending run.
 */
public abstract class DelayedTask {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int delay;
    private boolean scheduled;

    private final Runnable run = new Runnable() {
        @Override
        public void run() {
            execute();
        }
    };

    public DelayedTask(int delayMs) {
        this.delay = delayMs;
    }

    public synchronized void schedule() {
        if (!scheduled) {
            scheduled = true;
            // delay is in milliseconds; the task goes on the main looper even when schedule is
            // called from another thread.
            handler.postDelayed(run, delay);
        }
    }

    /**
     * execute must call this, or scheduled stays true and every later schedule() is ignored.
     */
    protected synchronized void finish() {
        scheduled = false;
    }

    protected abstract void execute();
}

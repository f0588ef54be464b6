/*
 * Sleeps without a checked exception; an interrupt cuts the sleep short and is flagged again for
 * the caller.
 */
package net.jalrono.utils;

public final class ThreadUtils {

    private ThreadUtils() {
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}

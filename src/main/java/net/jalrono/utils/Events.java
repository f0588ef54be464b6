/*
 * Thin static wrapper over EventBus's default instance, which is shared by the whole process, so
 * subscribers stay registered until they call unregister.
 */
package net.jalrono.utils;

import org.greenrobot.eventbus.EventBus;

/**
 * The app's events go through EventBus's default bus.
 */
public final class Events {

    private Events() {
    }

    public static void register(Object subscriber) {
        EventBus.getDefault().register(subscriber);
    }

    public static void unregister(Object subscriber) {
        EventBus.getDefault().unregister(subscriber);
    }

    public static void post(Object event) {
        EventBus.getDefault().post(event);
    }
}

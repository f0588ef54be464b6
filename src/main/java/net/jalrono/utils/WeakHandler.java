/*
 * Base for main-thread handlers whose owner may be gone: messages for an owner that has been
 * collected are silently dropped.
 */
package net.jalrono.utils;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * A main-thread Handler that holds its owner weakly, so pending messages don't keep it alive.
 */
public abstract class WeakHandler<T> extends Handler {

    private final WeakReference<T> owner;

    public WeakHandler(T owner) {
        super(Looper.getMainLooper());
        this.owner = new WeakReference<>(owner);
    }

    @Override
    public final void handleMessage(Message msg) {
        T instance = owner.get();
        if (instance != null) {
            // getData creates an empty Bundle when the message carries none, so data is never null
            // here.
            handleMessage(instance, msg.what, msg.getData());
        }
    }

    public abstract void handleMessage(T instance, int what, Bundle data);
}

/*
 * Turns connectivity broadcasts into StateEvents on the event bus; App registers it for
 * CONNECTIVITY_ACTION. Each event carries the connectivity at delivery time, read again from the
 * system rather than taken from the intent.
 */
package net.jalrono.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Posts a StateEvent whenever connectivity changes.
 */
public class NetworkState extends BroadcastReceiver {

    public static boolean isConnected(Context context) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network, as after the tests clear it, counts as offline.
        return info != null && info.isConnected();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Events.post(new StateEvent(isConnected(context)));
    }

    public static class StateEvent {
        public final boolean connected;

        public StateEvent(boolean connected) {
            this.connected = connected;
        }
    }
}

/*
 * Static helpers for the Android log: info messages under tag VpnLog, errors under the caller's
 * own tag.
 */
package net.jalrono.connection.logging;

import android.util.Log;

public final class VpnLog {
  private static final String TAG = "VpnLog";

  private VpnLog() {
  }

  public static void logMessage(String message) {
    Log.i(TAG, message);
  }

  public static void logError(String tag, String message) {
    Log.e(tag, message);
  }
}

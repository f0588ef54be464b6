/*
 * Reads the host list from remote config key "u" and parses it as a JSON array. fetch() sets a
 * 5-second timer on the main looper that reports onError. Whichever comes first, the timer or the
 * fetch completion, decides the one callback.
 */
package net.jalrono.serverlist;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class FirebaseSource extends JsonSource {
  private static final String TAG = FirebaseSource.class.getSimpleName();
  private final FirebaseRemoteConfig remoteConfig;
  private final Handler mainHandler;

  public FirebaseSource() {
    remoteConfig = FirebaseRemoteConfig.getInstance();
    mainHandler = new Handler(Looper.getMainLooper());
  }

  @Override
  public void fetch(final Callback callback) {
    // The timeout sets this, so a completion that arrives late returns without calling the
    // callback a second time.
    final AtomicBoolean timedOut = new AtomicBoolean();
    final Runnable runnable = new Runnable() {
      @Override
      public void run() {
        timedOut.set(true);
        callback.onError();
      }
    };

    // Report an error if the remote config does not answer in time
    mainHandler.postDelayed(runnable, 5 * 1000);

    // Cached values up to 12 hours old satisfy the fetch. The fetched values are activated before
    // they are read.
    remoteConfig.fetch(TimeUnit.HOURS.toSeconds(12)).addOnCompleteListener(new OnCompleteListener<Void>() {
      @Override
      public void onComplete(Task<Void> task) {
        mainHandler.removeCallbacks(runnable);
        if (timedOut.get()) {
          return;
        }

        if (task.isSuccessful()) {
          remoteConfig.activateFetched();
          final String json = remoteConfig.getString("u");
          parseList(json, callback);
        } else {
          callback.onError();
        }        
      }
    });
  }
}

package net.jalrono.serverlist;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

public class FirebaseSource extends JsonSource {
  private static final String TAG = FirebaseSource.class.getSimpleName();
  private final com.google.firebase.b.a_2 remoteConfig;
  private final Handler mainHandler;

  public FirebaseSource() {
    remoteConfig = com.google.firebase.b.a_2.a();
    mainHandler = new Handler(Looper.getMainLooper());
  }

  @Override
  public void fetch(final Callback callback) {
    final Runnable runnable = new Runnable() {
      @Override
      public void run() {
        callback.onError();
      }
    };

    // Report an error if the remote config does not answer in time
    mainHandler.postDelayed(runnable, 5 * 1000);

    remoteConfig.a(TimeUnit.HOURS.toSeconds(12)).a(new com.google.android.gms.c.a_2<Void>() {
      @Override
      public void a(com.google.android.gms.c.e<Void> task) {
        mainHandler.removeCallbacks(runnable);

        if (task.a()) {
          remoteConfig.b();
          final String json = remoteConfig.a("u");
          parseList(json, callback);
        } else {
          callback.onError();
        }        
      }
    });
  }
}

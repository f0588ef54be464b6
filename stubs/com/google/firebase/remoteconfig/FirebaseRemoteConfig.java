/*
 * Each fetch rereads the properties file and ignores cacheExpirationSeconds, unlike Firebase,
 * which serves cached values until that expiry passes.
 */
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

/**
 * Stand-in for Firebase Remote Config, which is not served here. The values come from the
 * properties file that the system property "firebase.remote_config" names; without one, or when
 * it can't be read, fetch fails as when offline.
 */
public class FirebaseRemoteConfig {
  private static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();
  private Properties fetched;
  private Properties active = new Properties();

  public static FirebaseRemoteConfig getInstance() {
    return instance;
  }

  public synchronized Task<Void> fetch(long cacheExpirationSeconds) {
    String path = System.getProperty("firebase.remote_config");
    if (path == null) {
      return new Task<>(false);
    }
    try (Reader reader = new FileReader(path)) {
      Properties values = new Properties();
      values.load(reader);
      fetched = values;
      return new Task<>(true);
    } catch (IOException e) {
      return new Task<>(false);
    }
  }

  public synchronized boolean activateFetched() {
    if (fetched == null) {
      return false;
    }
    active = fetched;
    fetched = null;
    return true;
  }

  public synchronized String getString(String key) {
    return active.getProperty(key, "");
  }
}

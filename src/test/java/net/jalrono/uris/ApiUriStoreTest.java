/*
 * Checks ApiUriStore, which keeps rated API addresses in an encoded cache file. The tests confirm
 * that the highest rating wins, and that marking an address changes its availability and rating
 * and is saved. They also confirm that when no address is left available, the store loads more
 * from remote config and keeps at most sixty.
 */
package net.jalrono.uris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import btssapp.vpn.vpnfree.App;
import btssapp.vpn.vpnfree.AppTest;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.TimeUnit;

import net.jalrono.server.HostEntry;
import net.jalrono.server.ServerEntry;
import net.jalrono.utils.FileUtils;
import net.jalrono.utils.StorageCodec;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

public class ApiUriStoreTest extends AppTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final String cache = app.getCacheDir() + "/api_uris";

  @Test
  public void choosesBestRatedAndKeepsRatingsInCache() {
    // Two cached entries rated 3 and 5; the entry with a host comes back as a HostEntry.
    FileUtils.writeString(cache, StorageCodec.encode("[{\"uri\": \"http://a/api/call\", \"rating\": 3},"
        + " {\"uri\": \"http://b/api/call\", \"rating\": 5, \"host\": \"b.example\"}]"));
    ApiUriStore store = new ApiUriStore(app);
    ServerEntry best = store.getBestUri();
    assertEquals("http://b/api/call", best.uri);
    assertTrue(best instanceof HostEntry);
    // Marking b bad makes it unavailable, so a, rated 3, becomes the best address.
    store.markBad(best);
    assertFalse(best.isAvailable());
    assertEquals("http://a/api/call", store.getBestUri().uri);
    // Marking a good raises its rating from 3 to 4, the value read back below.
    store.markGood(store.getBestUri());

    // Idling the main looper lets the pending save run before a fresh store reads the cache.
    ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
    ServerEntry restored = new ApiUriStore(app).getBestUri();
    assertEquals("http://a/api/call", restored.uri);
    assertEquals(4, restored.getRating());
  }

  @Test
  public void asksNextSourceWhenNoneAvailableAndKeepsSixty() throws Exception {
    waitFor(() -> App.getUriStore().getBestUri().isAvailable());
    File config = File.createTempFile("remote-config", ".properties");
    JSONArray uris = new JSONArray();
    for (int i = 0; i < 61; i++) {
      uris.put("http://host" + i + "/api/call");
    }
    try (FileWriter writer = new FileWriter(config)) {
      // Writes 61 addresses under key u, one more than the store keeps.
      writer.write("u=" + uris);
    }
    String saved = System.getProperty("firebase.remote_config");
    // The system property points remote config at this file for the store to read.
    System.setProperty("firebase.remote_config", config.getPath());
    try {
      // Deleting the cache makes the new store start without cached addresses.
      new File(cache).delete();
      final ApiUriStore store = new ApiUriStore(app);
      // Two marks leave no address available, which makes the store ask its next source, the
      // remote config.
      store.markBad(store.getBestUri());
      store.markBad(store.getBestUri());
      waitFor(() -> store.getBestUri().isAvailable());
    } finally {
      // Restored even if the wait fails, so later tests see the previous remote config path.
      System.setProperty("firebase.remote_config", saved);
    }
    ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
    JSONArray cached = new JSONArray(StorageCodec.decode(FileUtils.read(cache)));
    assertEquals(60, cached.length());
    // Of the 61 addresses given, 60 are cached, and the last one cached is host60.
    assertEquals("http://host60/api/call", cached.getJSONObject(59).getString("uri"));
  }
}

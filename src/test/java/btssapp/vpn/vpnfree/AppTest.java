/*
 * Base class for the Robolectric tests. It starts one API server per JVM, points the app at it
 * through a remote config properties file, and imitates Android's service lifecycle, since
 * Robolectric only records startService and stopService calls. Tests call boot() to wait for login
 * and the server list, then use waitFor, which keeps pumping the main looper and the recorded
 * services while background threads work. shutdown leaves no request or subscriber behind for the
 * next test.
 */
package btssapp.vpn.vpnfree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import apiserver.ApiServer;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import net.jalrono.api.ApiService;
import net.jalrono.api.client.ApiClient;
import net.jalrono.connection.OpenVpnConnector;
import net.jalrono.connection.ConnectionManager;
import net.jalrono.settings.Settings;
import net.jalrono.utils.Events;

import okhttp3.OkHttpClient;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

/**
 * Runs under Robolectric with App, and does the host's part for the tests and the launcher: the
 * stand-in API server, which the app finds through the remote config stand-in and its INTERNAL
 * base setting, and the services that the app starts, run as Android would run them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
  public static ApiServer server;
  /**
   * Live services keyed by class name, so a second start of the same service reuses its
   * controller, as Android reuses a running service.
   */
  private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
  /**
   * Index into server.calls taken at boot; sent counts only the calls after it.
   */
  private static int mark;

  /** Runs before the app is created: the app's address sources read the remote config. */
  @BeforeClass
  public static synchronized void startServer() throws Exception {
    // Synchronized and guarded so the server and the config property are set once for every test
    // class in the JVM.
    if (server == null) {
      server = new ApiServer();
      server.start();
      File config = File.createTempFile("remote-config", ".properties");
      config.deleteOnExit();
      Properties values = new Properties();
      // Key u holds a JSON array with one address, such as ["<base>/api/call"], which is the
      // address apiAddressComesFromNextSourceAndIsCached expects.
      values.setProperty("u", "[\"" + server.base() + "/api/call\"]");
      try (FileWriter writer = new FileWriter(config)) {
        values.store(writer, null);
      }
      // The app finds the remote config file through this system property.
      System.setProperty("firebase.remote_config", config.getPath());
    }
  }

  /** Waits until the app has found the server, logged in and loaded its servers. */
  public static void boot() {
    mark = server.calls.size();
    Settings.putString("net.jalrono.stat_url", server.base() + "/stat");
    waitFor(() -> App.getUriStore().getBestUri().isAvailable());
    // The requests that failed on the default addresses wait in the pending queue for the timer.
    ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
    waitFor(() -> App.getConnectionManager().getServerStatus() == ConnectionManager.ServerState.AVAILABLE);
  }

  /** How many times the app sent the command since boot. */
  public static int sent(String command) {
    int count = 0;
    synchronized (server.calls) {
      for (String call : server.calls.subList(mark, server.calls.size())) {
        // The trailing space makes "ip" count only calls named exactly ip, not longer names that
        // begin with it.
        count += call.startsWith(command + " ") ? 1 : 0;
      }
    }
    return count;
  }

  public static String notificationText(int id) {
    Notification notification = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
        .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    return notification == null ? null : notification.extras.getString(Notification.EXTRA_TEXT);
  }

  /** The certificate file of the logged-in user. */
  public static File cert() {
    // Needs a logged-in session, because the file name comes from the current user name.
    return new File(OpenVpnConnector.getCertPath(RuntimeEnvironment.getApplication(), App.getAuthSession().getUsername()));
  }

  public static void goOffline() {
    // With no active network, NetworkState.isConnected reports false; a broadcast is still needed
    // to tell the app.
    shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
  }

  public static boolean isRunning(Class<? extends Service> service) {
    return services.containsKey(service.getName());
  }

  public static void waitFor(BooleanSupplier condition) {
    // The deadline is real time, not Robolectric's clock, because background sockets and HTTP
    // calls need real time to finish.
    long end = System.currentTimeMillis() + 20000;
    while (true) {
      // Runs the tasks that background threads posted to the main looper, such as engine state
      // reports.
      shadowOf(Looper.getMainLooper()).idle();
      runServices();
      if (condition.getAsBoolean()) {
        return;
      }
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out");
      }
      try {
        // Short real pause so background threads can make progress before the next check.
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  /** Runs the service intents that the app sent, and destroys the services that stopped. */
  @SuppressWarnings("unchecked")
  public static void runServices() {
    ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    Intent intent;
    while ((intent = app.getNextStartedService()) != null) {
      String name = intent.getComponent().getClassName();
      ServiceController<? extends Service> controller = services.get(name);
      if (controller == null) {
        try {
          // First start of a service class: build and create it once, as Android calls onCreate
          // once.
          controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
        } catch (ClassNotFoundException e) {
          throw new AssertionError(e);
        }
        services.put(name, controller);
      }
      // Each start delivers onStartCommand with flags 0 and start id 1.
      controller.withIntent(intent).startCommand(0, 1);
      // A service that stopped itself while handling the command is destroyed at once.
      stopStopped();
    }
    while ((intent = app.getNextStoppedService()) != null) {
      ServiceController<? extends Service> controller = services.remove(intent.getComponent().getClassName());
      if (controller != null) {
        controller.destroy();
      }
    }
    stopStopped();
  }

  private static void stopStopped() {
    // Iterates over a copy of the keys because entries are removed inside the loop.
    for (String name : services.keySet().toArray(new String[0])) {
      if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
        services.remove(name).destroy();
      }
    }
  }

  /**
   * Ends the test's services, lets its API calls end (offline, their retries wait in the pending
   * queue) and takes the test and the app off the event bus, which outlives the test.
   */
  @After
  public void shutdown() throws Exception {
    Events.unregister(this);
    for (String name : services.keySet().toArray(new String[0])) {
      services.remove(name).destroy();
    }
    goOffline();
    Field transport = ApiService.class.getDeclaredField("transport");
    Field httpClient = ApiClient.class.getDeclaredField("httpClient");
    transport.setAccessible(true);
    httpClient.setAccessible(true);
    // Reaches the OkHttpClient by reflection through ApiService's transport field and ApiClient's
    // httpClient field; renaming either field breaks every test's teardown.
    OkHttpClient client = (OkHttpClient) httpClient.get(transport.get(App.getApi()));
    waitFor(() -> client.dispatcher().runningCallsCount() == 0);
    Events.unregister(App.getApi());
    // Removing the app's own subscribers keeps them from reacting to later tests' events on the
    // shared bus.
    Events.unregister(App.getConnectionManager());
    // Lets this test's delayed main-thread work run out before the next test.
    ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
  }
}

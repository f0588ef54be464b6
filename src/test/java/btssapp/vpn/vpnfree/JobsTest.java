/*
 * Exercises the app end to end through its real entry points: ConnectorService intents, the
 * connection manager and the engine callbacks. Results are checked through the server's call log,
 * settings, files, notifications, toasts and started activities. Each test starts from boot() or
 * connect(). Tests that watch state changes register themselves on the event bus and read events
 * in the order the bus delivered them.
 */
package btssapp.vpn.vpnfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.jalrono.connection.ConnectionManager;
import net.jalrono.connection.ConnectionManager.ConnectionState;
import net.jalrono.connection.ConnectorService;
import net.jalrono.connection.OpenVpnConnector;
import net.jalrono.connection.model.Country;
import net.jalrono.connection.model.Server;
import net.jalrono.connection.ui.TunErrorActivity;
import net.jalrono.payment.ui.AdMobActivity;
import net.jalrono.settings.Settings;
import net.jalrono.utils.Events;
import net.jalrono.utils.FileUtils;
import net.jalrono.utils.NetworkState;
import net.jalrono.utils.StorageCodec;

import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** One test for each of the app's jobs, run as the app runs them, against the stand-in server. */
public class JobsTest extends AppTest {
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Filled only after a test calls Events.register(this); holds ConnectionState values and network
   * booleans side by side.
   */
  private final List<Object> events = new ArrayList<>();

  @Subscribe
  public void onEvent(ConnectionManager.StateEvent event) {
    events.add(event.state);
  }

  @Subscribe
  public void onEvent(NetworkState.StateEvent event) {
    events.add(event.connected);
  }

  private ConnectionManager manager() {
    return App.getConnectionManager();
  }

  private void connect() {
    boot();
    ConnectorService.start(app);
    // With no country chosen, this lands on DE Frankfurt, as connectShowsServerInNotification
    // checks.
    waitFor(() -> manager().getState() == ConnectionState.CONNECTED);
  }

  private Country country(String code) {
    for (Country country : manager().getServerList()) {
      if (country.code.equals(code)) {
        return country;
      }
    }
    throw new AssertionError(code);
  }

  @Test
  public void startCreatesPartsAndFollowsNetwork() {
    Events.register(this);
    assertTrue(app instanceof App);
    assertNotNull(App.getUriStore());
    assertNotNull(App.getAuthSession());
    boot();
    // AUTO plus three countries; DE, US and NL are the ones the other tests pick.
    assertEquals(4, manager().getServerList().size());
    waitFor(() -> sent("ip") == 1);

    goOffline();
    // Robolectric sends no connectivity broadcast by itself, so the test sends one, and
    // NetworkState then posts false.
    app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    waitFor(() -> events.contains(false));
  }

  @Test
  public void logInRegistersOnceAndRenewsToken() {
    boot();
    // token2 holds the device id that registration sends as deviceId.
    String deviceId = Settings.getString("net.jalrono.token2", null);
    assertTrue(server.calls.toString().contains("deviceId=" + deviceId));
    assertEquals(1, sent("register"));
    String token = App.getAuthSession().getToken();
    assertEquals(token, Settings.getString("net.jalrono.token", null));

    // A renewal must replace the stored token without a second registration.
    App.getInstance().refreshToken();
    waitFor(() -> !token.equals(Settings.getString("net.jalrono.token", null)));
    assertEquals(1, sent("token-renew"));
    assertEquals(1, sent("register"));
    assertEquals(App.getAuthSession().getToken(), Settings.getString("net.jalrono.token", null));
  }

  @Test
  public void privateRequestsWaitForLoginAndCarryAgentAndToken() {
    boot();
    List<String> calls = new ArrayList<>(server.calls);
    int register = -1;
    int free = -1;
    for (int i = 0; i < calls.size(); i++) {
      // Keeps the last index of each command, so a late retry also counts.
      register = calls.get(i).startsWith("register ") ? i : register;
      free = calls.get(i).startsWith("connections-free ") ? i : free;
    }
    // connections-free, a private request, must come after register, which gives it its token.
    assertTrue(register < free);
    assertTrue(calls.get(free).contains("token=" + App.getAuthSession().getToken()));
    assertTrue(calls.get(free).contains("agent=" + App.getApi().userAgent));
  }

  @Test
  public void apiAddressComesFromNextSourceAndIsCached() {
    boot();
    String address = server.base() + "/api/call";
    assertEquals(address, App.getUriStore().getBestUri().uri);
    String cache = StorageCodec.decode(FileUtils.read(app.getCacheDir() + "/api_uris"));
    // The cache's JSON writes each / as \/, so the address is searched for in that form.
    assertTrue(cache, cache.contains(address.replace("/", "\\/")));
  }

  @Test
  public void serversAndCertificateAreLoaded() {
    boot();
    // AUTO comes first, before the countries from the server.
    assertEquals(Country.AUTO, manager().getServerList().get(0));
    assertEquals("DE", manager().getServerList().get(1).code);
    assertEquals(1, sent("openvpn-cert"));
    assertTrue(cert().length() > 0);
  }

  @Test
  public void connectShowsServerInNotification() {
    connect();
    assertEquals(1, sent("connection-start"));
    // The notification text is the session's displayName: country code, then server name.
    assertEquals("DE Frankfurt", notificationText(1943));
  }

  @Test
  public void stopAndWidgetTapDisconnect() {
    connect();
    ConnectorService.stop(app);
    waitFor(() -> manager().getState() == ConnectionState.DISCONNECTED);

    // Each tap toggles the connection: it connects when disconnected and disconnects when
    // connected.
    Intent tap = new Intent(app, ConnectorService.class).setAction("het.jalrono.action.WIDGET_TAP");
    app.startService(tap);
    waitFor(() -> manager().getState() == ConnectionState.CONNECTED);
    app.startService(tap);
    waitFor(() -> manager().getState() == ConnectionState.DISCONNECTED);
  }

  @Test
  public void selectingCountryReconnects() {
    connect();
    Events.register(this);
    manager().selectCountry(country("US"));
    waitFor(() -> manager().getState() == ConnectionState.CONNECTED
        && manager().getCurrentSession().displayName.equals("US New York"));
    // Switching countries while connected goes straight to the new server, with no DISCONNECTED
    // event in between.
    assertFalse(events.contains(ConnectionState.DISCONNECTED));
    assertEquals("US", Settings.getString("net.jalrono.selected_country_code", null));
  }

  @Test
  public void antiDpiReconnectsWithPresharedKey() {
    connect();
    // Calling the engine callback directly imitates the engine asking for anti-DPI.
    manager().vpnCallback.onAntiDpiRequired();
    waitFor(() -> sent("preshared-config") > 0 && manager().getState() == ConnectionState.CONNECTED);
    assertTrue(Settings.getBoolean("net.jalrono.use_antidpi", false));
    // The fetched key was written to the shared pre-shared key file.
    assertTrue(new File(OpenVpnConnector.getPreSharedKeyPath(app)).length() > 0);

    // A server withdrawn since the list was loaded gets no key: the attempt fails and is reported.
    ConnectorService.stop(app);
    waitFor(() -> manager().getState() == ConnectionState.DISCONNECTED);
    country("DE").selectServer(new Server("de-9", "Hamburg", "127.0.0.1", "", "1194", 3, false));
    manager().connect(false);
    // Waits for both conditions, so the error has been reported and the state has settled instead
    // of retrying into CONNECTED.
    waitFor(() -> sent("connection-error") == 1 && manager().getState() == ConnectionState.DISCONNECTED);
  }

  @Test
  public void failedConnectIsReported() {
    boot();
    // With no certificate, OpenVpnService reports onCertificateInvalid and then the end of the
    // run.
    cert().delete();
    manager().connect(false);
    waitFor(() -> sent("connection-error") == 1);
    assertEquals(ConnectionState.DISCONNECTED, manager().getState());
    assertEquals(app.getString(R.string.certificate_is_not_valid), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void ipInfoOnVpnDisablesDnsFilter() {
    // Protection is turned off beforehand, so an IP check that finds the VPN must turn the DNS
    // filter off exactly once.
    Settings.putBoolean("net.jalrono.enable_malware_protection", false);
    connect();
    // Advances Robolectric's main-looper clock by one second so delayed main-thread work from
    // connecting gets to run.
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    waitFor(() -> sent("disable-dns-filter") == 1);
  }

  @Test
  public void engineEventsShowErrorsAndReconnect() {
    connect();
    Events.register(this);
    manager().vpnCallback.onError(new IOException("tun0 is down"));
    // getNextStartedActivity consumes the recorded intent, so each check sees the next one.
    Intent shown = shadowOf(app).getNextStartedActivity();
    assertEquals(TunErrorActivity.class.getName(), shown.getComponent().getClassName());
    assertTrue(shown.getStringExtra("message").contains("tun0 is down"));
    // An engine error shows the message, drops the link and reconnects by itself.
    waitFor(() -> events.contains(ConnectionState.DISCONNECTED) && manager().getState() == ConnectionState.CONNECTED);

    events.clear();
    // A reset request goes through the same drop-and-reconnect cycle.
    manager().vpnCallback.onResetRequired();
    waitFor(() -> events.contains(ConnectionState.DISCONNECTED) && manager().getState() == ConnectionState.CONNECTED);
  }

  @Test
  public void refusedConnectionStartShowsAdThenConnects() {
    boot();
    manager().selectCountry(country("NL"));
    ConnectorService.start(app);
    // peek waits without consuming, so the intent is still there for the check on the next line.
    waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
    assertEquals(AdMobActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    // The refused connection start leaves the app waiting on the ad.
    assertNotEquals(ConnectionState.CONNECTED, manager().getState());

    // Robolectric only records the started activity, so the test builds its own AdMobActivity and
    // drives it through finish and destroy, which calls refreshStatus.
    ActivityController<AdMobActivity> ad = Robolectric.buildActivity(AdMobActivity.class).setup();
    ad.get().finish();
    ad.pause().stop().destroy();
    waitFor(() -> manager().getState() == ConnectionState.CONNECTED);
    // The connect that resumes keeps the NL choice made before the ad.
    assertEquals("NL Amsterdam", manager().getCurrentSession().displayName);
  }
}

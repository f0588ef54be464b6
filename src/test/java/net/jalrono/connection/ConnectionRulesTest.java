/*
 * Checks how ConnectionManager restores the saved selection, how its server status follows the
 * connections-free answer and the certificate file's age, and when ConnectorService stops on its
 * own, along with the notification it leaves under id 1919.
 */
package net.jalrono.connection;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import btssapp.vpn.vpnfree.App;
import btssapp.vpn.vpnfree.AppTest;
import btssapp.vpn.vpnfree.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import net.jalrono.connection.ConnectionManager.ServerState;
import net.jalrono.connection.model.Country;
import net.jalrono.settings.Settings;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ConnectionRulesTest extends AppTest {
  private final Application app = RuntimeEnvironment.getApplication();

  @Test
  public void restoresSavedCountryAndServer() {
    // Written before boot so the manager finds them when it loads.
    Settings.putString("net.jalrono.selected_country_code", "DE");
    Settings.putString("net.jalrono.selected_server_id", "de-2");
    boot();
    Country country = App.getConnectionManager().getSelectedCountry();
    assertEquals("DE", country.code);
    assertEquals("de-2", country.getSelectedServer().id);
  }

  @Test
  public void serverStatusFollowsListAndCertificateAge() throws Exception {
    final ConnectionManager manager = App.getConnectionManager();
    // Before boot no server list is held, so the status is NO_DATA.
    assertEquals(ServerState.NO_DATA, manager.getServerStatus());
    boot();
    // An eight-day-old certificate is fetched again after resetState: a second openvpn-cert
    // request rewrites the file, so its modification time falls within the last minute.
    cert().setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(8));
    manager.resetState();
    waitFor(() -> sent("openvpn-cert") == 2 && cert().lastModified() > System.currentTimeMillis() - 60000
        && manager.getServerStatus() == ServerState.AVAILABLE);

    // apiCallback is private; it is taken by reflection so that answers can be fed to the manager
    // directly.
    Field field = ConnectionManager.class.getDeclaredField("apiCallback");
    field.setAccessible(true);
    ConnectionListener listener = (ConnectionListener) field.get(manager);
    // The same username with no countries gives NO_COUNTRIES, and a service started at that point
    // stops by itself, showing the cannot-connect-to-country text.
    listener.onConnectionsFree(App.getAuthSession().getUsername(), "", new ArrayList<Country>());
    assertEquals(ServerState.NO_COUNTRIES, manager.getServerStatus());
    ConnectorService.start(app);
    waitFor(() -> !isRunning(ConnectorService.class));
    assertEquals(app.getString(R.string.cannot_connect_country), notificationText(1919));

    // A different username gives NO_CERT, even though the list is again empty.
    listener.onConnectionsFree("another", "", new ArrayList<Country>());
    assertEquals(ServerState.NO_CERT, manager.getServerStatus());
  }

  @Test
  public void connectorServiceStopsAfterThreeAttemptsOrWithoutInternet() {
    boot();
    // Without a certificate the service stops after three connection-error reports.
    cert().delete();
    ConnectorService.start(app);
    waitFor(() -> !isRunning(ConnectorService.class) && sent("connection-error") == 3);

    // Without a network the service stops, and the notification says there is no internet.
    goOffline();
    ConnectorService.start(app);
    waitFor(() -> !isRunning(ConnectorService.class));
    assertEquals(app.getString(R.string.no_internet), notificationText(1919));
  }
}

/*
 * Manages the VPN connection lifecycle. It loads countries, servers and credentials from the API,
 * picks a server, and drives one VpnConnector, either OpenVPN or direct, chosen once by
 * App.useOpenVpn. It publishes each state and progress change on the event bus. Connector
 * transitions come in through stateListener and go to setState, and OpenVPN phases come in through
 * vpnCallback. Every API reply lands in apiCallback, which fills serverList, the credentials and
 * the certificate path, then recomputes serverStatus. start() loads the list and the current IP
 * once, and delayed reloads and IP lookups run through ConnectionHandler.
 */
package net.jalrono.connection;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import btssapp.vpn.vpnfree.App;
import btssapp.vpn.vpnfree.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.jalrono.api.Callback;
import net.jalrono.auth.AuthSession;
import net.jalrono.connection.logging.VpnLog;
import net.jalrono.connection.model.ConnectionSession;
import net.jalrono.connection.model.Country;
import net.jalrono.connection.model.PresharedConfig;
import net.jalrono.connection.model.Server;
import net.jalrono.connection.openvpn.OpenVpnService;
import net.jalrono.connection.ui.TunErrorActivity;
import net.jalrono.payment.ui.AdMobActivity;
import net.jalrono.settings.Settings;
import net.jalrono.utils.Decoder;
import net.jalrono.utils.Events;
import net.jalrono.utils.FileUtils;
import net.jalrono.utils.WeakHandler;

import org.greenrobot.eventbus.Subscribe;

public class ConnectionManager {
  private static final String TAG = ConnectionManager.class.getSimpleName();

  private final Context context;
  private final ConnectionHandler handler;
  /**
   * These flags stop fetchIp and resetState from sending a second request while one is still
   * running. The matching success or error callback clears each flag.
   */
  private boolean fetchingIp;
  private boolean fetchingServers;
  /**
   * Set when a teardown should be followed by a new connection. The next DISCONNECTED in setState
   * calls connect(true) once and then clears the flag.
   */
  private boolean reconnectPending;
  private boolean started;

  private ConnectionState state;
  private ArrayList<Country> serverList;
  private final VpnConnector vpnConnector;
  /**
   * Stays NO_DATA until a server list has loaded. updateServerStatus recomputes it.
   */
  private ServerState serverStatus = ServerState.NO_DATA;
  /**
   * Counts only the countries from the API, not the AUTO entry that is put at the front of
   * serverList.
   */
  private int countryCount = 0;
  private String username, password, certPath;
  /**
   * AUTO makes connect pick the available country with the lowest ping.
   */
  private Country selectedCountry = Country.AUTO;

  private ConnectionSession currentSession;
  /**
   * Holds -1 until the first state change. After that it is 0 when disconnected or connected, and
   * 10 to 90 while connecting.
   */
  private int statusProgress = -1;
  private String statusText;

  public ConnectionManager(Context context) {
    this.context = context;

    this.handler = new ConnectionHandler(this);
    this.state = ConnectionState.DISCONNECTED;

    if (App.useOpenVpn) {
      this.vpnConnector = new OpenVpnConnector(this.context, stateListener);
    } else {
      this.vpnConnector = new DirectConnector(this.context, stateListener);
    }

    // The list is still null here, so this posts ServersLoaded with NO_DATA before any data
    // arrives.
    this.updateServerStatus();

    Events.register(this);
  }

  /**
   * Message 1 makes ConnectionHandler call resetState after the delay.
   */
  private void scheduleReset(int delay) {
    handler.sendEmptyMessageDelayed(1, delay);
  }

  private final VpnConnector.StateListener stateListener = new VpnConnector.StateListener() {
    @Override
    public void onStateChanged(ConnectionState newState) {
      setState(newState);
    }
  };

  /**
   * Applies a connector state. On DISCONNECTED or CONNECTED it cancels pending API calls and looks
   * up the IP again one second later. It then stores the state and posts StateEvent followed by
   * StatusEvent.
   */
  private void setState(ConnectionState newState) {
    switch (newState) {
      case DISCONNECTED:
        this.statusProgress = 0;
        this.statusText = null;
        App.getApi().cancelAll();
        scheduleFetchIp(1000);

        // Reads the old state before it is overwritten. A drop straight from CONNECTING counts as
        // a failed attempt and is reported using currentSession.
        if (state == ConnectionState.CONNECTING) {
          reportConnectionError();
        }

        // The state is stored first so that the setState(CONNECTING) call inside connect runs from
        // DISCONNECTED. newState then takes the resulting state, normally CONNECTING, so the store
        // below does not turn it back to DISCONNECTED. If connect finds no country, the state
        // stays DISCONNECTED.
        if (reconnectPending) {
          this.state = newState;
          connect(true);
          reconnectPending = false;
          newState = state;
        }
        break;
      case CONNECTED:
        this.statusProgress = 0;
        this.statusText = context.getString(R.string.connected);
        App.getApi().cancelAll();
        scheduleFetchIp(1000);
        Settings.increment("net.jalrono.success_connect_count");
        break;
      case CONNECTING:
        this.statusProgress = 10;
        this.statusText = context.getString(R.string.connecting);
        break;
    }

    this.state = newState;

    Events.post(new StateEvent(this.state));
    Events.post(new StatusEvent(this.statusProgress, this.statusText));
  }

  /**
   * Message 3 makes ConnectionHandler call fetchIp after the delay.
   */
  private void scheduleFetchIp(int delay) {
    handler.sendEmptyMessageDelayed(3, delay);
  }

  /**
   * Listener for OpenVpnService events. Its phase names map onto progress steps, and its errors
   * lead to a disconnect.
   */
  public final OpenVpnService.Listener vpnCallback = new OpenVpnService.Listener() {
    @Override
    public void onDisconnected() {
      // Skipped when already disconnected, so that setState does not post again or schedule
      // another IP lookup.
      if (state != ConnectionState.DISCONNECTED) {
        setState(ConnectionState.DISCONNECTED);
      }
    }

    @Override
    public void onStateChanged(String phase) {
      // The phases advance progress as WAIT 20, AUTH 40, GET_CONFIG 60, ASSIGN_IP 80 and
      // ADD_ROUTES 90. An unknown phase keeps the previous values and posts them again. CONNECTED
      // goes through setState, which sets progress to 0 before the post below.
      switch (phase) {
        case "WAIT":
          statusProgress = 20;
          statusText = context.getString(R.string.state_wait);
          break;
        case "AUTH":
          statusProgress = 40;
          statusText = context.getString(R.string.state_auth);
          break;
        case "GET_CONFIG":
          statusProgress = 60;
          statusText = context.getString(R.string.state_get_config);
          break;
        case "ASSIGN_IP":
          statusProgress = 80;
          statusText = context.getString(R.string.state_assign_ip);
          break;
        case "ADD_ROUTES":
          statusProgress = 90;
          statusText = context.getString(R.string.state_add_routes);
          break;
        case "CONNECTED":
          setState(ConnectionState.CONNECTED);
          break;
      }

      Events.post(new StatusEvent(statusProgress, statusText));
    }

    @Override
    public void onError(Throwable e) {
      TunErrorActivity.start(context, e.toString());
      disconnect();
    }

    @Override
    public void onAntiDpiRequired() {
      // Anti-DPI is stored before the teardown, so the reconnect triggered by reconnectPending
      // goes through connectToServer and fetches a pre-shared config.
      Settings.putBoolean("net.jalrono.use_antidpi", true);
      disconnect();
      reconnectPending = true;
    }

    @Override
    public void onCertificateInvalid() {
      Toast.makeText(context, R.string.certificate_is_not_valid, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onResetRequired() {
      ((OpenVpnConnector) vpnConnector).reset();
      disconnect();
      reconnectPending = true;
    }
  };

  /**
   * When anti-DPI is on or the server needs a config, this requests a pre-shared config, and the
   * connection continues in onPresharedConfig. Otherwise it connects at once, using the host and
   * port with the cert for OpenVPN, or the proxy port and credentials for direct mode.
   * currentSession must already be set.
   */
  private void connectToServer(Server server) {
    if (Settings.getBoolean("net.jalrono.use_antidpi", false) || server.needsConfig) {
      final boolean useUdp = Settings.getBoolean("net.jalrono.use_udp", false);
      App.getApi().getPresharedConfig(server.id, useUdp ? "udp" : "tcp", apiCallback);
    } else {
      VpnLog.logMessage("**************** N E W  S E S S I O N ****************");

      if (App.useOpenVpn) {
        vpnConnector.connect(OpenVpnConnector.Profile.create(server.host, server.port, currentSession.displayName, certPath, Settings.getBoolean("net.jalrono.use_udp", false)));
      } else {
        vpnConnector.connect(new DirectConnector.Options(
            Settings.getString("net.jalrono.use_antidpi", "0"),
            server.host, server.proxyPort,
            username, password
        ));
      }
    }
  }

  public List<Country> getServerList() {
    return serverList;
  }

  public Country getSelectedCountry() {
    return selectedCountry;
  }

  public ServerState getServerStatus() {
    return this.serverStatus;
  }

  /**
   * Returns the AVAILABLE country with the lowest ping, or null when the list is missing or
   * nothing is available. The AUTO entry is scanned too and faces the same status test. The strict
   * comparison keeps the first of equal pings: for pings 120, 80 and 80, the first 80 wins.
   */
  public Country findBestCountry() {
    int minPing = Integer.MAX_VALUE;
    Country result = null;

    if (serverList != null && serverList.size() > 0) {
      for (Country country : serverList) {
        if (country.status == Country.Status.AVAILABLE && country.ping < minPing) {
          minPing = country.ping;
          result = country;
        }
      }
    }

    return result;
  }

  public ConnectionSession getCurrentSession() {
    return this.currentSession;
  }

  public ConnectionState getState() {
    return state;
  }

  public int getStatusProgress() {
    return this.statusProgress;
  }

  public String getStatusText() {
    return statusText;
  }

  /**
   * Receives every API reply the manager asks for. Each reply clears its in-flight flag, or acts
   * only while the state is still CONNECTING.
   */
  private final Callback apiCallback = new ConnectionListener() {
    @Override
    public void onConnectionsFree(String username, String password, ArrayList<Country> servers) {
      fetchingServers = false;
      serverList = new ArrayList<>();
      serverList.add(Country.AUTO);
      serverList.addAll(servers);

      Events.post(new SessionEvent());

      countryCount = servers.size();

      String selectedCountryCode = Settings.getString("net.jalrono.selected_country_code", null);
      String selectedServerId = Settings.getString("net.jalrono.selected_server_id", null);

      for (Country country : servers) {
        // If no available country matches the saved code, selectedCountry stays AUTO as resetState
        // left it, and the AUTO code is saved below.
        if (country.status == Country.Status.AVAILABLE && country.code.equals(selectedCountryCode)) {
          selectedCountry = country;

          for (Server entry : country.servers) {
            if (entry.id.equals(selectedServerId)) {
              country.selectServer(entry);
            }
          }
        }
      }

      Settings.putString("net.jalrono.selected_country_code", selectedCountry.code);

      ConnectionManager.this.username = username;
      ConnectionManager.this.password = password;
      certPath = OpenVpnConnector.getCertPath(context, username);

      if (!hasValidCert()) {
        // The cert request answers in onCert, which writes the file and recomputes the status.
        // Until then the status below is NO_CERT.
        App.getApi().fetchOpenvpnCert(this);
      }

      updateServerStatus();
    }

    @Override
    public void onIpInfo(String countryCode, String city, boolean isVpn, String ip) {
      fetchingIp = false;

      // On a VPN address with malware protection turned off in settings, this asks the API to
      // disable the DNS filter. On a non-VPN address it posts ServersRefreshed.
      if (isVpn) {
        if (!Settings.getBoolean("net.jalrono.enable_malware_protection", true)) {
          App.getApi().disableDnsFilter(this);
        }
      } else {
        Events.post(new ServersRefreshed());
      }
    }

    @Override
    public void onCert(byte[] cert) {
      if (!FileUtils.writeBytes(certPath, cert)) {
        VpnLog.logError(TAG, "Failed to write openvpn cert");
      }

      updateServerStatus();
    }

    @Override
    public void onPresharedConfig(PresharedConfig config) {
      // The decoded key is written to disk before connecting, since the key profile reads it from
      // that path. If the user stopped connecting meanwhile, the state drops to DISCONNECTED
      // instead.
      final String preSharedKey = Decoder.decode(config.key);

      if (!FileUtils.writeString(OpenVpnConnector.getPreSharedKeyPath(context), preSharedKey)) {
        VpnLog.logError(TAG, "Failed to write pre-shared key");
      }

      if (state == ConnectionState.CONNECTING) {
        vpnConnector.connect(OpenVpnConnector.Profile.createWithKey(config.remote, config.port, currentSession.displayName,
            config.ip, Settings.getBoolean("net.jalrono.use_udp", false)));
      } else {
        setState(ConnectionState.DISCONNECTED);
      }
    }

    @Override
    public void onConnectionStartError() {
      if (state == ConnectionState.CONNECTING) {
        // The failure is shown only while still connecting. A reply that arrives after the user
        // cancelled is ignored.
        AdMobActivity.start(context);
      }
    }

    @Override
    public void onCertError(int errorCode) {
    }

    @Override
    public void onConnectionStarted() {
      // The API accepted the start, so the connection proceeds to currentSession's server.
      reconnectIfConnecting();
    }

    @Override
    public void onIpError() {
      fetchingIp = false;
    }

    @Override
    public void onConnectionsFreeError(int errorCode) {
      fetchingServers = false;
    }

    @Override
    public void onPresharedConfigError() {
      // Ends the attempt. Because the state was CONNECTING, setState also reports the connection
      // error.
      if (state == ConnectionState.CONNECTING) {
        setState(ConnectionState.DISCONNECTED);
      }
    }
  };

  /**
   * Direct mode needs no cert. In OpenVPN mode, the file at certPath must exist, be non-empty and
   * have been modified less than 7 days ago. A cert written 8 days ago fails, which gives NO_CERT
   * and a new fetch on the next list load.
   */
  private boolean hasValidCert() {
    final boolean result;

    if (!App.useOpenVpn) {
      result = true;
    } else {
      if (certPath == null) {
        result = false;
      } else {
        // The certificate has to be renewed once it is a week old
        File certFile = new File(certPath);
        result = certFile.exists() && certFile.length() > 0
            && (System.currentTimeMillis() - certFile.lastModified() < TimeUnit.DAYS.toMillis(7));
      }
    }

    return result;
  }

  /**
   * The first failing check decides the status, in the order list, then cert, then countries.
   * ServersLoaded is posted every time, even when the status did not change.
   */
  private void updateServerStatus() {
    if (serverList == null) {
      this.serverStatus = ServerState.NO_DATA;
    } else if (!hasValidCert()) {
      this.serverStatus = ServerState.NO_CERT;
    } else if (countryCount == 0) {
      this.serverStatus = ServerState.NO_COUNTRIES;
    } else {
      this.serverStatus = ServerState.AVAILABLE;
    }

    Events.post(new ServersLoaded());
  }

  private void reconnectIfConnecting() {
    // Does nothing unless an attempt is in progress with a session, so repeated calls while idle
    // are harmless.
    if (state == ConnectionState.CONNECTING && currentSession != null) {
      connectToServer(currentSession.server);
    }
  }

  /**
   * Acts only when the country code or its selected server differs from the current choice. Both
   * countries must return a selected server. An active connection is torn down with
   * reconnectPending set, so it comes back on the new choice.
   */
  public void selectCountry(Country country) {
    if (!selectedCountry.code.equals(country.code)
        || !selectedCountry.getSelectedServer().id.equals(country.getSelectedServer().id)
        ) {
      selectedCountry = country;
      Settings.putString("net.jalrono.selected_country_code", selectedCountry.code);

      if (state != ConnectionState.DISCONNECTED) {
        disconnect();
        reconnectPending = true;
      }
    }
  }

  /**
   * Resolves AUTO to the best country and uses its selected server, or its default server when the
   * selection is Server.NONE. It then creates currentSession and enters CONNECTING. With viaApi,
   * the API start call comes first and continues in onConnectionStarted. Without it, the server is
   * connected at once. Nothing happens when no country is available.
   */
  public void connect(boolean viaApi) {
    Country country = selectedCountry;
    boolean autoSelected = false;

    if (Country.AUTO.equals(selectedCountry)) {
      country = findBestCountry();
      autoSelected = true;
    }

    if (country != null) {
      Server server = country.getSelectedServer();
      Server defaultServer = country.getDefaultServer();

      if (server.equals(Server.NONE)) {
        server = defaultServer;
      }

      if (server != null) {
        // The default server id travels with the session as the fallback id for the start call and
        // for error reports.
        currentSession = new ConnectionSession(country, server, defaultServer.id, autoSelected);
        setState(ConnectionState.CONNECTING);

        if (viaApi) {
          App.getApi().startConnection(server.id, autoSelected, defaultServer.id, apiCallback);
        } else {
          connectToServer(server);
        }
      }
    }
  }

  private void reportConnectionError() {
    App.getApi().reportConnectionError(currentSession.server.id, currentSession.autoSelected,
        currentSession.udp ? "udp" : "tcp",
        currentSession.fallbackServerId, currentSession.server.port);
  }

  /**
   * Only forwards to the connector. The DISCONNECTED state arrives later through stateListener.
   */
  public void disconnect() {
    if (state != ConnectionState.DISCONNECTED) {
      vpnConnector.disconnect();
    }
  }

  public void stopService() {
    ConnectorService.stop(context);
  }

  public void connectAuto() {
    // Connects to the server directly, without the API start call.
    connect(false);
  }

  public void refreshStatus() {
    reconnectIfConnecting();
  }

  /**
   * Clears the list, credentials and selection, then reloads free openvpn connections.
   * fetchingServers blocks duplicates until the success or error reply arrives. serverStatus is
   * not recomputed until that reply.
   */
  public void resetState() {
    if (!fetchingServers) {
      fetchingServers = true;
      this.serverList = null;
      this.countryCount = 0;
      this.selectedCountry = Country.AUTO;
      this.username = this.password = null;
      App.getApi().getConnectionsFree("openvpn", apiCallback);
    }
  }

  public void fetchIp() {
    if (!fetchingIp) {
      fetchingIp = true;
      App.getApi().getIp(apiCallback);
    }
  }

  @Subscribe
  public void onEvent(AuthSession.SessionResetEvent ev) {
    // After a session reset, the server list is reloaded 2 seconds later.
    scheduleReset(2000);
  }

  public void start() {
    // Runs once per instance. Later calls do nothing even after resetState has run.
    if (!started) {
      started = true;
      resetState();
      fetchIp();
    }
  }

  /**
   * Runs deferred work for the manager, where message 1 calls resetState and message 3 calls
   * fetchIp.
   */
  private static class ConnectionHandler extends WeakHandler<ConnectionManager> {
    public ConnectionHandler(ConnectionManager instance) {
      super(instance);
    }

    @Override
    public void handleMessage(ConnectionManager instance, int what, Bundle data) {
      switch (what) {
        case 1:
          instance.resetState();
          break;
        case 3:
          instance.fetchIp();
          break;
      }
    }
  }

  /**
   * Carries the progress and text shown to the user. The text is null after a disconnect.
   */
  public static class StatusEvent {
    public final int progress;
    public final String text;

    public StatusEvent(int progress, String text) {
      this.progress = progress;
      this.text = text;
    }
  }

  public static class StateEvent {
    public final ConnectionState state;
    public StateEvent(ConnectionState state) {
      this.state = state;
    }
  }

  public static class SessionEvent { }
  public static class ServersLoaded { }
  public static class ServersRefreshed { }

  public enum ConnectionState {
    DISCONNECTED,
    DISCONNECTING,
    CONNECTING,
    CONNECTED
  }

  public enum ServerState {
    AVAILABLE,
    NO_DATA,
    NO_CERT,
    NO_COUNTRIES
  }
}

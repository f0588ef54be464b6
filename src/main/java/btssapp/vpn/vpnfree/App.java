/*
 * Builds the app's shared parts once per process and hands them out through static getters: the
 * API address store, the API service, the login session and the connection manager. The manager's
 * start() runs only after all four exist, and connectivity broadcasts reach NetworkState from then
 * on. The getters read the instance set in onCreate, so they must not be called before the
 * Application is created.
 */
package btssapp.vpn.vpnfree;

import android.app.Application;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import net.jalrono.api.ApiService;
import net.jalrono.auth.AuthSession;
import net.jalrono.connection.ConnectionManager;
import net.jalrono.uris.ApiUriStore;
import net.jalrono.utils.NetworkState;

public class App extends Application {

    /**
     * Picks the tunnel: true runs OpenVpnConnector, false DirectConnector.
     */
    public static boolean useOpenVpn = true;

    private static App instance;

    private ApiUriStore uriStore;
    private ApiService api;
    private AuthSession authSession;
    private ConnectionManager connectionManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the parts are built, because Settings and anything else that goes through
        // App.getInstance() would otherwise see null.
        instance = this;

        uriStore = new ApiUriStore(this);
        api = new ApiService(this);
        authSession = new AuthSession();
        connectionManager = new ConnectionManager(this);
        connectionManager.start();

        registerReceiver(new NetworkState(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static App getInstance() {
        return instance;
    }

    public static ApiService getApi() {
        return instance.api;
    }

    public static ApiUriStore getUriStore() {
        return instance.uriStore;
    }

    public static AuthSession getAuthSession() {
        return instance.authSession;
    }

    public static ConnectionManager getConnectionManager() {
        return instance.connectionManager;
    }

    public boolean isLoggedIn() {
        return authSession.isTokenValid();
    }

    /**
     * Same call as refreshToken: both go through AuthSession.refresh.
     */
    public void login() {
        authSession.refresh();
    }

    public void refreshToken() {
        authSession.refresh();
    }

    public void invalidateToken() {
        authSession.resetSession();
    }
}

/*
 * Sends the app's API requests and holds back those that cannot go out yet. Each public method
 * builds a Request for one of the static ApiCommands and passes it to dispatch. Offline requests
 * go into a pending queue, and PRIVATE requests made while logged out go into a deferred queue.
 * The retry policy, given to ApiClient, counts attempts and either resends, parks or gives up. A
 * periodic timer and network-change events flush the pending queue, and a login-success event
 * flushes the deferred queue.
 */
package net.jalrono.api;

import android.content.Context;
import android.os.Build;

import btssapp.vpn.vpnfree.App;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import net.jalrono.api.client.ApiClient;
import net.jalrono.api.client.ApiHandler;
import net.jalrono.api.model.ApiCommand;
import net.jalrono.api.model.QueuedRequest;
import net.jalrono.api.model.Request;
import net.jalrono.api.response.ResponseHandler;
import net.jalrono.api.response.ResponseParser;
import net.jalrono.auth.AuthSession;
import net.jalrono.utils.Events;
import net.jalrono.utils.NetworkState;
import net.jalrono.utils.PeriodicTimer;
import net.jalrono.utils.ThreadUtils;

import org.greenrobot.eventbus.Subscribe;

public class ApiService {

    /**
     * Each command pairs a numeric id and path with an HTTP method, an access level and a scope.
     * In dispatch, PRIVATE commands need a logged-in session, while PUBLIC ones are sent at once.
     * All of them use the five-argument constructor, so none is marked retryable.
     */
    public static final ApiCommand tokenRenew;
    public static final ApiCommand register;

    public static final ApiCommand connectionsFree;
    public static final ApiCommand openvpnCert;

    public static final ApiCommand ip;
    public static final ApiCommand presharedConfig;
    public static final ApiCommand connectionStart;
    public static final ApiCommand connectionError;

    public static final ApiCommand disableDnsFilter;

    static {
        tokenRenew = new ApiCommand(12, "token-renew", ApiCommand.HttpMethod.POST,
                ApiCommand.Access.PUBLIC, ApiCommand.Scope.EXTERNAL);
        register = new ApiCommand(13, "register", ApiCommand.HttpMethod.POST,
                ApiCommand.Access.PUBLIC, ApiCommand.Scope.EXTERNAL);

        connectionsFree = new ApiCommand(21, "connections-free", ApiCommand.HttpMethod.GET,
                ApiCommand.Access.PRIVATE, ApiCommand.Scope.EXTERNAL);
        openvpnCert = new ApiCommand(22, "openvpn-cert", ApiCommand.HttpMethod.GET,
                ApiCommand.Access.PRIVATE, ApiCommand.Scope.EXTERNAL);

        ip = new ApiCommand(23, "ip", ApiCommand.HttpMethod.GET,
                ApiCommand.Access.PRIVATE, ApiCommand.Scope.EXTERNAL);
        presharedConfig = new ApiCommand(28, "preshared-config", ApiCommand.HttpMethod.GET,
                ApiCommand.Access.PRIVATE, ApiCommand.Scope.EXTERNAL);
        connectionStart = new ApiCommand(29, "connection-start", ApiCommand.HttpMethod.GET,
                ApiCommand.Access.PRIVATE, ApiCommand.Scope.EXTERNAL);
        connectionError = new ApiCommand(210, "connection-error", ApiCommand.HttpMethod.GET,
                ApiCommand.Access.PRIVATE, ApiCommand.Scope.EXTERNAL);

        // The only INTERNAL-scoped command. Because it is PUBLIC, it never waits for login.
        disableDnsFilter = new ApiCommand(212, "disable-dns-filter", ApiCommand.HttpMethod.GET,
                ApiCommand.Access.PUBLIC, ApiCommand.Scope.INTERNAL);
    }

    /**
     * pendingQueue holds requests waiting for connectivity or a timer tick. deferredQueue holds
     * PRIVATE requests waiting for login. Each queue is guarded by synchronizing on the list
     * itself.
     */
    private final List<QueuedRequest> pendingQueue, deferredQueue;

    private final Context context;

    private final ApiHandler transport;
    private final PeriodicTimer retryTimer;
    private final ResponseHandler responseHandler;
    public final String userAgent;

    /**
     * Decides what happens to a request after each result it gets back. It changes the Request's
     * shared attempts counter, so the count carries across resends and trips through the queues.
     */
    private final ApiHandler.ResultCallback retryPolicy = new ApiHandler.ResultCallback() {
        @Override
        public void onResult(boolean noInternet, Request r, ApiHandler t, ResponseHandler h,
                             Callback cb) {
            r.attempts++;

            // Give up after 25 attempts; every fifth attempt waits in the pending queue
            if (r.attempts >= 25) {
                h.handleFailure(r, 0, cb);
                return;
            }

            if (r.attempts % 5 == 0) {
                queuePending(r, t, h, cb);
            }
            else {
                // With no internet, waits before resending so that four quick retries are not used
                // up at once.
                if (noInternet) {
                    ThreadUtils.sleep(1000L);
                }
                dispatch(r, t, h, cb);
            }
        }
    };

    public ApiService(Context context) {
        this.context = context;

        // If the locale cannot be read, the country stays "unknown".
        String country = "unknown";
        try {
            Locale l = context.getResources().getConfiguration().locale;
            country = l.getCountry().toLowerCase(Locale.US);
        }
        catch (Exception ignored) {
        }

        int sdk = Build.VERSION.SDK_INT;
        String hw = "unknown";
        // The result is a comma-joined string, for example "andr-free,us,4,30,unknown" with
        // country us and SDK 30.
        userAgent = "andr-free," +
                country + "," +
                "4," +
                sdk + "," +
                hw;

        responseHandler = new ResponseParser();
        // The transport is given retryPolicy, which routes its results back into dispatch and
        // queuePending.
        transport = new ApiClient(retryPolicy);

        pendingQueue = new LinkedList<>();
        deferredQueue = new LinkedList<>();

        // On each tick, requests parked in the pending queue are sent again.
        retryTimer = new PeriodicTimer(10000, new PeriodicTimer.Listener() {
            @Override
            public void onTick() {
                flushPending();
            }
        });

        // Starts only when online. Otherwise the first connected StateEvent starts it.
        if (NetworkState.isConnected(this.context)) {
            retryTimer.start();
        }

        // Registration is needed for the two @Subscribe onEvent methods to receive login and
        // network events.
        Events.register(this);
    }

    private void queuePending(Request r, ApiHandler t, ResponseHandler h, Callback cb) {
        synchronized (pendingQueue) {
            pendingQueue.add(new QueuedRequest(r, t, h, cb));
        }
    }

    private void dispatch(Request r, ApiHandler t, ResponseHandler h, Callback cb) {
        // Checks run in this order: connectivity first, then login. An offline PRIVATE request
        // therefore lands in pending, not deferred.
        if (!NetworkState.isConnected(context)) {
            queuePending(r, t, h, cb);
            return;
        }

        if (r.command.access == ApiCommand.Access.PRIVATE && !App.getInstance().isLoggedIn()) {
            synchronized (deferredQueue) {
                deferredQueue.add(new QueuedRequest(r, t, h, cb));
            }
            // Starts a login. The deferred requests are sent again only when LoginSuccessEvent
            // arrives.
            App.getInstance().login();
        }
        else {
            t.send(r, h, cb);
        }
    }

    private void enqueue(ApiCommand c, Callback cb) {
        dispatch(new Request(c), transport, responseHandler, cb);
    }

    private void enqueue(Request r, Callback cb) {
        dispatch(r, transport, responseHandler, cb);
    }

    private void flushPending() {
        List<QueuedRequest> pending;

        synchronized (pendingQueue) {
            // Copies the queue and clears it under the lock, then dispatches outside it. A request
            // that dispatch queues again goes into the emptied queue and is not picked up again in
            // this pass.
            pending = new ArrayList<>(pendingQueue);
            pendingQueue.clear();
        }

        for (QueuedRequest qr : pending) {
            dispatch(qr.request, qr.transport, qr.handler, qr.callback);
        }
    }

    private void flushDeferred() {
        synchronized (deferredQueue) {
            // Each deferred request goes back through dispatch, so it is checked again for
            // connectivity and login.
            for (QueuedRequest qr : deferredQueue) {
                dispatch(qr.request, qr.transport, qr.handler, qr.callback);
            }
            deferredQueue.clear();
        }
    }

    public void cancelAll() {
        if (transport instanceof ApiClient) {
            ((ApiClient) transport).evictConnections();
        }
    }

    public void getPresharedConfig(String serverId, String protocol, Callback cb) {
        Request r = new Request(presharedConfig);
        r.addParam("serverId", serverId);
        r.addParam("protocol", protocol);
        enqueue(r, cb);
    }

    /**
     * Goes straight to the transport, skipping the connectivity check, the login deferral and the
     * queues in dispatch.
     */
    public void download(String url, ApiCallback cb) {
        transport.fetch(url, cb);
    }

    public void reportConnectionError(String serverId,
                                      boolean isAutoSelectedCountry,
                                      String proto,
                                      String cipher,
                                      String port) {
        Request r = new Request(connectionError);
        r.addParam("serverId", serverId);
        r.addParam("isAutoSelectedCountry", String.valueOf(isAutoSelectedCountry));
        r.addParam("proto", proto);
        // The cipher value is sent under the key "type".
        r.addParam("type", cipher);
        r.addParam("port", port);
        // No callback is passed, so no caller is told of the result.
        enqueue(r, null);
    }

    public void startConnection(String serverId, boolean isAutoSelectedCountry,
                                String autoServerId, Callback cb) {
        Request r = new Request(connectionStart);
        r.addParam("serverId", serverId);
        r.addParam("isAutoSelectedCountry", String.valueOf(isAutoSelectedCountry));
        r.addParam("autoServerId", autoServerId);
        enqueue(r, cb);
    }

    public void fetchOpenvpnCert(Callback cb) {
        enqueue(openvpnCert, cb);
    }

    public void renewToken(String permanentToken, Callback cb) {
        Request r = new Request(tokenRenew);
        r.addParam("permanentToken", permanentToken);
        enqueue(r, cb);
    }

    public void registerDevice(String deviceId, Callback cb) {
        Request r = new Request(register);
        r.addParam("deviceId", deviceId);
        enqueue(r, cb);
    }

    public void getIp(Callback cb) {
        enqueue(ip, cb);
    }

    public void getConnectionsFree(String connProto, Callback cb) {
        Request r = new Request(connectionsFree);
        r.addParam("protocol", connProto);
        enqueue(r, cb);
    }

    public void disableDnsFilter(Callback cb) {
        enqueue(disableDnsFilter, cb);
    }

    @Subscribe
    public void onEvent(AuthSession.LoginSuccessEvent e) {
        flushDeferred();
    }

    @Subscribe
    public void onEvent(NetworkState.StateEvent e) {
        // Coming online flushes pending requests at once and resumes the timer. Going offline
        // stops the timer, so requests keep queueing until connectivity returns.
        if (e.connected) {
            flushPending();
            retryTimer.start();
        }
        else {
            retryTimer.stop();
        }
    }

}

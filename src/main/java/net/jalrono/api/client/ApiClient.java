/*
 * Builds and sends HTTP calls through one shared OkHttp client. send picks a base address from the
 * command scope: a ranked server entry from the URI store, or a configurable stats address. It
 * then adds the path, token, agent and parameters, and hands the reply to a ResponseHandler. Any
 * failure marks the used entry bad and reports false to the ResultCallback, together with this
 * client. fetch is a plain GET that passes the raw body to an ApiCallback.
 */
package net.jalrono.api.client;

import android.net.Uri;

import btssapp.vpn.vpnfree.App;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.jalrono.api.ApiCallback;
import net.jalrono.api.Callback;
import net.jalrono.api.model.ApiCommand;
import net.jalrono.api.model.Param;
import net.jalrono.api.model.Request;
import net.jalrono.api.response.ResponseHandler;
import net.jalrono.server.HostEntry;
import net.jalrono.server.ServerEntry;
import net.jalrono.settings.Settings;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Response;

public class ApiClient extends ApiHandler {
    private static final String TAG = ApiClient.class.getSimpleName();

    private OkHttpClient httpClient;
    /**
     * Receives every failed send, with this client and the original arguments, so the owner
     * decides what happens next.
     */
    private final ResultCallback callback;

    public ApiClient(ApiHandler.ResultCallback callback) {
        this.callback = callback;
        // Only HTTP/1.1 is negotiated on every connection this client opens.
        this.httpClient = new OkHttpClient.Builder()
            .protocols(Collections.singletonList(Protocol.HTTP_1_1))
            .build();
    }

    public void evictConnections() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on a separate thread so the caller does not wait while pooled sockets
                // close; later calls open fresh connections.
                httpClient.connectionPool().evictAll();
            }
        }).start();
    }

    @Override
    public void fetch(String url, final ApiCallback apiCallback) {
        okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder();
        try {
            // url throws on a string OkHttp cannot parse; the failure is then reported
            // synchronously and nothing is queued.
            requestBuilder.url(url);
        } catch (Exception e) {
            // malformed url
            apiCallback.onFailure();
            return;
        }
        okhttp3.Request request = requestBuilder.build();

        httpClient.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read for any status code, so an error page also reaches onResponse,
                // not onFailure.
                String body = response.body().string();
                apiCallback.onResponse(body);
            }

            @Override
            public void onFailure(Call call, IOException e) {
                apiCallback.onFailure();
            }
        });
    }

    @Override
    public void send(final Request request, final ResponseHandler handler, final Callback completion) {
        final ServerEntry usedEntry;

        String server = null;
        ApiCommand command = request.command;
        switch (command.scope) {
            case EXTERNAL:
                usedEntry = App.getUriStore().getBestUri();
                server = usedEntry.uri.replace("/call", "") + "/v2";
                break;
            case INTERNAL:
                usedEntry = null;
                server = Settings.getString("net.jalrono.stat_url", "https://stat.vpnservice.example");
                break;
            default:
                usedEntry = null;
        }

        Uri.Builder uriBuilder = Uri.parse(server).buildUpon();
        if (command.retryable) {
            // The path is a format string filled with the request token, e.g. path items/%s with
            // token abc gives items/abc. appendEncodedPath keeps its slashes as separators, while
            // appendPath below encodes the whole path as one segment.
            uriBuilder.appendEncodedPath(String.format(Locale.US, command.path, request.getToken()));
        } else {
            uriBuilder.appendPath(command.path);
        }

        okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder();

        requestBuilder.header("User-Agent", App.getApi().userAgent);
        if (usedEntry != null && usedEntry instanceof HostEntry) {
            // A HostEntry connects to its uri but presents its own host name in the Host header.
            requestBuilder.header("Host", ((HostEntry)usedEntry).host);
        }

        if (command.access == ApiCommand.Access.PRIVATE) {
            // Precondition: private commands need a live session token, otherwise this throws
            // before any network call.
            if (!App.getAuthSession().isTokenValid()) {
                throw new RuntimeException("Trying to send private request but token is null or expired");
            }
            uriBuilder.appendQueryParameter("token", App.getAuthSession().getToken());
        }
        uriBuilder.appendQueryParameter("agent", App.getApi().userAgent);

        List<Param> params = request.getParams();
        // GET parameters go into the query string; POST parameters become a form body, while token
        // and agent stay in the query.
        switch (command.method) {
            case GET:
                for (Param p : params) {
                    uriBuilder.appendQueryParameter(p.name, p.value);
                }
                break;
            case POST:
                FormBody.Builder formBuilder = new FormBody.Builder();
                for (Param p : params) {
                    formBuilder.add(p.name, p.value);
                }
                requestBuilder.post(formBuilder.build());
                break;
        }

        try {
            requestBuilder.url(uriBuilder.build().toString());
        } catch (Exception e) {
            if (usedEntry != null) {
                App.getUriStore().markBad(usedEntry);
            }
            // A URL that fails to build counts against the entry just like a network error.
            callback.onResult(false, request, this, handler, completion);
            return;
        }

        httpClient.newCall(requestBuilder.build()).enqueue(new okhttp3.Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                String body;
                try {
                    body = response.body().string();
                } catch (IOException e) {
                    retry(usedEntry, request, handler, completion);
                    return;
                }

                // A false return from the handler is treated the same as a transport error.
                if (!handler.handleResponse(request, response.code(), body, completion)) {
                    // response handler rejected the response
                    retry(usedEntry, request, handler, completion);
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                // communication error
                retry(usedEntry, request, handler, completion);
            }
        });
    }

    /**
     * Disables the entry in the URI store (there is none for internal calls) and reports false
     * with this client, leaving any resend to the ResultCallback.
     */
    private void retry(ServerEntry usedEntry, Request request, ResponseHandler handler, Callback completion) {
        if (usedEntry != null) {
            App.getUriStore().markBad(usedEntry);
        }
        callback.onResult(false, request, this, handler, completion);
    }
}

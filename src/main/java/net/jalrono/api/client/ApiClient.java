package net.jalrono.api.client;

import a.aa;
import a.e;
import a.f;
import a.p;
import a.v;
import a.w;
import a.y;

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

public class ApiClient extends ApiHandler {
    private static final String TAG = ApiClient.class.getSimpleName();

    private v httpClient;
    private final ResultCallback callback;

    public ApiClient(ApiHandler.ResultCallback callback) {
        this.callback = callback;
        this.httpClient = new v.a()
            .a(Collections.singletonList(w.HTTP_1_1))
            .a();
    }

    public void evictConnections() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                httpClient.o().a();
            }
        }).start();
    }

    @Override
    public void fetch(String url, final ApiCallback apiCallback) {
        y.a requestBuilder = new y.a();
        try {
            requestBuilder.a(url);
        } catch (Exception e) {
            // malformed url
            apiCallback.onComplete();
            return;
        }
        y request = requestBuilder.a();

        httpClient.a(request).a(new f() {
            @Override
            public void a(e call, aa response) throws IOException {
                String body = response.e().d();
                apiCallback.onError(body);
            }

            @Override
            public void a(e call, IOException e) {
                apiCallback.onComplete();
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
                server = "https://stat.vpnservice.example";
                break;
            default:
                usedEntry = null;
        }

        Uri.Builder uriBuilder = Uri.parse(server).buildUpon();
        if (command.retryable) {
            uriBuilder.appendEncodedPath(String.format(Locale.US, command.path, request.getToken()));
        } else {
            uriBuilder.appendPath(command.path);
        }

        y.a requestBuilder = new y.a();

        requestBuilder.b("User-Agent", App.getApi().userAgent);
        if (usedEntry != null && usedEntry instanceof HostEntry) {
            requestBuilder.b("Host", ((HostEntry)usedEntry).host);
        }

        if (command.access == ApiCommand.Access.PRIVATE) {
            if (!App.getAuthSession().isTokenValid()) {
                throw new RuntimeException("Trying to send private request but token is null or expired");
            }
            uriBuilder.appendQueryParameter("token", App.getAuthSession().getToken());
        }
        uriBuilder.appendQueryParameter("agent", App.getApi().userAgent);

        List<Param> params = request.getParams();
        switch (command.method) {
            case GET:
                for (Param p : request.getParams()) {
                    uriBuilder.appendQueryParameter(p.name, p.value);
                }
                break;
            case POST:
                p.a formBuilder = new p.a();
                for (Param p : params) {
                    formBuilder.a(p.name, p.value);
                }
                requestBuilder.a(formBuilder.a());
                break;
        }

        try {
            requestBuilder.a(uriBuilder.build().toString());
        } catch (Exception e) {
            if (usedEntry != null) {
                App.getUriStore().markBad(usedEntry);
            }
            callback.onResult(false, request, this, handler, completion);
            return;
        }

        httpClient.a(requestBuilder.a()).a(new f() {
            @Override
            public void a(e call, aa response) {
                String body;
                try {
                    body = response.e().d();
                } catch (IOException e) {
                    deliver(usedEntry, request, handler, completion);
                    return;
                }

                if (!handler.handleResponse(request, response.b(), body, completion)) {
                    // response handler rejected the response
                    deliver(usedEntry, request, handler, completion);
                }
            }

            @Override
            public void a(e call, IOException e) {
                // communication error
                deliver(usedEntry, request, handler, completion);
            }
        });
    }

    private void deliver(ServerEntry usedEntry, Request request, ResponseHandler handler, Callback completion) {
        if (usedEntry != null) {
            App.getUriStore().markGood(usedEntry);
        }
        callback.onResult(true, request, this, handler, completion);
    }
}

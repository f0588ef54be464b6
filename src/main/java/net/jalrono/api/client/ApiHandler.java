/*
 * Transport contract: fetch gets a raw URL body, send runs an API request, and ResultCallback
 * reports a send outcome together with the handler that ran it.
 */
package net.jalrono.api.client;

import net.jalrono.api.ApiCallback;
import net.jalrono.api.Callback;
import net.jalrono.api.model.Request;
import net.jalrono.api.response.ResponseHandler;

public abstract class ApiHandler {
    public interface ResultCallback {
        void onResult(boolean success, Request request, ApiHandler handler, ResponseHandler responseHandler, Callback callback);
    }

    public abstract void fetch(String url, final ApiCallback apiCallback);

    public abstract void send(final Request request, final ResponseHandler handler, final Callback completion);

}

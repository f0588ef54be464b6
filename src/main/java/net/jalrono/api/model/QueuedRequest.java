/*
 * Bundles a request with the transport, response handler and callback it was first dispatched
 * with. A later flush then resends it through the same objects.
 */
package net.jalrono.api.model;

import net.jalrono.api.Callback;
import net.jalrono.api.client.ApiHandler;
import net.jalrono.api.response.ResponseHandler;

public class QueuedRequest {

    public final Request request;
    public final ApiHandler transport;
    public final ResponseHandler handler;
    public final Callback callback;

    public QueuedRequest(Request r, ApiHandler t, ResponseHandler h, Callback cb) {
        request = r;
        this.transport = t;
        this.handler = h;
        this.callback = cb;
    }
    
}

/*
 * Turns a request's result into calls on its Callback. The retry policy calls handleFailure with
 * code 0 when it gives up.
 */
package net.jalrono.api.response;

import net.jalrono.api.Callback;
import net.jalrono.api.model.Request;

public interface ResponseHandler {

    public boolean handleResponse(Request r, int code, String body, Callback cb);

    public void handleFailure(Request r, int code, Callback cb);

}

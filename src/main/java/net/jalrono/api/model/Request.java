/*
 * Holds one call to an ApiCommand: an ordered list of key-value params and an attempts count that
 * starts at 0. The retry logic increases that count after each result, and toString shows the
 * path, params and attempts.
 */
package net.jalrono.api.model;

import java.util.ArrayList;
import java.util.List;

public class Request {

    public final ApiCommand command;
    private List<Param> params;
    public int attempts;
    private String token;

    public Request(ApiCommand c) {
        command = c;
        params = new ArrayList<Param>();
        attempts = 0;
    }

    /**
     * Returns the live list, so changes made by callers reach the request.
     */
    public List<Param> getParams() {
        return params;
    }

    public void addParam(String key, String value) {
        params.add(new Param(key, value));
    }

    public String getToken() {
        return token;
    }

    @Override
    public String toString() {
        return "Request{" +
                "command=" + command.path +
                ", params=" + params +
                ", attempts=" + attempts +
                '}';
    }

}

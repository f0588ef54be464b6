/*
 * Describes one API endpoint as an immutable value: its id, path, HTTP method, access level and
 * scope. The five-argument constructor sets retryable to false, and toString prints the id and
 * path, for example "12, token-renew".
 */
package net.jalrono.api.model;

import java.util.Locale;

public class ApiCommand {

    public static enum Scope {
        EXTERNAL,
        INTERNAL,
    }

    public static enum HttpMethod {
        GET,
        POST,
    }

    public static enum Access {
        PUBLIC,
        PRIVATE,
    }
    
    public final int id;
    public final String path;
    public final HttpMethod method;
    public final Access access;
    public final Scope scope;
    /**
     * Only the six-argument constructor can set this flag to true.
     */
    public final boolean retryable;

    public ApiCommand(int id, String path, HttpMethod method, Access access, Scope scope) {
        this(id, path, method, access, scope, false);
    }

    public ApiCommand(int id, String path, HttpMethod method, Access access, Scope scope,
                      boolean retryable) {
        this.id = id;
        this.path = path;
        this.method = method;
        this.access = access;
        this.scope = scope;
        this.retryable = retryable;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "%d, %s", id, path);
    }
}

package net.jalrono.api;

/**
 * Callback for download(), which fetches a URL directly rather than through an ApiCommand.
 */
public interface ApiCallback extends Callback {

    public void onResponse(String body);

    public void onFailure();
    
}

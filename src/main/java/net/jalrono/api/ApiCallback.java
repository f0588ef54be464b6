package net.jalrono.api;

/**
 * Callback for connect(), which fetches a URL directly rather than through an ApiCommand.
 */
public interface ApiCallback extends Callback {

    public void onError(String error);

    public void onComplete();
    
}

/*
 * Token request results: failure, an error status, a renewed token, or a full login with a
 * permanent token.
 */
package net.jalrono.auth;

import net.jalrono.api.Callback;

public interface TokenListener extends Callback {
    void onFailure();
    void onErrorCode(int status);
    void onTokenReceived(String token, int expiresInSeconds);
    void onLoginSuccess(String token, int expiresInSeconds, String permanentToken, boolean isPro, String username);
}

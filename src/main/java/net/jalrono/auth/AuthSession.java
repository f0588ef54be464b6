/*
 * Keeps the API session token, its expiry, a permanent token and the username in shared
 * preferences, and renews them on demand. refresh logs in with the permanent token when one is
 * stored; otherwise it registers the device by a generated id. The shared listener stores whatever
 * comes back and announces the outcome as events. The requesting flag allows one renewal at a
 * time, and every listener callback clears it.
 */
package net.jalrono.auth;

import android.content.SharedPreferences;
import android.text.TextUtils;

import btssapp.vpn.vpnfree.App;

import java.util.UUID;

import net.jalrono.api.Callback;
import net.jalrono.settings.Settings;
import net.jalrono.utils.Events;

public class AuthSession {

    protected String token;
    protected String username;
    protected String permanentToken;
    protected long tokenDeathTime;
    /**
     * Set before a renewal call and cleared in every listener callback; while it is true, further
     * login calls are ignored.
     */
    protected boolean requesting;

    protected Callback listener = new TokenListener() {

        private long deathTimeFor(int durationSeconds) {
            // A duration of 3600 s gives now + 3,540,000 ms; 60 s or less yields a time not after
            // now, so isTokenValid reports false at once.
            return System.currentTimeMillis() + ((durationSeconds - 60) * 1000L); // expire one minute early
        }

        @Override
        public void onFailure() {
            requesting = false;
            // was not able to get token
            Events.post(new AuthErrorEvent());
        }

        @Override
        public void onErrorCode(int code) {
            requesting = false;
            // 533 and 543 fall back to device registration, which can run because requesting was
            // cleared just above; 534 only posts a logout event and leaves stored tokens
            // untouched.
            switch (code) {
                case 533:
                case 543:
                    loginWithDeviceId();
                    break;
                case 534:
                    Events.post(new LogoutEvent());
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onTokenReceived(String token, int duration) {
            requesting = false;
            AuthSession.this.token = token;
            tokenDeathTime = deathTimeFor(duration);
            // Only the token and expiry change here; the permanent token and username keep their
            // stored values.
            saveToPrefs();
            Events.post(new LoginSuccessEvent());
        }

        @Override
        public void onLoginSuccess(String token, int duration, String permanentToken, boolean isPro, String username) {
            requesting = false;
            AuthSession.this.username = username;
            AuthSession.this.token = token;
            tokenDeathTime = deathTimeFor(duration);
            AuthSession.this.permanentToken = permanentToken;
            saveToPrefs();

            Events.post(new LoginSuccessEvent());
        }
    };

    public static class AuthErrorEvent {
    }

    public static class LoginSuccessEvent {
    }

    public static class LogoutEvent {
    }

    public static class SessionResetEvent {
    }

    public AuthSession() {
        // A still-valid stored token counts as logged in without any network call.
        loadFromPrefs();
        if (isTokenValid()) {
            Events.post(new LoginSuccessEvent());
        }
    }

    private void loginWithPermanentToken() {
        if (!requesting) {
            requesting = true;
            App.getApi().renewToken(permanentToken, listener);
        }
    }

    private String getOrCreateDeviceId() {
        String deviceId = Settings.getString("net.jalrono.token2", null);
        if (deviceId == null) {
            // Created once and persisted, so the same id is registered on every later login.
            deviceId = UUID.randomUUID().toString();
            Settings.putString("net.jalrono.token2", deviceId);
        }
        return deviceId;
    }

    public boolean isTokenValid() {
        // Needs both a non-empty token and an expiry later than now; a token loaded with death
        // time 0 is never valid.
        return !TextUtils.isEmpty(token) && tokenDeathTime > System.currentTimeMillis();
    }

    public String getToken() {
        return token;
    }

    public String getUsername() {
        return username;
    }

    public void refresh() {
        if (!TextUtils.isEmpty(permanentToken)) {
            loginWithPermanentToken();
        } else {
            loginWithDeviceId();
        }
    }

    public void loginWithDeviceId() {
        if (!requesting) {
            requesting = true;
            App.getApi().registerDevice(getOrCreateDeviceId(), listener);
        }
    }

    public void resetSession() {
        token = null;
        tokenDeathTime = 0;
        saveToPrefs();
        Events.post(new SessionResetEvent());

        // The token is cleared and saved before refreshing, so requests made before the reply see
        // no valid session.
        refresh();
    }

    public void logout() {
        // The permanent token and username remain, so a later refresh can renew without
        // registering the device again.
        token = null;
        tokenDeathTime = 0;
        saveToPrefs();
        Events.post(new LogoutEvent());
    }

    protected void loadFromPrefs() {
        SharedPreferences prefs = Settings.getPreferences();
        token = prefs.getString("net.jalrono.token", null);
        tokenDeathTime = prefs.getLong("net.jalrono.token_death_time", 0);
        permanentToken = prefs.getString("net.jalrono.token1", null);
        username = prefs.getString("net.jalrono.username", null);
    }

    protected void saveToPrefs() {
        SharedPreferences.Editor editor = Settings.getPreferences().edit();
        editor.putString("net.jalrono.token", token);
        editor.putLong("net.jalrono.token_death_time", tokenDeathTime);
        editor.putString("net.jalrono.token1", permanentToken);
        editor.putString("net.jalrono.username", username);
        editor.apply();
    }
}

/*
 * Checks how AuthSession recovers from a bad or missing permanent token, that error 534 ends the
 * session with a LogoutEvent, and that a token counts as expired one minute before its given
 * lifetime ends.
 */
package net.jalrono.auth;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import btssapp.vpn.vpnfree.App;
import btssapp.vpn.vpnfree.AppTest;

import net.jalrono.utils.Events;

import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;

public class AuthSessionTest extends AppTest {
  private boolean loggedOut;

  @Subscribe
  public void onEvent(AuthSession.LogoutEvent event) {
    loggedOut = true;
  }

  @Test
  public void unknownPermanentTokenRegistersAgainAnd534LogsOut() {
    boot();
    final AuthSession session = App.getAuthSession();
    session.permanentToken = "unknown";
    session.resetSession();
    // An unknown permanent token ends in a fresh registration, the second after the one during
    // boot, and the new permanent token replaces it.
    waitFor(() -> sent("register") == 2 && session.isTokenValid());
    assertNotEquals("unknown", session.permanentToken);

    session.permanentToken = null;
    // With no permanent token, resetSession also registers again, for a third time.
    session.resetSession();
    waitFor(() -> sent("register") == 3 && session.isTokenValid());

    // Subscribed only now, so only events from this point on set loggedOut.
    Events.register(this);
    ((TokenListener) session.listener).onErrorCode(534);
    assertTrue(loggedOut);
  }

  @Test
  public void tokenExpiresOneMinuteEarly() {
    TokenListener listener = (TokenListener) App.getAuthSession().listener;
    // A lifetime of 61 seconds counts as valid and 60 as already expired, so validity ends one
    // minute before the given expiry.
    listener.onTokenReceived("t1", 61);
    assertTrue(App.getAuthSession().isTokenValid());
    listener.onTokenReceived("t2", 60);
    assertFalse(App.getAuthSession().isTokenValid());
  }
}

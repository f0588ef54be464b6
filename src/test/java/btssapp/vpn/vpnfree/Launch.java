/*
 * Runs one connect-and-disconnect cycle of the app under Robolectric and prints what changes along
 * the way. show builds a line from the connection manager's server status, its state and the text
 * of notification 1943. It prints that line only when it differs from the last one printed, and
 * tells waitFor whether the state has reached the target. Status events reach onEvent once the
 * test has registered itself.
 */
package btssapp.vpn.vpnfree;

import net.jalrono.connection.ConnectionManager;
import net.jalrono.connection.ConnectorService;
import net.jalrono.utils.Events;

import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric against the stand-in API server, connects as the app does,
 * prints what a person would see, then disconnects. Run with: mvn -q test -Dtest=Launch
 */
public class Launch extends AppTest {
  /**
   * Empty at start, so the first line built, which is never empty, is always printed.
   */
  private String shown = "";

  private boolean show(ConnectionManager.ConnectionState until) {
    ConnectionManager manager = App.getConnectionManager();
    String text = "servers " + manager.getServerStatus() + " | " + manager.getState() + " | notification: "
        + notificationText(1943);
    if (!text.equals(shown)) {
      System.out.println(text);
      shown = text;
    }
    return manager.getState() == until;
  }

  @Subscribe
  public void onEvent(ConnectionManager.StatusEvent event) {
    System.out.println("  status: " + event.progress + "% " + event.text);
  }

  @Test
  public void run() {
    System.out.println("App: " + RuntimeEnvironment.getApplication().getClass().getName()
        + ", API server stand-in at " + server.base());
    boot();
    // Prints the state before the service starts; the result is ignored.
    show(null);
    Events.register(this);
    ConnectorService.start(RuntimeEnvironment.getApplication());
    waitFor(() -> show(ConnectionManager.ConnectionState.CONNECTED));
    System.out.println("Connected to " + App.getConnectionManager().getCurrentSession().displayName);
    ConnectorService.stop(RuntimeEnvironment.getApplication());
    waitFor(() -> show(ConnectionManager.ConnectionState.DISCONNECTED));
  }
}

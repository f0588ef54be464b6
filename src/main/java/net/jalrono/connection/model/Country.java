/*
 * Groups a country's servers and remembers which one the user picked, saving that server's id to
 * settings. Status follows from whether the list is empty, so AUTO, which has no servers, reports
 * NO_SERVERS.
 */
package net.jalrono.connection.model;

import java.util.Collections;
import java.util.List;

import net.jalrono.settings.Settings;

public class Country {
  /** The automatic choice: the best available country when connecting. */
  public static final Country AUTO = new Country("AUTO", false, Integer.MAX_VALUE, Collections.<Server>emptyList());

  public enum Status {
    AVAILABLE,
    NO_SERVERS
  }

  public final String code;
  public final List<Server> servers;
  public final Status status;
  /**
   * Holds the priority constructor argument; AUTO gets Integer.MAX_VALUE.
   */
  public final int ping;
  /**
   * Server.NONE until selectServer is called.
   */
  private Server selectedServer = Server.NONE;

  public Country(String code, boolean p2p, int priority, List<Server> servers) {
    this.code = code;
    this.servers = servers;
    this.status = servers.isEmpty() ? Status.NO_SERVERS : Status.AVAILABLE;
    this.ping = priority;
  }

  public void selectServer(Server server) {
    selectedServer = server;
    Settings.putString("net.jalrono.selected_server_id", server.id);
  }

  public Server getSelectedServer() {
    return selectedServer;
  }

  public Server getDefaultServer() {
    // Null when the country has no servers, as with AUTO.
    return servers.isEmpty() ? null : servers.get(0);
  }
}

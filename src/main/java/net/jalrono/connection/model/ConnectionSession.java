/*
 * Snapshot of one connection attempt. The UDP flag is read from settings when the session is
 * built, so later changes reach only new sessions.
 */
package net.jalrono.connection.model;

import net.jalrono.settings.Settings;

public class ConnectionSession {
  public final String displayName;
  public final Server server;
  public final String fallbackServerId;
  public final boolean autoSelected;
  public final boolean udp;

  public ConnectionSession(Country country, Server server, String fallbackServerId, boolean autoSelected) {
    // Country DE and server Frankfurt give "DE Frankfurt", the text the connection notification
    // shows.
    this.displayName = country.code + " " + server.name;
    this.server = server;
    this.fallbackServerId = fallbackServerId;
    this.autoSelected = autoSelected;
    this.udp = Settings.getBoolean("net.jalrono.use_udp", false);
  }
}

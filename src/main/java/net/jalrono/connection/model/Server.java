/*
 * One VPN server as an immutable record: host comes from the ip argument, proxyPort repeats port,
 * and needsConfig comes from dpi.
 */
package net.jalrono.connection.model;

public class Server {
  /** Stands for "no server chosen". */
  public static final Server NONE = new Server("", "", "", "", "", 0, false);

  public final String id;
  public final String name;
  public final String host;
  public final String port;
  public final String proxyPort;
  public final boolean needsConfig;

  public Server(String id, String name, String ip, String ip6, String port, int priority, boolean dpi) {
    this.id = id;
    this.name = name;
    this.host = ip;
    this.port = port;
    this.proxyPort = port;
    this.needsConfig = dpi;
  }
}

/*
 * Immutable values of a pre-shared key setup: the key text, the tunnel IP, and the remote host and
 * port.
 */
package net.jalrono.connection.model;

public class PresharedConfig {
  public final String key;
  public final String ip;
  public final String remote;
  public final String port;

  public PresharedConfig(String key, String ip, String remote, String port) {
    this.key = key;
    this.ip = ip;
    this.remote = remote;
    this.port = port;
  }
}

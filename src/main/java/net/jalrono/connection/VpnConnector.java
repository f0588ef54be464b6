/*
 * Two-call contract shared by both tunnels, with the listener through which a tunnel reports its
 * ConnectionState.
 */
package net.jalrono.connection;

/**
 * A tunnel: connect takes what it runs (an OpenVpnConnector.Profile or DirectConnector.Options).
 */
public interface VpnConnector {
  void connect(Object config);
  void disconnect();

  interface StateListener {
    void onStateChanged(ConnectionManager.ConnectionState state);
  }
}

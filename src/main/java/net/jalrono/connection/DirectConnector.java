/*
 * Keeps one TCP link to a server's proxy port and turns its life into CONNECTED and DISCONNECTED
 * reports on the main thread. connect closes any earlier link and makes the new socket the current
 * one. A background thread then connects, reports CONNECTED, and blocks reading until the stream
 * ends or fails. Reports from a socket that is no longer current are dropped, so a replaced link
 * never overrides the state of its successor.
 */
package net.jalrono.connection;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import net.jalrono.connection.ConnectionManager.ConnectionState;

/**
 * The direct tunnel, used when App.useOpenVpn is false. Its engine is not rebuilt here: this
 * stand-in opens a TCP link to the proxy and reports CONNECTED while it is up, DISCONNECTED when
 * it fails, drops or is closed.
 */
public class DirectConnector implements VpnConnector {
  private final StateListener listener;
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private Socket link;

  public DirectConnector(Context context, StateListener listener) {
    this.listener = listener;
  }

  public static class Options {
    public final String antiDpi;
    public final String host;
    public final String proxyPort;
    public final String user;
    public final String password;

    public Options(String antiDpi, String host, String proxyPort, String user, String password) {
      this.antiDpi = antiDpi;
      this.host = host;
      this.proxyPort = proxyPort;
      this.user = user;
      this.password = password;
    }
  }

  private void report(final Socket socket, final ConnectionState state) {
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        // A replaced socket fails this check. disconnect leaves link pointing at the closed
        // socket, so that socket's DISCONNECTED still reaches the listener.
        if (socket == link) {
          listener.onStateChanged(state);
        }
      }
    });
  }

  @Override
  public synchronized void connect(Object config) {
    final Options options = (Options) config;
    // The old link is closed before the new one is recorded, so the old thread's read fails and
    // report filters out its late message.
    final Socket socket = new Socket();
    close();
    link = socket;

    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          // proxyPort must parse as an int; a bad value ends as NumberFormatException and a
          // DISCONNECTED report. The connect waits at most 5000 ms.
          socket.connect(new InetSocketAddress(options.host, Integer.parseInt(options.proxyPort)), 5000);
          report(socket, ConnectionState.CONNECTED);
          while (socket.getInputStream().read() >= 0) {
            // the link stays up until the proxy or disconnect closes it
          }
        } catch (IOException | NumberFormatException ignored) {
        }
        report(socket, ConnectionState.DISCONNECTED);
      }
    }).start();
  }

  private void close() {
    if (link != null) {
      try {
        link.close();
      } catch (IOException ignored) {
      }
    }
  }

  @Override
  public synchronized void disconnect() {
    close();
  }
}

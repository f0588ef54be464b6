/*
 * Starts and stops OpenVpnService, passing a Profile as a Serializable intent extra. Also gives
 * the paths of the files the service checks before linking: a per-user certificate or one shared
 * pre-shared key, both in the app's files directory. A Profile sets exactly one of certPath or
 * ifconfig, and the service treats a non-null certPath as the choice of certificate over key.
 */
package net.jalrono.connection;

import android.content.Context;
import android.content.Intent;

import java.io.Serializable;

import net.jalrono.connection.openvpn.OpenVpnService;

/**
 * Runs OpenVPN profiles in OpenVpnService, which reports to ConnectionManager.vpnCallback.
 */
public class OpenVpnConnector implements VpnConnector {
  private final Context context;

  public OpenVpnConnector(Context context, StateListener listener) {
    this.context = context;
  }

  /**
   * What the engine runs: a link authenticated by the client certificate, or by the pre-shared
   * key with the given ifconfig.
   */
  public static class Profile implements Serializable {
    public final String host;
    public final String port;
    public final String name;
    public final String certPath;
    public final String ifconfig;
    public final boolean udp;

    private Profile(String host, String port, String name, String certPath, String ifconfig, boolean udp) {
      this.host = host;
      this.port = port;
      this.name = name;
      this.certPath = certPath;
      this.ifconfig = ifconfig;
      this.udp = udp;
    }

    public static Profile create(String host, String port, String name, String certPath, boolean udp) {
      return new Profile(host, port, name, certPath, null, udp);
    }

    public static Profile createWithKey(String host, String port, String name, String ifconfig, boolean udp) {
      return new Profile(host, port, name, null, ifconfig, udp);
    }
  }

  public static String getCertPath(Context context, String user) {
    // For user u1 this gives <filesDir>/u1.crt; the user name goes into the path unchanged.
    return context.getFilesDir() + "/" + user + ".crt";
  }

  public static String getPreSharedKeyPath(Context context) {
    return context.getFilesDir() + "/preshared.key";
  }

  @Override
  public void connect(Object profile) {
    Intent intent = new Intent(context, OpenVpnService.class);
    intent.putExtra(OpenVpnService.EXTRA_PROFILE, (Profile) profile);
    context.startService(intent);
  }

  @Override
  public void disconnect() {
    // Stopping the service makes its onDestroy drop the link and report the disconnect.
    context.stopService(new Intent(context, OpenVpnService.class));
  }

  public void reset() {
    // Drops the current link without stopping the service; the service still reports the
    // disconnect.
    OpenVpnService.dropLink();
  }
}

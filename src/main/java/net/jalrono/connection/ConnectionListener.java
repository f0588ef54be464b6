/*
 * Callback for the connection-side API requests: free credentials with the country list, the
 * client certificate bytes, IP information, the pre-shared config and connection start. Each
 * success method has an error counterpart, and some of those carry an int status.
 */
package net.jalrono.connection;

import java.util.ArrayList;

import net.jalrono.api.Callback;
import net.jalrono.connection.model.Country;
import net.jalrono.connection.model.PresharedConfig;

public interface ConnectionListener extends Callback {
  void onConnectionsFree(String username, String password, ArrayList<Country> countries);
  void onConnectionsFreeError(int status);
  void onCert(byte[] cert);
  void onCertError(int status);
  void onIpInfo(String countryCode, String city, boolean isVpn, String ip);
  void onIpError();
  void onPresharedConfig(PresharedConfig config);
  void onPresharedConfigError();
  void onConnectionStarted();
  void onConnectionStartError();
}

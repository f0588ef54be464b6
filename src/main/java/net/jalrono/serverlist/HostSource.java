/*
 * Contract for host-list sources. Each one reports through Callback with onLoaded or onError.
 */
package net.jalrono.serverlist;

import java.util.List;

import net.jalrono.server.ServerEntry;

public interface HostSource {
  public void fetch(Callback callback);

  public interface Callback {
    void onLoaded(List<ServerEntry> serverList);
    void onError();
  }
}

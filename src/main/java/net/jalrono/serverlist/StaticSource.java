/*
 * Built-in host list that returns eight host entries at once, each rated 6. Every uri and host
 * goes through HostEntry.create to be decoded.
 */
package net.jalrono.serverlist;

import net.jalrono.server.HostEntry;
import net.jalrono.server.ServerEntry;

import java.util.ArrayList;
import java.util.List;

public class StaticSource implements HostSource {
  @Override
  public void fetch(Callback callback) {
    List<ServerEntry> result = new ArrayList<>(8);
    
    result.add(HostEntry.create("", 6, ""));
    result.add(HostEntry.create("", 6, ""));
    result.add(HostEntry.create("", 6, ""));

    result.add(HostEntry.create("", 6, ""));
    result.add(HostEntry.create("", 6, ""));
    result.add(HostEntry.create("", 6, ""));

    result.add(HostEntry.create("", 6, ""));
    result.add(HostEntry.create("", 6, ""));

    // Reports on the calling thread. This source has no onError path.
    callback.onLoaded(result);
  }
}

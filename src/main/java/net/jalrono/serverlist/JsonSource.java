/*
 * Shared parser for data holding a JSON array of uri strings. Each uri becomes a ServerEntry with
 * rating 0, stored undecoded.
 */
package net.jalrono.serverlist;

import java.util.ArrayList;
import java.util.List;

import net.jalrono.server.ServerEntry;

import org.json.JSONArray;

abstract class JsonSource implements HostSource {
  protected void parseList(String data, Callback callback) {
    // Any exception, including one thrown inside onLoaded, leads to onError and never to a partial
    // list.
    try {
      JSONArray array = new JSONArray(data);
      final int length = array.length();
      List<ServerEntry> result = new ArrayList<>(length);

      for (int i = 0; i < length; i++) {
        final String uri = array.getString(i);
        result.add(new ServerEntry(uri, 0));
      }

      callback.onLoaded(result);
    } catch (Exception e) {
      callback.onError();
    }
  }
}

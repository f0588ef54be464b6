/*
 * Server entry that also carries a host. create() decodes both uri and host with Decoder, while
 * the constructor stores them as given.
 */
package net.jalrono.server;

import net.jalrono.utils.Decoder;

public class HostEntry extends ServerEntry {
  public final String host;

  public HostEntry(String uri, int rating, String host) {
    super(uri, rating);
    this.host = host;
  }

  public static HostEntry create(String uri, int rating, String host) {
    return new HostEntry(Decoder.decode(uri), rating, Decoder.decode(host));
  }
}

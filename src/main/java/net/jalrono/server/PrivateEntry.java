/*
 * Server entry marked private. toJson writes it with isPrivate true, and fromJson rebuilds it from
 * that flag.
 */
package net.jalrono.server;

public class PrivateEntry extends ServerEntry {
  private int hits = 0;

  public PrivateEntry(String uri, int rating) {
    super(uri, rating);
  }
}

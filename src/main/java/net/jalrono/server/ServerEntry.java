/*
 * Holds a server uri with a rating that can change, and converts it to and from JSON. fromJson
 * picks the subclass: isPrivate gives PrivateEntry, a non-empty host gives HostEntry, and anything
 * else gives a plain entry.
 */
package net.jalrono.server;

import android.text.TextUtils;

import net.jalrono.utils.Decoder;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerEntry {
  public final String uri;
  private int rating;

  public ServerEntry(String uri, int rating) {
    this.uri = uri;
    this.rating = rating;
  }

  public static ServerEntry create(String uri, int rating) {
    // Decodes the uri. The constructor and fromJson store it as given.
    return new ServerEntry(Decoder.decode(uri), rating);
  }

  public static ServerEntry fromJson(JSONObject data) throws JSONException {
    final String uri = data.getString("uri");
    final int rating = data.getInt("rating");
    final ServerEntry entry;

    if (data.optBoolean("isPrivate", false)) {
      entry = new PrivateEntry(uri, rating);
    } else {
      final String host = data.optString("host", null);

      if (!TextUtils.isEmpty(host)) {
        entry = new HostEntry(uri, rating, host);
      } else {
        entry = new ServerEntry(uri, rating);
      }
    }

    return entry;
  }

  public int getRating() {
    return rating;
  }

  public void decrementRating() {
    rating--;
  }

  public void incrementRating() {
    rating++;
  }

  public void disable() {
    // Puts the rating at the lowest int, so isAvailable returns false.
    rating = Integer.MIN_VALUE;
  }

  public boolean isAvailable() {
    // A rating of zero still counts as available. For example, a rating of 1 decremented twice
    // becomes -1 and is unavailable.
    return rating >= 0;
  }

  public JSONObject toJson() throws JSONException {
    JSONObject json = new JSONObject().put("uri", uri).put("rating", rating).put("isPrivate", this instanceof PrivateEntry);

    if (this instanceof HostEntry) {
      json.put("host", ((HostEntry) this).host);
    }

    return json;
  }

  @Override
  public String toString() {
    return "[" + getClass().getSimpleName() + ", " + uri + ", " + rating + "]";
  }
}

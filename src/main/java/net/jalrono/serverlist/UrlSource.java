/*
 * Base for sources that download the text at getUrl() through the app API and pass the body to
 * parseList. A failed download reports onError.
 */
package net.jalrono.serverlist;

import btssapp.vpn.vpnfree.App;

import net.jalrono.api.ApiCallback;

abstract class UrlSource extends JsonSource {
  abstract String getUrl();

  @Override
  public void fetch(final Callback callback) {
    App.getApi().download(getUrl(), new ApiCallback() {
      @Override
      public void onFailure() {
        callback.onError();
      }

      @Override
      public void onResponse(String data) {
        parseList(data, callback);
      }
    });
  }
}

package net.jalrono.serverlist;

import btssapp.vpn.vpnfree.App;

import net.jalrono.api.ApiCallback;

abstract class UrlSource extends JsonSource {
  abstract String getUrl();

  @Override
  public void fetch(final Callback callback) {
    App.getApi().connect(getUrl(), new ApiCallback() {
      @Override
      public void onComplete() {
        callback.onError();
      }

      @Override
      public void onError(String data) {
        parseList(data, callback);
      }
    });
  }
}

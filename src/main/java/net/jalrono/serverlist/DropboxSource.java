/*
 * Gets its host list from a fixed shared-file download URL through UrlSource.
 */
package net.jalrono.serverlist;

public class DropboxSource extends UrlSource {
  @Override
  String getUrl() {
    return "https://www.dropbox.com/s/EXAMPLE_FILE_ID/API%20endpoints.txt?dl=1";
  }
}

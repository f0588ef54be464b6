/*
 * Gets its host list from a fixed document export URL through UrlSource.
 */
package net.jalrono.serverlist;

public class GoogleDocsSource extends UrlSource {
  @Override
  String getUrl() {
    return "https://docs.google.com/document/d/EXAMPLE_DOCUMENT_ID/export?format=txt";
  }
}

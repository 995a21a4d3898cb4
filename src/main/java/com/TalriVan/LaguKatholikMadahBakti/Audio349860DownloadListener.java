/*
 * Receives the outcome of a track metadata download for one item. Metadata goes to the activity's
 * showTrackInfo, and some errors keep the raw HTML.
 */
package com.TalriVan.LaguKatholikMadahBakti;

final class Audio349860DownloadListener
  implements StreamMetadataTask.DownloadListener
{
  final Audio349860 outer;
  final AudioItem item;

  Audio349860DownloadListener(Audio349860 activity, AudioItem item)
  {
    this.outer = activity;
    this.item = item;
  }

  @Override
  public final void onError(String badHtml, int errorCode)
  {
    // Only codes -1 and -3 fall through to store badHtml; any other code returns.
    switch (errorCode)
    {
    default:
      return;
    case -3:
    case -1:
    }
    this.outer.lastBadHtml = badHtml;
  }

  @Override
  public final void onMetadataDownloaded(TrackMetadata metadata)
  {
    this.outer.showTrackInfo(this.item, metadata);
  }
}

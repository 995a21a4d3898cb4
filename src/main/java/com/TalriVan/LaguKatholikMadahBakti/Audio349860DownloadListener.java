package com.TalriVan.LaguKatholikMadahBakti;

final class Audio349860DownloadListener
  implements StreamMetadataTask.DownloadListener
{
  final Audio349860 outer;
  final AudioItem item;

  Audio349860DownloadListener(Audio349860 paramAudio349860, AudioItem paramAudioItem)
  {
    this.outer = paramAudio349860;
    this.item = paramAudioItem;
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 fall through to store the message; every other code is ignored.
    switch (paramInt)
    {
    default:
      return;
    case -3:
    case -1:
    }
    this.outer.lastBadHtml = paramString;
  }

  @Override
  public final void onMetadataDownloaded(TrackMetadata paramTrackMetadata)
  {
    // Runs on whichever thread the downloader calls back on.
    this.outer.showTrackInfo(this.item, paramTrackMetadata);
  }
}

package com.TalriVan.LaguKatholikMadahBakti;

final class Audio349860$17
  implements TrackInfoCallback
{
  final Audio349860 outer;
  final AudioItem item;

  Audio349860$17(Audio349860 paramAudio349860, AudioItem paramAudioItem)
  {
    this.outer = paramAudio349860;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Closes dialog 3 before dialog 2 with the details is shown.
    this.outer.removeDialog(3);
    Audio349860.clearTrackInfo(this.outer);
    this.outer.infoTitle = this.item.title;
    if (paramTrackInfo != null)
    {
      this.outer.infoArtist = paramTrackInfo.artist;
      this.outer.infoAlbum = paramTrackInfo.album;
      this.outer.infoYear = paramTrackInfo.year;
    }
    else
    {
      // When no track info is available, title and path still come from the item and the other
      // fields are blanked, so old values are not shown.
      this.outer.infoArtist = "";
      this.outer.infoAlbum = "";
      this.outer.infoYear = "";
    }
    this.outer.infoComment = "";
    this.outer.infoPath = this.item.path;
    Audio349860.populateTrackInfo(this.outer);
    this.outer.infoLoaded = true;
    Audio349860.refreshTrackInfoView(this.outer);
    this.outer.showDialog(2);
  }
}

package com.TalriVan.LaguKatholikMadahBakti;

final class Audio349860$18
  implements Runnable
{
  final Audio349860 outer;
  final AudioItem item;

  Audio349860$18(Audio349860 paramAudio349860, AudioItem paramAudioItem)
  {
    this.outer = paramAudio349860;
    this.item = paramAudioItem;
  }

  public final void run()
  {
    // Fallback that shows dialog 2 with only title and path. Unlike the callback, the view is
    // refreshed before the fields are filled in.
    this.outer.removeDialog(3);
    Audio349860.clearTrackInfo(this.outer);
    Audio349860.refreshTrackInfoView(this.outer);
    this.outer.infoTitle = this.item.title;
    this.outer.infoArtist = "";
    this.outer.infoAlbum = "";
    this.outer.infoYear = "";
    this.outer.infoComment = "";
    this.outer.infoPath = this.item.path;
    Audio349860.populateTrackInfo(this.outer);
    this.outer.infoLoaded = true;
    this.outer.showDialog(2);
  }
}

package com.TalriVan.LaguKatholikMadahBakti;

/**
 * Runnable that opens dialog 2 for one item using only its title and description.
 */
final class Audio349860InfoFallback
  implements Runnable
{
  final Audio349860 outer;
  final AudioItem item;

  Audio349860InfoFallback(Audio349860 activity, AudioItem item)
  {
    this.outer = activity;
    this.item = item;
  }

  public final void run()
  {
    // Fallback that shows dialog 2 with only title and description. Unlike the callback, the view is
    // refreshed before the fields are filled in.
    this.outer.removeDialog(3);
    Audio349860.clearTrackInfo(this.outer);
    Audio349860.refreshTrackInfoView(this.outer);
    this.outer.trackInfoTitle = this.item.title;
    // Artist, album, year and shoutcast are set to empty strings, so nothing from an earlier item
    // is kept.
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    // Scroll state is reset for the new content before showingTrackInfo is set and dialog 2 is
    // shown.
    Audio349860.resetTrackInfoScroll(this.outer);
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}

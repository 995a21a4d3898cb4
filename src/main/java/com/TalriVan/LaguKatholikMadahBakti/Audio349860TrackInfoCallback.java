package com.TalriVan.LaguKatholikMadahBakti;

/**
 * Shows one item's track info in dialog 2. Title and description always come from the item, never
 * from the metadata.
 */
final class Audio349860TrackInfoCallback
  implements TrackInfoCallback
{
  final Audio349860 outer;
  final AudioItem item;

  Audio349860TrackInfoCallback(Audio349860 activity, AudioItem item)
  {
    this.outer = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackMetadata metadata)
  {
    // Closes dialog 3 before dialog 2 with the details is shown.
    this.outer.removeDialog(3);
    Audio349860.clearTrackInfo(this.outer);
    this.outer.trackInfoTitle = this.item.title;
    if (metadata != null)
    {
      // Metadata fields are copied as given, so a null artist, album or year inside non-null
      // metadata passes through.
      this.outer.trackInfoArtist = metadata.artist;
      this.outer.trackInfoAlbum = metadata.album;
      this.outer.trackInfoYear = metadata.year;
    }
    else
    {
      // When no track info is available, title and description still come from the item and the other
      // fields are blanked, so old values are not shown.
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    }
    // The shoutcast field is blank in both branches.
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    Audio349860.resetTrackInfoScroll(this.outer);
    this.outer.showingTrackInfo = true;
    // The view is refreshed only after every field is set.
    Audio349860.refreshTrackInfoView(this.outer);
    this.outer.showDialog(2);
  }
}

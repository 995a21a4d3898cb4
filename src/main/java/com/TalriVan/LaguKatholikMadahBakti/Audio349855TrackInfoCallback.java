/*
 * Takes fetched track metadata for one item and shows it in the owner's dialog 2. It removes
 * dialog 3 and clears the old info, then fills title and description from the item and artist,
 * album and year from the metadata. The shoutcast field is always blank. After resetting the
 * scroll and setting showingTrackInfo, it dismisses any open info dialog and shows dialog 2 again.
 */
package com.TalriVan.LaguKatholikMadahBakti;

final class Audio349855TrackInfoCallback implements TrackInfoCallback {
   final Audio349855 owner;
   final AudioItem item;
   
   Audio349855TrackInfoCallback( Audio349855 owner, AudioItem item )
   {
      this.owner = owner;
      this.item = item;
   }
   
   
	@Override
   public final void onTrackInfo( TrackMetadata trackInfo )
   {
      this.owner.removeDialog( 3 );
      Audio349855.clearTrackInfo( this.owner );
      this.owner.infoTitle = this.item.title;

      // A null result still opens the dialog, with empty strings in place of artist, album and
      // year, so the fields never hold stale values.
      if( trackInfo != null )
      {
         this.owner.infoArtist = trackInfo.artist;
         this.owner.infoAlbum = trackInfo.album;
         this.owner.infoYear = trackInfo.year;
      }
      else
      {
         this.owner.infoArtist = "";
         this.owner.infoAlbum = "";
         this.owner.infoYear = "";
      }
      this.owner.infoShoutcast = "";
      this.owner.infoDescription = this.item.description;
      Audio349855.resetTrackInfoScroll( this.owner );
      this.owner.showingTrackInfo = true;
      // Called after resetTrackInfoScroll and the flag, so dialog 2 opens with the new values.
      Audio349855.dismissTrackInfoDialog( this.owner );
      this.owner.showDialog( 2 );
   }
}

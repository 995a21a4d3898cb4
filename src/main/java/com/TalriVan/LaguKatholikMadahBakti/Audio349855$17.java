package com.TalriVan.LaguKatholikMadahBakti;

/**
 * Callback that fills the owner's track-info fields for one item and opens dialog 2 in place of
 * dialog 3.
 */
final class Audio349855$17 implements TrackInfoCallback {
   final Audio349855 owner;
   final AudioItem item;
   
   Audio349855$17( Audio349855 owner, AudioItem item )
   {
      this.owner = owner;
      this.item = item;
   }
   
   
	@Override
   public final void onTrackInfo( TrackInfo trackInfo )
   {
      this.owner.removeDialog( 3 );
      Audio349855.clearTrackInfo( this.owner );
      this.owner.trackInfoTitle = this.item.title;

      // With no track info, the fields are set to empty strings and not null, so the views still
      // get text.
      if( trackInfo != null )
      {
         this.owner.trackInfoArtist = trackInfo.artist;
         this.owner.trackInfoAlbum = trackInfo.album;
         this.owner.trackInfoYear = trackInfo.year;
      }
      else
      {
         this.owner.trackInfoArtist = "";
         this.owner.trackInfoAlbum = "";
         this.owner.trackInfoYear = "";
      }
      // The Shoutcast field is always cleared here, for both paths.
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      Audio349855.refreshTrackInfoViews( this.owner );
      this.owner.showingTrackInfo = true;
      // Called after refreshTrackInfoViews and the flag, so dialog 2 opens with the new values.
      Audio349855.dismissTrackInfoDialog( this.owner );
      this.owner.showDialog( 2 );
   }
}

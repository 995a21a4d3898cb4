package com.TalriVan.LaguKatholikMadahBakti;

/**
 * Shows dialog 2 with only the item's own title and description, all other fields empty.
 */
final class Audio349855$18 implements Runnable {
   final Audio349855 owner;
   final AudioItem item;
   
   Audio349855$18( Audio349855 owner, AudioItem item )
   {
      this.owner = owner;
      this.item = item;
   }
   
   
   @Override
   public final void run( )
   {
      this.owner.removeDialog( 3 );
      Audio349855.clearTrackInfo( this.owner );
      // Unlike the callback version, the old dialog is dismissed here before the fields are reset.
      Audio349855.dismissTrackInfoDialog( this.owner );
      this.owner.trackInfoTitle = this.item.title;
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      Audio349855.refreshTrackInfoViews( this.owner );
      this.owner.showingTrackInfo = true;
      this.owner.showDialog( 2 );
   }
}

/*
 * A Runnable that shows dialog 2 for an item with no fetched metadata. It removes dialog 3, clears
 * and dismisses the old track info, then fills the owner's fields with only the item's title and
 * description and blanks the rest. After that it resets the scroll and sets showingTrackInfo.
 */
package com.TalriVan.LaguKatholikMadahBakti;

final class Audio349855InfoFallback implements Runnable {
   final Audio349855 owner;
   final AudioItem item;
   
   Audio349855InfoFallback( Audio349855 owner, AudioItem item )
   {
      this.owner = owner;
      this.item = item;
   }
   
   
   @Override
   public final void run( )
   {
      this.owner.removeDialog( 3 );
      Audio349855.clearTrackInfo( this.owner );
      Audio349855.dismissTrackInfoDialog( this.owner );
      this.owner.infoTitle = this.item.title;
      this.owner.infoArtist = "";
      this.owner.infoAlbum = "";
      this.owner.infoYear = "";
      this.owner.infoShoutcast = "";
      this.owner.infoDescription = this.item.description;
      Audio349855.resetTrackInfoScroll( this.owner );
      this.owner.showingTrackInfo = true;
      this.owner.showDialog( 2 );
   }
}

/*
 * Receives the result of a stream metadata download for one item: metadata is handed to the owner
 * to show for that item, and for status codes -3 and -1 the returned HTML is kept in
 * owner.lastHtml; other codes are ignored.
 */
package com.TalriVan.LaguKatholikMadahBakti;

final class Audio349855DownloadListener implements StreamMetadataTask.DownloadListener {
   final Audio349855 owner;
   final AudioItem item;
   
   Audio349855DownloadListener( Audio349855 owner, AudioItem item )
   {
      this.owner = owner;
      this.item = item;
   }
   
   
   @Override
   public final void onMetadataDownloaded( TrackMetadata metadata )
   { this.owner.showTrackInfo( this.item, metadata ); }


   @Override
   public final void onError( String badHtml, int statusCode )
   {
      switch( statusCode )
      {
      case -3:
      case -1:
             this.owner.lastHtml = badHtml;
             break;
      }
   }
}

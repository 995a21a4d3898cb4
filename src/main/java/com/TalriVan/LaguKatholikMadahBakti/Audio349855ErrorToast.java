/*
 * A Runnable that removes the owner's dialog 3 and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.TalriVan.LaguKatholikMadahBakti;

import android.widget.Toast;

final class Audio349855ErrorToast implements Runnable {
   final Audio349855 owner;
   
   Audio349855ErrorToast( Audio349855 owner ) { this.owner = owner; }

   
	@Override
   public final void run( )
   {
      this.owner.removeDialog( 3 );
      Toast.makeText( this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show( );
   }
}

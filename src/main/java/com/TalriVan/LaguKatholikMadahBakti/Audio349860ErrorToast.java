/*
 * Runnable that removes dialog 3 from the activity and shows a long toast saying the track info
 * could not be fetched.
 */
package com.TalriVan.LaguKatholikMadahBakti;

import android.widget.Toast;

final class Audio349860ErrorToast
  implements Runnable
{
  final Audio349860 outer;

  Audio349860ErrorToast(Audio349860 activity)
  {
    this.outer = activity;
  }

  public final void run()
  {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}

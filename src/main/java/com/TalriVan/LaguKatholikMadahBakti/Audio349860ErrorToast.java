package com.TalriVan.LaguKatholikMadahBakti;

import android.widget.Toast;

final class Audio349860ErrorToast
  implements Runnable
{
  final Audio349860 outer;

  Audio349860ErrorToast(Audio349860 paramAudio349860)
  {
    this.outer = paramAudio349860;
  }

  public final void run()
  {
    this.outer.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
  }
}

package com.TalriVan.LaguKatholikMadahBakti;

import android.widget.Toast;

/**
 * Handles the case where track info could not be loaded.
 */
final class TrackInfoFailedRunnable implements Runnable
{
    final Audio349863 audio;
    
    TrackInfoFailedRunnable(Audio349863 audio)
    {
        this.audio = audio;
    }
    
    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Only closes dialog 3 and shows a toast. It does not start preparing the track.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

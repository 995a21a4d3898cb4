/*
 * Closes dialog 3 on the owner and shows a long toast saying track info could not be obtained.
 */
package com.TalriVan.LaguKatholikMadahBakti;

import android.widget.Toast;

final class Audio349862ErrorToast
	implements Runnable {
    			final Audio349862 audio;

	Audio349862ErrorToast(Audio349862 owner) {
		audio = owner;
	}

    @Override
    public final void run() {
		audio.removeDialog(3);
		Toast.makeText(
			audio,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}

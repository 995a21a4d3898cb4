package com.TalriVan.LaguKatholikMadahBakti;

import android.widget.Toast;

/**
 * Closes the progress dialog and tells the user the track info could not be fetched.
 */
final class Audio349853ErrorToast implements Runnable {
	private final Audio349853 mA;
	Audio349853ErrorToast(final Audio349853 a) {
		mA = a;
	}
	public final void run () {
		// Dialog 3 is the progress dialog.
		mA.removeDialog(3);
		Toast.makeText(
			mA,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}

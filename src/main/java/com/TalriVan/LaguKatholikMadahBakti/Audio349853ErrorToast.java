/*
 * Runnable that closes the activity's progress dialog and shows a long toast saying that the track
 * info could not be fetched.
 */
package com.TalriVan.LaguKatholikMadahBakti;

import android.widget.Toast;

final class Audio349853ErrorToast implements Runnable {
	private final Audio349853 activity;
	Audio349853ErrorToast(final Audio349853 activity) {
		this.activity = activity;
	}
	public final void run () {
		// Dialog 3 is the progress dialog.
		activity.removeDialog(3);
		Toast.makeText(
			activity,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}

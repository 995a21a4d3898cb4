/*
 * Run when track info could not be fetched: it closes the progress dialog on the owner and shows a
 * long toast saying track info is unavailable.
 */
package com.TalriVan.LaguKatholikMadahBakti;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
	final Audio349857 owner;

	TrackInfoFailureRunnable(Audio349857 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Dialog 3 is the progress dialog.
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}

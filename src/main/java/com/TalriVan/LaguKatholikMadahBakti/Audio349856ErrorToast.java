/*
 * Runnable that removes dialog 3 on the outer activity and shows a long toast saying the track
 * info could not be fetched.
 */
package com.TalriVan.LaguKatholikMadahBakti;

import android.widget.Toast;

final class Audio349856ErrorToast implements Runnable {
	final Audio349856 outer;

	Audio349856ErrorToast(Audio349856 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

/*
 * Runnable that removes dialog 3 on the owner and then shows a long toast saying track info is
 * unavailable.
 */
package com.TalriVan.LaguKatholikMadahBakti;

import android.widget.Toast;

final class Audio349861ErrorToast implements Runnable {
	final Audio349861 owner;
	
	Audio349861ErrorToast(Audio349861 activity) {
		super();
		owner = activity;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

package com.TalriVan.LaguKatholikMadahBakti;

import android.widget.Toast;

final class Audio349861ErrorToast implements Runnable {
	final Audio349861 owner;
	
	Audio349861ErrorToast(Audio349861 audio349861) {
		super();
		owner = audio349861;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		// A duration value of 1 is Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}

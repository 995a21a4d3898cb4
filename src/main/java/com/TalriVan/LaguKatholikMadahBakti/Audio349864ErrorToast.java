package com.TalriVan.LaguKatholikMadahBakti;

import android.widget.Toast;

final class Audio349864ErrorToast implements Runnable {
	final Audio349864 outer;

	Audio349864ErrorToast(Audio349864 paramAudio349864) {
		this.outer = paramAudio349864;}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
	}
}

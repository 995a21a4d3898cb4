/*
 * Runnable that shows track info built only from the AudioItem: it removes dialog 3, resets and
 * prepares state, sets title and description, blanks the other fields and shows dialog 2.
 */
package com.TalriVan.LaguKatholikMadahBakti;

final class Audio349861InfoFallback implements Runnable {
	final Audio349861 owner;
	
	final AudioItem item;
	
	Audio349861InfoFallback(Audio349861 activity, AudioItem audioItem) {
		super();
		owner = activity;
		item = audioItem;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio349861.clearTrackInfoState(owner);
		Audio349861.prepareTrackInfoDialog(owner);
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		Audio349861.resetTrackInfoScroll(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}

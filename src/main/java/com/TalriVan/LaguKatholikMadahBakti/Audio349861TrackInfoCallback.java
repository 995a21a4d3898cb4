/*
 * Fills the owner's track-info fields from the item plus any TrackMetadata, then shows dialog 2
 * after removing dialog 3.
 */
package com.TalriVan.LaguKatholikMadahBakti;

final class Audio349861TrackInfoCallback implements TrackInfoCallback {
	final Audio349861 owner;
	
	final AudioItem item;
	
	Audio349861TrackInfoCallback(Audio349861 activity, AudioItem audioItem) {
		super();
		owner = activity;
		item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackMetadata trackinfo) {
		owner.removeDialog(3);
		Audio349861.clearTrackInfoState(owner);
		owner.trackTitle = item.title;
		// A null result still shows the dialog, with artist, album and year blank.
		if (trackinfo != null) {
			owner.trackArtist = trackinfo.artist;
			owner.trackAlbum = trackinfo.album;
			owner.trackYear = trackinfo.year;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		Audio349861.resetTrackInfoScroll(owner);
		owner.showingTrackInfo = true;
		// Runs after every field is set and before showDialog(2).
		Audio349861.prepareTrackInfoDialog(owner);
		owner.showDialog(2);
	}
}

/*
 * Receives fetched metadata for one item, fills the activity's track-info fields, and then swaps
 * dialog 3 for dialog 2; the title and description always come from the item, and shoutcast is
 * always cleared.
 */
package com.TalriVan.LaguKatholikMadahBakti;

final class Audio349864TrackInfoCallback implements TrackInfoCallback {
	final Audio349864 outer;
	final AudioItem item;

	Audio349864TrackInfoCallback(Audio349864 activity, AudioItem item) {
		this.outer = activity;this.item = item;}

	@Override
	public final void onTrackInfo(TrackMetadata metadata) {
		this.outer.removeDialog(3);
		this.outer.clearPendingTrackInfo();
		this.outer.trackInfoTitle = this.item.title;
		// Null metadata leaves artist, album and year as empty strings rather than null.
		if (metadata != null) {
			this.outer.trackInfoArtist = metadata.artist;
			this.outer.trackInfoAlbum = metadata.album;
			this.outer.trackInfoYear = metadata.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.resetTrackInfoScroll();
		this.outer.showingTrackInfo = true;
		this.outer.refreshControls();
		this.outer.showDialog(2);
	}
}

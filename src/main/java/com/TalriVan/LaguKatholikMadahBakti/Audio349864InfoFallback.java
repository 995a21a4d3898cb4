/*
 * Runnable that replaces dialog 3 with dialog 2 after filling the activity's track-info fields
 * from the item alone: the title and description come from it, and artist, album, year and
 * shoutcast are blank.
 */
package com.TalriVan.LaguKatholikMadahBakti;

final class Audio349864InfoFallback implements Runnable {
	final Audio349864 outer;
	final AudioItem item;

	Audio349864InfoFallback(Audio349864 activity, AudioItem item) {
		this.outer = activity;this.item = item;}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		this.outer.clearPendingTrackInfo();
		this.outer.refreshControls();
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.resetTrackInfoScroll();
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}

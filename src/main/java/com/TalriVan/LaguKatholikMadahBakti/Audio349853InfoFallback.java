/*
 * Runnable that shows the track info dialog for one item using only its title and description. It
 * closes the progress dialog, clears pending info, sets artist, album, year and shoutcast to empty
 * strings, and marks the dialog as showing.
 */
package com.TalriVan.LaguKatholikMadahBakti;

final class Audio349853InfoFallback implements Runnable {
	private final Audio349853 activity;
	private final AudioItem item;
	Audio349853InfoFallback(final Audio349853 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	public final void run () {
		// Dialog 3 is the progress dialog, dialog 2 the track info dialog.
		activity.removeDialog(3);
		activity.clearPendingTrackInfo();
		activity.updateTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}

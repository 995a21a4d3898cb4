package com.TalriVan.LaguKatholikMadahBakti;

/**
 * Shows the track info dialog with only the item title and description when no track info can be
 * had.
 */
final class Audio349853InfoFallback implements Runnable {
	private final Audio349853 mA;
	private final AudioItem item;
	Audio349853InfoFallback(final Audio349853 a, final AudioItem i) {
		mA   = a;
		item = i;
	}
	public final void run () {
		// Dialog 3 is the progress dialog, dialog 2 the track info dialog.
		mA.removeDialog(3);
		mA.clearPendingTrackInfo();
		// The dialog is updated here, before the fields are set; the new values are only picked up
		// when the dialog is shown.
		mA.updateTrackInfoDialog();
		mA.trackInfoTitle = item.title;
		mA.trackInfoArtist = "";
		mA.trackInfoAlbum = "";
		mA.trackInfoYear = "";
		mA.trackInfoShoutcast = "";
		mA.trackInfoDescription = item.description;
		mA.resetTrackInfoScroll();
		mA.showingTrackInfo = true;
		mA.showDialog(2);
	}
}

package com.TalriVan.LaguKatholikMadahBakti;

/**
 * Fills and shows the track info dialog once the track info arrives for the given item.
 */
final class Audio349853TrackInfoCallback implements TrackInfoCallback {
	private final Audio349853 mA;
	private final AudioItem item;
	Audio349853TrackInfoCallback(final Audio349853 a, final AudioItem i) {
		mA   = a;
		item = i;
	}
	@Override
	public final void onTrackInfo (final TrackMetadata info) {
		// Dialog 3 is the progress dialog, dialog 2 the track info dialog.
		mA.removeDialog(3);
		// The previous dialog contents are cleared before any fields are set, so no stale values
		// stay behind.
		mA.clearPendingTrackInfo();
		mA.trackInfoTitle = item.title;
		// A null info still shows the dialog, with the title and description but empty artist,
		// album and year.
		if (info != null) {
			mA.trackInfoArtist  = info.artist;
			mA.trackInfoAlbum   = info.album;
			mA.trackInfoYear    = info.year;
		} else {
			mA.trackInfoArtist  = "";
			mA.trackInfoAlbum   = "";
			mA.trackInfoYear    = "";
		}
		mA.trackInfoShoutcast = "";
		mA.trackInfoDescription = item.description;
		mA.resetTrackInfoScroll();
		mA.showingTrackInfo = true;
		mA.updateTrackInfoDialog();
		mA.showDialog(2);
	}
}

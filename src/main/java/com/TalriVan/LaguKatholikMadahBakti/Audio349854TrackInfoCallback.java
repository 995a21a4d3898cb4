/*
 * Fills the activity's track info fields when metadata for one item arrives, then refreshes and
 * shows the track info dialog. The title and description always come from the item; artist, album
 * and year come from the metadata.
 */
package com.TalriVan.LaguKatholikMadahBakti;

final class Audio349854TrackInfoCallback implements TrackInfoCallback {
	private final Audio349854 activity;
	private final AudioItem item;
	Audio349854TrackInfoCallback(final Audio349854 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void onTrackInfo (final TrackMetadata info) {
		// Dialog 3 is the progress dialog, dialog 2 the track info dialog.
		activity.removeDialog(3);
		activity.clearPendingTrackInfo();
		activity.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings.
		if (info != null) {
			activity.trackInfoArtist  = info.artist;
			activity.trackInfoAlbum   = info.album;
			activity.trackInfoYear    = info.year;
		} else {
			activity.trackInfoArtist  = "";
			activity.trackInfoAlbum   = "";
			activity.trackInfoYear    = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		activity.updateTrackInfoDialog();
		activity.showDialog(2);
	}
}

/*
 * Shows the track-info dialog from the item alone when no metadata is available. It closes the
 * progress dialog, clears the track-info task and re-registers the metadata listener, then takes
 * title and description from the item, blanks the other fields, refreshes the views and opens
 * dialog 2.
 */
package com.TalriVan.LaguKatholikMadahBakti;

final class TrackInfoFallbackRunnable implements Runnable {
	final Audio349857 owner;

	final AudioItem item;

	TrackInfoFallbackRunnable(Audio349857 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// Dialog 3 is the progress dialog, dialog 2 shows the track info.
		this.owner.removeDialog(3);
		this.owner.clearTrackInfoTask();

		this.owner.registerMetadataListener();

		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.updateTrackInfoViews();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}

/*
 * Fills the owner's track-info fields and opens the track-info dialog once loading ends. It closes
 * the progress dialog and clears the finished task, then takes title and description from the
 * item. Artist, album and year come from the metadata, or are left empty when it is null, and the
 * stream field is always blanked. The views are refreshed and the metadata listener registered
 * before dialog 2 is shown.
 */
package com.TalriVan.LaguKatholikMadahBakti;

/**
 * Invoked after attempting to load track info.
 */
final class TrackInfoLoadCallback implements TrackInfoCallback {
	final Audio349857 owner;

	final AudioItem item;

	TrackInfoLoadCallback(Audio349857 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata metadata) {
		// Dialog 3 is the progress dialog, dialog 2 shows the track info.
		this.owner.removeDialog(3);
		this.owner.clearTrackInfoTask();
		this.owner.trackInfoTitle = this.item.title;
		if (metadata != null) {
			this.owner.trackInfoArtist = metadata.artist;
			this.owner.trackInfoAlbum = metadata.album;
			this.owner.trackInfoYear = metadata.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.updateTrackInfoViews();
		this.owner.showingTrackInfo = true;

		this.owner.registerMetadataListener();

		this.owner.showDialog(2);
	}
}

/*
 * Fills the outer activity's track info from a metadata result and shows dialog 2. The title and
 * description always come from the item. Artist, album and year come from the metadata when it is
 * non-null and are empty otherwise.
 */
package com.TalriVan.LaguKatholikMadahBakti;

final class Audio349856TrackInfoCallback implements TrackInfoCallback {
	final Audio349856 outer;
	final AudioItem item;

	Audio349856TrackInfoCallback(Audio349856 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata trackInfo) {
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.trackInfoTitle = item.title;
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}

		// Always blank on this path, whatever the metadata holds.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews();
		// The flag is set and other panels are hidden before dialog 2 opens.
		outer.showingTrackInfo = true;
		outer.hideOtherPanels();
		outer.showDialog(2);
	}
}

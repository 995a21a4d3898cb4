/*
 * Closes dialog 3 and fills the owner's track-info fields from the item's title and description
 * plus any downloaded metadata. It then resets scrolling, marks track info as showing, prepares
 * the dialog and opens dialog 2.
 */
package com.TalriVan.LaguKatholikMadahBakti;

final class Audio349862TrackInfoCallback
	implements TrackInfoCallback {
    			final Audio349862 audio;
    			final AudioItem item;

	Audio349862TrackInfoCallback(Audio349862 owner, AudioItem audioItem) {
		audio = owner;
		item = audioItem;
	}

    @Override
	public final void onTrackInfo(final TrackMetadata trackInfo) {
	    audio.removeDialog(3);
		audio.clearTrackInfoState();
		audio.trackInfoTitle = item.title;
		// A null trackInfo gives blank artist, album and year, so the dialog still opens with only
		// the title and description.
		if (trackInfo != null) {
		    audio.trackInfoArtist = trackInfo.artist;
		    audio.trackInfoAlbum = trackInfo.album;
		    audio.trackInfoYear = trackInfo.year;
		} else {
		    audio.trackInfoArtist = "";
		    audio.trackInfoAlbum = "";
		    audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.resetTrackInfoScroll();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}
}

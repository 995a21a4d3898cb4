/*
 * Closes dialog 3 and fills the owner's track-info fields from the item alone, leaving artist,
 * album, year and shoutcast blank. It then marks track info as showing and opens dialog 2.
 */
package com.TalriVan.LaguKatholikMadahBakti;

final class Audio349862InfoFallback
	implements Runnable {
    			final Audio349862 audio;
    			final AudioItem item;

	Audio349862InfoFallback(Audio349862 owner, AudioItem audioItem) {
		audio = owner;
		item = audioItem;
	}

    @Override
    public final void run() {
	    audio.removeDialog(3);
	    audio.clearTrackInfoState();
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.resetTrackInfoScroll();
		audio.showingTrackInfo = true;
	    audio.showDialog(2);
	}
}

/*
 * Runnable that shows dialog 2 filled only from the item's own title and description. It first
 * resets earlier info and hides other panels, then blanks the artist, album, year and shoutcast
 * fields.
 */
package com.TalriVan.LaguKatholikMadahBakti;

final class Audio349856InfoFallback implements Runnable {
	final Audio349856 outer;
	final AudioItem item;

	Audio349856InfoFallback(Audio349856 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.hideOtherPanels();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}

package com.TalriVan.LaguKatholikMadahBakti;

final class Audio349861DownloadListener implements StreamMetadataTask.DownloadListener {
	
	final Audio349861 owner;
	
	final AudioItem item;
	
	Audio349861DownloadListener(Audio349861 audio349861, AudioItem audioitem) {
		super();
		owner = audio349861;
		item = audioitem;
	}
	
	@Override
	public final void onMetadataDownloaded(TrackMetadata downloadresult) {
		// Hands the download result to the owner, which shows the track info for this item.
		owner.showTrackInfo(item, downloadresult);
	}
	
	@Override
	public final void onError(String s, int i) {
		// Codes -3 and -1 save the returned text on the owner; every other code is ignored.
		switch (i) {
		case -3:
		case -1:
			owner.lastBadHtml = s;
			break;
		}
	}
}

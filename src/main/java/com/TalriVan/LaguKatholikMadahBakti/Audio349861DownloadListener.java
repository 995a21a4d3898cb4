/*
 * Forwards the results of a metadata download to an Audio349861: metadata is shown for the bound
 * item, and for error codes -3 and -1 the text is kept in lastBadHtml.
 */
package com.TalriVan.LaguKatholikMadahBakti;

final class Audio349861DownloadListener implements StreamMetadataTask.DownloadListener {
	
	final Audio349861 owner;
	
	final AudioItem item;
	
	Audio349861DownloadListener(Audio349861 activity, AudioItem audioItem) {
		super();
		owner = activity;
		item = audioItem;
	}
	
	@Override
	public final void onMetadataDownloaded(TrackMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}
	
	@Override
	public final void onError(String badHtml, int errorCode) {
		// Other error codes are ignored.
		switch (errorCode) {
		case -3:
		case -1:
			owner.lastBadHtml = badHtml;
			break;
		}
	}
}

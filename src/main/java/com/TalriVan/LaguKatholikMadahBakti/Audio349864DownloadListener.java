/*
 * Forwards metadata download results for one item to the activity: downloaded metadata goes to
 * showTrackInfo, and error codes -3 and -1 store the returned HTML in lastBadHtml.
 */
package com.TalriVan.LaguKatholikMadahBakti;

final class Audio349864DownloadListener implements StreamMetadataTask.DownloadListener {
	final Audio349864 outer;
	final AudioItem item;

	Audio349864DownloadListener(Audio349864 activity, AudioItem item) {
		this.outer = activity;this.item = item;}

	@Override
	public final void onError(String badHtml, int errorCode) {
		switch (errorCode) {
			case -3:
			case -1:
				this.outer.lastBadHtml = badHtml;
		}
	}

	@Override
	public final void onMetadataDownloaded(TrackMetadata metadata) {
		this.outer.showTrackInfo(this.item, metadata);
	}
}

/*
 * Forwards the results of a track metadata download to Audio349856: metadata goes to
 * showTrackInfo, and for error codes -1 and -3 the returned HTML is kept in lastBadHtml.
 */
package com.TalriVan.LaguKatholikMadahBakti;

final class Audio349856DownloadListener implements StreamMetadataTask.DownloadListener {
	final Audio349856 outer;
	final AudioItem item;

	Audio349856DownloadListener(Audio349856 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onMetadataDownloaded(TrackMetadata metadata) {
		outer.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String html, int errorCode) {
		switch (errorCode) {
		case -3:
		case -1:
			outer.lastBadHtml = html;
			break;
		}

	}
}

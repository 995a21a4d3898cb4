package com.TalriVan.LaguKatholikMadahBakti;

/**
 * Download listener that keeps the last failing response body for one item and forwards its
 * download result.
 */
final class Audio349864DownloadListener implements StreamMetadataTask.DownloadListener {
	final Audio349864 outer;
	final AudioItem val$item;

	Audio349864DownloadListener(Audio349864 paramAudio349864, AudioItem paramAudioItem) {
		this.outer = paramAudio349864;this.val$item = paramAudioItem;}

	@Override
	public final void onError(String s, int responseCode) {
		switch (responseCode) {
			// Only codes -3 and -1 store the body; any other code is ignored.
			case -3:
			case -1:
				this.outer.lastBadHtml = s;
		}
	}

	@Override
	public final void onMetadataDownloaded(TrackMetadata downloadResult) {
		this.outer.showTrackInfo(this.val$item, downloadResult);
	}
}

/*
 * Passes downloaded stream metadata for one item to the Audio349853 activity's showTrackInfo; on
 * error it may store the returned page on the activity.
 */
package com.TalriVan.LaguKatholikMadahBakti;

final class Audio349853DownloadListener implements StreamMetadataTask.DownloadListener {
	private final Audio349853 activity;
	private final AudioItem item;
	Audio349853DownloadListener(final Audio349853 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	@Override
    public final void onMetadataDownloaded (final TrackMetadata metadata) {
		activity.showTrackInfo(item, metadata);
	}
	@Override
    public final void onError (final String badHtml, final int errorReason) {
		// Only these two error codes keep the returned page.
		switch (errorReason) {
		case -3:
		case -1:
			// Other error codes are ignored and leave the stored page unchanged.
			activity.lastBadHtml = badHtml;
			break;
		}
	}
}

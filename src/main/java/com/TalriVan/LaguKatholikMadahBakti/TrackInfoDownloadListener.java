package com.TalriVan.LaguKatholikMadahBakti;

/**
 * Invoked after attempting to download stream metadata.
 */
final class TrackInfoDownloadListener implements
		StreamMetadataTask.DownloadListener {
	/**
	 * Forwards metadata results to the owner for the given item.
	 */
	final Audio349857 owner;

	final AudioItem item;

	TrackInfoDownloadListener(Audio349857 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadataDownloaded(TrackMetadata metadata) {
		this.owner.showStreamMetadata(this.item, metadata);
	}

	@Override
	public final void onError(String uri, int errorCode) {
		// Only these error codes keep the stream uri.
		switch (errorCode) {
		case -3:
		case -1:
			this.owner.lastFailedHtml = uri;
		}
	}
}

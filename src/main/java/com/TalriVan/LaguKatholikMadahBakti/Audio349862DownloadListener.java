/*
 * Passes a metadata download result to the owning Audio349862 screen: a successful download goes
 * to showTrackInfo for the stored item, and some errors keep the returned text in lastBadHtml.
 */
package com.TalriVan.LaguKatholikMadahBakti;

/**
 * METADATA INFO LOGIC
 */
final class Audio349862DownloadListener
	implements StreamMetadataTask.DownloadListener {
	    			final Audio349862 audio;
    			final AudioItem item;

	Audio349862DownloadListener(Audio349862 owner, AudioItem audioItem) {
		audio = owner;
		item = audioItem;
	}

    @Override
    public final void onMetadataDownloaded(final TrackMetadata metaData) {
	    audio.showTrackInfo(item, metaData);
	}

    @Override
    public final void onError(final String htmlStr,
				    	final int code) {
		// Only these two error codes keep the returned text.
		switch(code) {
		case -3:
		case -1:
			{
		    	audio.lastBadHtml = htmlStr;
			}
			break;
		}
	}
}

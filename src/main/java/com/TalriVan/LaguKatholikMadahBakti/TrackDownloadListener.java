package com.TalriVan.LaguKatholikMadahBakti;

/**
 * A {@link DownloadListener} implementation for handling the download of an audio track
 * from its {@link AudioItem}. 
 *
 */
final class TrackDownloadListener implements StreamMetadataTask.DownloadListener
{
    final AudioItem track;
    final Audio349863 audio;
    
    TrackDownloadListener(Audio349863 audio, AudioItem track)
    {
        this.audio = audio;
        this.track = track;
    }
    
    @Override
    public final void onMetadataDownloaded(TrackMetadata metadata)
    {
        // Forwards to the activity together with the track this listener was created for.
        audio.showTrackInfo(track, metadata);
    }

    @Override
    public final void onError(String uri, int errorReason)
    {
        // Only reasons -3 and -1 are recorded. All other error reasons are ignored.
        switch(errorReason)
        {
            case -3:
            case -1:
                audio.lastBadHtml = uri;
                break;
        }
    }
}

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
    public final void onMetadataDownloaded(TrackMetadata md)
    {
        // Forwards to the activity together with the track this listener was created for.
        audio.showTrackInfo(track, md);
    }

    @Override
    public final void onError(String errorString, int errorReason)
    {
        // Only reasons -3 and -1 are recorded. All other error reasons are ignored.
        switch(errorReason)
        {
            case -3:
            case -1:
                audio.lastBadHtml = errorString;
                break;
        }
    }
}

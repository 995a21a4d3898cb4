package com.TalriVan.LaguKatholikMadahBakti;

/**
 * Callback that shows the fetched {@link TrackMetadata} (or empty values if there is none)
 * and starts preparing the track.
 *
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback
{
    final AudioItem track;
    final Audio349863 audio;

    TrackInfoLoadedCallback(Audio349863 audio, AudioItem track)
    {
        this.audio = audio;
        this.track = track;
    }

    @Override
    public final void onTrackInfo(final TrackMetadata metadata)
    {
        // Dialog 3 is closed first, so dialog 2 replaces it rather than stacking on it.
        audio.removeDialog(3);
        audio.clearPendingTrackInfo();
        audio.trackInfoTitle = track.title;
        if(metadata != null)
        {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        }
        else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Genre is always cleared, because TrackMetadata supplies no genre here.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = track.description;
        audio.resetTrackInfoScroll();
        // showingTrackInfo must be set before updateStateDisplay so the display shows the
        // preparing state.
        audio.showingTrackInfo = true;
        audio.updateStateDisplay();
        audio.showDialog(2);
    }
}

package com.TalriVan.LaguKatholikMadahBakti;

/**
 * Callback that shows the fetched {@link TrackInfo} (or empty values if there is none)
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
    public final void onTrackInfoLoaded(final TrackInfo trackInfo)
    {
        // Dialog 3 is closed first, so dialog 2 replaces it rather than stacking on it.
        audio.removeDialog(3);
        audio.updatePlaystateFromMediaPlayer();
        audio.trackTitle = track.title;
        if(trackInfo != null)
        {
            audio.trackArtist = trackInfo.artist;
            audio.trackAlbum = trackInfo.album;
            audio.trackYear = trackInfo.year;
        }
        else
        {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        // Genre is always cleared, because TrackInfo supplies no genre here.
        audio.trackGenre = "";
        audio.trackDescription = track.description;
        audio.updateTrackInfoDisplay();
        // preparing must be set before updateStateDisplay so the display shows the preparing
        // state.
        audio.preparing = true;
        audio.updateStateDisplay();
        audio.showDialog(2);
    }
}

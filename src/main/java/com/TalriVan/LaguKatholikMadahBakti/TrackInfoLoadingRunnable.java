/*
 * Fills the track-info fields of the Audio349863 object from the track's title and description
 * only, blanking artist, album, year and shoutcast, then refreshes the display and replaces dialog
 * 3 with dialog 2.
 */
package com.TalriVan.LaguKatholikMadahBakti;

final class TrackInfoLoadingRunnable implements Runnable
{
    final AudioItem track;
    final Audio349863 audio;

    TrackInfoLoadingRunnable(Audio349863 audio, AudioItem track)
    {
        this.audio = audio;
        this.track = track;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.clearPendingTrackInfo();
        audio.trackInfoTitle = track.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = track.description;
        audio.resetTrackInfoScroll();
        // Set before updateStateDisplay runs, so that call already sees the flag as true.
        audio.showingTrackInfo = true;
        audio.updateStateDisplay();
        audio.showDialog(2);
    }
}

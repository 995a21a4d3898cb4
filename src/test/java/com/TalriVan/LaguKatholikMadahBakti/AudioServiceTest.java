/*
 * Checks what AudioService does when a track ends under each repeat mode of Playlist. A helper
 * builds screen 53's three-track playlist from its resource arrays and hands it to the service. It
 * then starts the last track through the play intent and runs the main looper until that track has
 * ended. The one test reads the service state and the playlist's current index after each of the
 * three modes.
 */
package com.TalriVan.LaguKatholikMadahBakti;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What AudioService plays when a track ends. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * JUnit makes a new instance per test, so each test gets its own AppHost. The one test reuses
     * this service for all three runs, with a fresh playlist each time.
     */
    private final AppHost host = new AppHost();
    private final AudioService service = host.audioService;

    /** Plays the last of screen 53's three tracks to its end under the repeat mode. */
    private Playlist playLastTrackToItsEnd(Playlist.RepeatMode mode) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app);
        expander.path = "Audio349853/playlist_822267_633959_349853";
        Playlist playlist = expander.fromResources(host.app, R.array.Audio349853_track_files,
                R.array.Audio349853_track_titles, R.array.Audio349853_track_descriptions,
                R.array.Audio349853_track_types).build();
        playlist.repeatMode = mode;
        service.setPlaylist(playlist);
        // Index 2 is the last of the three tracks, so its end is where the repeat mode decides
        // between stopping, replaying and wrapping.
        service.onStartCommand(new Intent(service.getPlayAction())
                .putExtra("com.TalriVan.LaguKatholikMadahBakti.extra.TRACK_INDEX", 2), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        // Advances the main looper's clock by 1000 ms, which the assertions below take as enough
        // for the track to finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        return playlist;
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() {
        Playlist playlist = playLastTrackToItsEnd(Playlist.RepeatMode.OFF);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(AudioService.PlaybackState.Stopped, playlist.state);

        playlist = playLastTrackToItsEnd(Playlist.RepeatMode.ONE_TRACK);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(2, playlist.getCurrentIndex());

        playlist = playLastTrackToItsEnd(Playlist.RepeatMode.ALL_TRACKS);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        // With ALL_TRACKS the index after the last one, 3, wraps round to 0.
        assertEquals(0, playlist.getCurrentIndex());
    }
}

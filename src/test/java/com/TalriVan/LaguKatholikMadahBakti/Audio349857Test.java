/*
 * Drives the Audio349857 screen through ScreenDriver. The tests check the window title, the listed
 * rows and the order of the playlist manager's broadcasts. They also check the track-info dialog
 * reached by context item or by tap, the handling of an unreadable stats page, and that the
 * playlist file written on stop is loaded on the next open.
 */
package com.TalriVan.LaguKatholikMadahBakti;

import static com.TalriVan.LaguKatholikMadahBakti.ScreenDriver.dialogText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Screen 57: its list through its playlist manager, and track info through its four helpers. */
@RunWith(RobolectricTestRunner.class)
public class Audio349857Test {

    private final ScreenDriver screen;

    public Audio349857Test() throws ClassNotFoundException {
        screen = new ScreenDriver("Audio349857");
    }

    @After
    public void tearDown() {
        screen.close();
    }

    @Test
    public void opensAndListsItsTracksThroughItsManager() {
        screen.open();
        assertEquals("Audio 57", screen.activity.getTitle().toString());
        assertEquals(Arrays.asList("Track 1", "Track 2", "Track 3"), screen.rows());
        // On a first open the manager reports not loaded, then expanded, then saved, in this
        // order.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"),
                screen.managerBroadcasts());
    }

    @Test
    public void trackInfoOfAnAssetRowShowsItsTitleTagsAndDescription() throws Exception {
        screen.tag("track1.wav", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Hymns");
        screen.open();
        screen.contextItem(6, 0);
        assertEquals("Track 1", dialogText(R.id.title_text));
        assertEquals("Hymns", dialogText(R.id.album_text));
        assertEquals("One-second 440 Hz tone", dialogText(R.id.description_text));
        // Dismissing it lets getLatestDialog below find the dialog the tap opens.
        ShadowDialog.getLatestDialog().dismiss();

        // A tap opens the same track info.
        screen.row(1).performClick();
        // The click's work only finishes once the host runs the services it started and idles the
        // main looper.
        screen.host.pump();
        assertEquals("Track 2", dialogText(R.id.title_text));
        // Track 2 was given no album tag, so its field is the empty string.
        assertEquals("", dialogText(R.id.album_text));
        assertEquals("One-second 660 Hz tone", dialogText(R.id.description_text));
    }

    @Test
    public void aStreamWhoseStatsCannotBeReadIsRememberedAndSkipped() throws Exception {
        screen.saveStreamPlaylist("<html><body>no stats here</body></html>");
        screen.open();
        screen.contextItem(6, 0);
        assertEquals("Live", dialogText(R.id.title_text));
        // The description comes with the stream row even when its stats could not be read.
        assertEquals("A live stream", dialogText(R.id.description_text));
        ShadowDialog.getLatestDialog().dismiss();
        screen.contextItem(6, 0);
        assertEquals("Live", dialogText(R.id.title_text));
        // One stats request for two dialogs shows the failed page was remembered.
        assertEquals(1, screen.statsRequests.get());
    }

    @Test
    public void savesThePlaylistOnStopAndLoadsItOnTheNextStart() {
        screen.open();
        File file = new File(screen.host.app.getFilesDir(), "Audio349857_playlist.json");
        // open() already wrote the file; deleting it (which must succeed) proves the stop path
        // writes it again.
        assertTrue(file.delete());
        // pause, stop and destroy take the activity through teardown; pump then runs the services
        // that teardown started.
        screen.controller.pause().stop().destroy();
        screen.host.pump();
        assertTrue(file.isFile());
        screen.open();
        // The first open's three broadcasts take indexes 0 to 2, so index 4 comes later;
        // PLAYLIST_LOADED there shows the saved file was read.
        assertEquals("PLAYLIST_LOADED", screen.managerBroadcasts().get(4));
        assertEquals(Arrays.asList("Track 1", "Track 2", "Track 3"), screen.rows());
    }
}

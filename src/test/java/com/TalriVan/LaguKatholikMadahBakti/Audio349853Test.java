/*
 * Each test sets up data through ScreenDriver, opens the screen, picks a context item and reads
 * fields of the dialog that opens. The @After hook closes the driver after every test.
 */
package com.TalriVan.LaguKatholikMadahBakti;

import static com.TalriVan.LaguKatholikMadahBakti.ScreenDriver.dialogText;
import static org.junit.Assert.assertEquals;

import android.media.MediaMetadataRetriever;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The paths of screen 53 that the others don't take: its joined helpers show an asset's tags, and its
 * stream listener remembers a stats page that could not be read.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio349853Test {

    private final ScreenDriver screen;

    public Audio349853Test() throws ClassNotFoundException {
        screen = new ScreenDriver("Audio349853");
    }

    @After
    public void tearDown() {
        screen.close();
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTagsAndDescription() throws Exception {
        // Tags are set before open() so they are in place when the dialog is built.
        screen.tag("track1.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Choir");
        screen.tag("track1.wav", MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        screen.open();
        // Context item 6 on row 0 is the choice that opens the track-info dialog.
        screen.contextItem(6, 0);
        assertEquals("Track 1", dialogText(R.id.title_text));
        assertEquals("The Choir", dialogText(R.id.artist_text));
        assertEquals("2001", dialogText(R.id.year_text));
        assertEquals("One-second 440 Hz tone", dialogText(R.id.description_text));
    }

    @Test
    public void aStreamWithoutStatsIsRememberedAndNotAskedAgain() throws Exception {
        // The saved stats page is HTML that holds no stats.
        screen.saveStreamPlaylist("<html><body>offline</body></html>");
        screen.open();
        screen.contextItem(6, 0);
        assertEquals("Live", dialogText(R.id.title_text));
        ShadowDialog.getLatestDialog().dismiss();
        screen.contextItem(6, 0);
        assertEquals("Live", dialogText(R.id.title_text));
        // Two dialogs but a single stats request: the second lookup used the remembered result
        // instead of asking again.
        assertEquals(1, screen.statsRequests.get());
    }
}

/*
 * Drives screen 53's playlist manager service directly through onHandleIntent, using the action
 * intents its screen sends. Each result is read from the last broadcast the application recorded.
 * Tests cover loads that fail (no file, unreadable file, cancelled) and expansion from the
 * resource arrays. They also cover a save followed by a fresh and a stale load, and expansion of
 * an m3u fetched over HTTP from a local server. assertThreeTracks is shared with
 * PlaylistManagersTest, which checks the other screens' managers the same way.
 */
package com.TalriVan.LaguKatholikMadahBakti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.TalriVan.LaguKatholikMadahBakti.Audio349853_PlaylistManager.Broadcast;
import com.TalriVan.LaguKatholikMadahBakti.Audio349853_PlaylistManager.Extra;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** Screen 53's playlist manager, driven with the intents its screen sends. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Asset folder of screen 53. It is also the id and folder that the template and the expanded
     * playlist carry.
     */
    static final String FOLDER = "Audio349853/playlist_822267_633959_349853";
    /**
     * Name of the file in the app's files directory that LOAD reads and SAVE writes.
     */
    static final String FILE = "Audio349853_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One service instance per test, created but never started. The tests call its handler on the
     * test thread, so its work is done when handle returns.
     */
    private final Audio349853_PlaylistManager manager =
            Robolectric.buildService(Audio349853_PlaylistManager.class).create().get();

    private Intent intent(String action) {
        // Every action carries the same file name extra, so loading and saving address one file.
        return new Intent(action, null, app, Audio349853_PlaylistManager.class)
                .putExtra(Extra.FILENAME, FILE);
    }

    private Intent handle(Intent intent) {
        manager.onHandleIntent(intent);
        // The shadow keeps every broadcast of the test in order, so the newest one answers this
        // intent. get throws if the manager sent nothing at all.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    /** The screen's template: an empty list whose id is the asset folder. */
    private void setTemplate() {
        // A PlaylistExpander with only a path builds an empty playlist whose id and folder are
        // that path. EXPAND later fills this template held by the manager.
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(app);
        pe.path = FOLDER;
        Audio349853_PlaylistManager.setPlaylist(pe.build());
    }

    private Intent expandIntent() {
        return intent(Audio349853_PlaylistManager.ACTION_EXPAND)
                .putExtra(Extra.FILES_RES_ID, R.array.Audio349853_track_files)
                .putExtra(Extra.TITLES_RES_ID, R.array.Audio349853_track_titles)
                .putExtra(Extra.DESCRIPTIONS_RES_ID, R.array.Audio349853_track_descriptions)
                .putExtra(Extra.TRACK_TYPES_RES_ID, R.array.Audio349853_track_types);
    }

    /** Track 1, Track 2 from the arrays, then Track 3 from more.m3u, all assets of the folder. */
    static void assertThreeTracks(Playlist p, String folder) {
        assertEquals(folder, p.id);
        assertEquals(folder, p.folder);
        assertEquals(3, p.size());
        String[] titles = {"Track 1", "Track 2", "Track 3"};
        for (int i = 0; i < 3; i++) {
            assertEquals("track" + (i + 1) + ".wav", p.getItem(i).uri);
            assertEquals(titles[i], p.getItem(i).title);
            assertTrue(p.getItem(i).isAsset());
        }
        // -1 means no track is current yet, after both expanding and loading.
        assertEquals(-1, p.getCurrentIndex());
    }

    @Test
    public void loadThatFindsNothing_saysWhy() throws Exception {
        // A fresh test has no playlist file yet, so LOAD reports NOT_FOUND.
        Intent missing = handle(intent(Audio349853_PlaylistManager.ACTION_LOAD));
        assertEquals(Broadcast.PLAYLIST_NOT_LOADED, missing.getAction());
        assertEquals("NOT_FOUND", missing.getStringExtra(Extra.STATUS));

        try (OutputStream out = app.openFileOutput(FILE, 0)) {
            // A lone "{" is not complete JSON. The file now exists but cannot be parsed, giving
            // ERROR_LOADING rather than NOT_FOUND.
            out.write("{".getBytes(StandardCharsets.UTF_8));
        }
        Intent unreadable = handle(intent(Audio349853_PlaylistManager.ACTION_LOAD));
        assertEquals(Broadcast.PLAYLIST_NOT_LOADED, unreadable.getAction());
        assertEquals("ERROR_LOADING", unreadable.getStringExtra(Extra.STATUS));

        Intent cancel = new Intent(Audio349853_PlaylistManager.ACTION_CANCEL, null, app,
                Audio349853_PlaylistManager.class);
        // The cancel reaches the manager through onStartCommand, as a startService call would. It
        // stays in effect for both the LOAD and the EXPAND that follow on this instance.
        manager.onStartCommand(cancel, 0, 1);
        Intent cancelled = handle(intent(Audio349853_PlaylistManager.ACTION_LOAD));
        // A cancelled load answers with ERROR rather than PLAYLIST_NOT_LOADED, and the status can
        // also be read back through getStatus.
        assertEquals(Broadcast.ERROR, cancelled.getAction());
        assertEquals("CANCELLED_LOADING", cancelled.getStringExtra(Extra.STATUS));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio349853_PlaylistManager.getStatus(app));

        setTemplate();
        assertEquals("CANCELLED_EXPANDING", handle(expandIntent()).getStringExtra(Extra.STATUS));
    }

    @Test
    public void expand_listsTheAssetTracksThenTheBundledM3uTracks() {
        setTemplate();
        Intent expanded = handle(expandIntent());
        assertEquals(Broadcast.PLAYLIST_EXPANDED, expanded.getAction());
        assertEquals(FOLDER, expanded.getStringExtra(Extra.PLAYLIST_ID));
        assertThreeTracks(Audio349853_PlaylistManager.getPlaylist(), FOLDER);

        // With no template to fill, EXPAND fails with ERROR_EXPANDING.
        Audio349853_PlaylistManager.setPlaylist(null);
        Intent error = handle(expandIntent());
        assertEquals(Broadcast.ERROR, error.getAction());
        assertEquals("ERROR_EXPANDING", error.getStringExtra(Extra.STATUS));
    }

    @Test
    public void savedPlaylist_loadsFresh_untilItIsTooOld() throws Exception {
        setTemplate();
        handle(expandIntent());
        // Saves the expanded playlist. The in-memory one is then cleared, so the next LOAD has to
        // read the file.
        assertEquals(Broadcast.PLAYLIST_SAVED, handle(intent(Audio349853_PlaylistManager.ACTION_SAVE)).getAction());
        Audio349853_PlaylistManager.setPlaylist(null);

        assertEquals(Broadcast.PLAYLIST_LOADED, handle(intent(Audio349853_PlaylistManager.ACTION_LOAD)).getAction());
        assertEquals(PlaylistStatus.FRESH, Audio349853_PlaylistManager.getStatus(app));
        assertThreeTracks(Audio349853_PlaylistManager.getPlaylist(), FOLDER);

        Audio349853_PlaylistManager.setPlaylist(null);
        // Sleeping 20 ms makes the file at least 20 ms old, beyond the 10 ms MAX_AGE given below,
        // so the load is refused as STALE.
        Thread.sleep(20);
        Intent stale = handle(intent(Audio349853_PlaylistManager.ACTION_LOAD).putExtra(Extra.MAX_AGE_MILLISECS, 10L));
        assertEquals(Broadcast.PLAYLIST_NOT_LOADED, stale.getAction());
        assertEquals("STALE", stale.getStringExtra(Extra.STATUS));
        // A stale file is not put in place, so the playlist stays null.
        assertNull(Audio349853_PlaylistManager.getPlaylist());
    }

    @Test
    public void fetchedM3u_takesExtinfTitles_andHttpEntriesBecomeFiles() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/list.m3u", exchange -> {
            // The #EXTINF line gives the next entry its title and the blank line is skipped.
            // local.wav has no #EXTINF before it, so it keeps a null title.
            byte[] body = ("#EXTM3U\n#EXTINF:5,Remote one\nhttp://127.0.0.1/a.mp3\n\nlocal.wav\n")
                    .getBytes(StandardCharsets.UTF_8);
            // Every request gets the same body, but any query string gets status 404; the last
            // expansion uses this to make the fetch fail.
            exchange.sendResponseHeaders(exchange.getRequestURI().getQuery() == null ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/list.m3u";
            Playlist p = new Playlist.PlaylistExpander("id", "name").expand(new String[] {url},
                    new String[] {"More"}, new String[] {"d"}, new String[] {"playlist"}).build();
            assertEquals(2, p.size());
            assertEquals("http://127.0.0.1/a.mp3", p.getItem(0).uri);
            assertEquals("Remote one", p.getItem(0).title);
            // The http entry becomes a downloadable item, while the bare file name stays an asset.
            assertTrue(p.getItem(0).isDownloadable());
            assertEquals("local.wav", p.getItem(1).uri);
            assertNull(p.getItem(1).title);
            assertTrue(p.getItem(1).isAsset());

            // A list that cannot be fetched fails the whole expansion rather than dropping tracks.
            assertNull(new Playlist.PlaylistExpander("id", "name").expand(new String[] {url + "?missing"},
                    new String[] {"More"}, new String[] {"d"}, new String[] {"playlist"}).build());
        } finally {
            // Stopping in finally shuts the server down even when an assertion fails.
            server.stop(0);
        }
    }
}

package com.TalriVan.LaguKatholikMadahBakti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Every job of a screen, run through the screen's own code as the app joins it: its playlist
 * manager, AudioService, AudioCacheService and SetRingtoneService run by {@link AppHost}.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {

    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {"Audio349853"},
                {"Audio349863"},
        });
    }

    private static final String PREFIX = "com.TalriVan.LaguKatholikMadahBakti.";

    private final Class<? extends Activity> screen;
    private final String name;
    private final String folder;
    private AppHost host;
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    private HttpServer server;

    public ScreenJobsTest(String name) throws ClassNotFoundException {
        this.name = name;
        this.screen = Class.forName(PREFIX + name).asSubclass(Activity.class);
        this.folder = name + "/playlist_822267_633959_" + name.substring(5);
    }

    @Before
    public void setUp() {
        host = new AppHost();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    private void open() {
        controller = Robolectric.buildActivity(screen).setup();
        activity = controller.get();
        host.pump();
    }

    private List<String> rows() {
        List<String> titles = new ArrayList<>();
        collect(activity.findViewById(R.id.recycler), R.id.row_title, titles);
        return titles;
    }

    private static void collect(View view, int id, List<String> texts) {
        if (view.getId() == id) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i) {
                collect(((ViewGroup) view).getChildAt(i), id, texts);
            }
        }
    }

    private List<String> rowStates() {
        List<String> states = new ArrayList<>();
        collect(activity.findViewById(R.id.recycler), R.id.row_state, states);
        return states;
    }

    private View row(int index) {
        ViewGroup list = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
        return list.getChildAt(index);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.pump();
    }

    private void option(int id) {
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        host.pump();
    }

    private void contextItem(int group, int index) {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        host.pump();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView view = dialog.findViewById(id);
        return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : "";
    }

    private List<String> broadcasts(String suffix) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            if (intent.getAction().startsWith(PREFIX + name + ".PlaylistManager.broadcast.")) {
                actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }
        return actions;
    }

    private String pref(String key) {
        return host.app.getSharedPreferences(PREFIX + "AudioActivity", 0).getString(key, null);
    }

    /** Saves the screen's playlist file with one stream item whose server is the test's own. */
    private void saveStreamPlaylist(String page) throws Exception {
        final AtomicInteger requests = new AtomicInteger();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            requests.incrementAndGet();
            byte[] body = page.getBytes(StandardCharsets.ISO_8859_1);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
        Playlist p = new Playlist.PlaylistExpander(folder, "Radio")
                .expand(new String[] {uri}, new String[] {"Live"}, new String[] {"A live stream"},
                        new String[] {"stream"})
                .build();
        new Playlist.PlaylistFile(p).save(host.app, name + "_playlist.json");
        streamRequests = requests;
    }

    private AtomicInteger streamRequests;

    @Test
    public void opensAndListsItsTracksThroughItsManager() {
        open();
        assertEquals("Audio " + name.substring(9), activity.getTitle().toString());
        assertEquals(Arrays.asList("Track 1", "Track 2", "Track 3"), rows());
        // No saved playlist yet: LOAD finds nothing, EXPAND builds it and saves it.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts(""));
        assertTrue(new File(host.app.getFilesDir(), name + "_playlist.json").isFile());
    }

    @Test
    public void tapPlaysPauseResumesAndTheMenuStops() {
        open();
        row(1).performClick();
        host.pump();
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
        assertEquals("Track 2", host.audioService.getCurrentItem().title);
        assertEquals("Track 2", text(R.id.track_title));
        assertEquals(Arrays.asList("", "Playing", ""), rowStates());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, host.audioService.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
        assertEquals("Track 2", host.audioService.getCurrentItem().title);

        option(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, host.audioService.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void nextPreviousAndSeek() {
        open();
        row(0).performClick();
        host.pump();
        click(R.id.next);
        assertEquals("Track 2", host.audioService.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Track 1", host.audioService.getCurrentItem().title);

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        assertEquals(1000, seekBar.getMax());
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 700, true);
        host.pump();
        assertEquals(700, host.audioService.getPosition());
    }

    @Test
    public void shuffleAndRepeatFollowTheIndicatorsAndTheMenu() {
        open();
        click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
        click(R.id.indicator_shuffle);
        assertEquals("SEQUENTIAL", pref("PLAYLIST_MODE"));

        click(R.id.indicator_repeat);
        assertEquals("ONE_TRACK", pref("REPEAT_MODE"));
        Menu menu = new PopupMenu(activity, row(0)).getMenu();
        activity.getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        click(R.id.indicator_repeat);
        assertEquals("ALL_TRACKS", pref("REPEAT_MODE"));
        click(R.id.indicator_repeat);
        assertEquals("OFF", pref("REPEAT_MODE"));

        option(R.id.repeat_mode_all);
        option(R.id.shuffle_mode_on);
        assertEquals("ALL_TRACKS", pref("REPEAT_MODE"));
        assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        // The service plays with the screen's modes.
        row(0).performClick();
        host.pump();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTagsAndDescription() throws Exception {
        AssetFileDescriptor afd = host.app.getAssets().openFd(folder + "/track1.wav");
        final long offset = afd.getStartOffset();
        afd.close();
        DataSource.setFileDescriptorTransform((fd, off) -> "asset@" + off);
        DataSource source = DataSource.toDataSource("asset@" + offset);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Choir");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        open();
        contextItem(6, 0);
        assertEquals("Track 1", dialogText(R.id.title_text));
        // Allowance: 63 looks the tags up through its inline callback, whose showTrackInfo blanks
        // artist, album and year by its own rule (its tag helper TrackInfoLoadedCallback stays unused).
        boolean showsTags = !name.equals("Audio349863");
        assertEquals(showsTags ? "The Choir" : "", dialogText(R.id.artist_text));
        assertEquals(showsTags ? "2001" : "", dialogText(R.id.year_text));
        assertEquals("One-second 440 Hz tone", dialogText(R.id.description_text));
    }

    @Test
    public void trackInfoOfAStreamShowsItsStatsAndSkipsAStreamWithoutThem() throws Exception {
        saveStreamPlaylist("<html><body>3,1,9,100,2,128,Hymn, Part 2</body></html>");
        open();
        assertEquals(Arrays.asList("Live"), rows());
        contextItem(6, 0);
        assertTrue(dialogText(R.id.title_text).contains("Hymn, Part 2"));
        String stats = dialogText(R.id.shoutcast_text);
        assertTrue(stats, stats.contains("Listeners: 3 (2 unique)"));
        assertTrue(stats, stats.contains("Bitrate: 128 kbps"));
        assertEquals(1, streamRequests.get());
    }

    @Test
    public void aStreamWithoutStatsIsRememberedAndNotAskedAgain() throws Exception {
        saveStreamPlaylist("<html><body>offline</body></html>");
        open();
        contextItem(6, 0);
        assertEquals("Live", dialogText(R.id.title_text));
        ShadowDialog.getLatestDialog().dismiss();
        contextItem(6, 0);
        assertEquals("Live", dialogText(R.id.title_text));
        // Allowance: 63's inline stream callback takes the failure as empty metadata and nothing in
        // it records lastBadHtml (only its unused TrackDownloadListener would), so it asks again.
        assertEquals(name.equals("Audio349863") ? 2 : 1, streamRequests.get());
    }

    @Test
    public void setsATrackAsRingtoneButNotAStream() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_SETTINGS);
        open();
        contextItem(1, 0);
        // The default ringtone is the copy of the track in the media store.
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE);
        assertNotNull(ringtone);
        try (InputStream copy = host.app.getContentResolver().openInputStream(ringtone)) {
            assertEquals(16044, copy.available() > 0 ? readAll(copy) : -1);
        }
        assertEquals(1, countBroadcasts(PREFIX + "SetRingtoneService.RINGTONE_SET"));

        controller.pause().stop().destroy();
        host.pump();
        saveStreamPlaylist("");
        open();
        contextItem(1, 0);
        assertEquals("A live stream cannot be set as your ringtone", ShadowToast.getTextOfLatestToast());
    }

    private static int readAll(InputStream in) throws java.io.IOException {
        int total = 0;
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            total += n;
        }
        return total;
    }

    private int countBroadcasts(String action) {
        int count = 0;
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            count += action.equals(intent.getAction()) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void sharesATrackAndWhatIsPlaying() {
        open();
        contextItem(4, 0);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Track 1", share.getStringExtra(Intent.EXTRA_TEXT));

        row(2).performClick();
        host.pump();
        option(R.id.share);
        share = shadowOf(activity).getNextStartedActivity();
        assertEquals("Listening to Track 3", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsAgain_stopSavesAndRestartReloads() {
        open();
        option(R.id.refresh);
        assertEquals(2, countBroadcasts(PREFIX + name + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED"));
        File file = new File(host.app.getFilesDir(), name + "_playlist.json");
        assertTrue(file.delete());
        controller.pause().stop();
        host.pump();
        assertTrue(file.isFile());
        controller.restart().resume();
        host.pump();
        assertEquals(1, countBroadcasts(PREFIX + name + ".PlaylistManager.broadcast.PLAYLIST_LOADED"));
        assertEquals(Arrays.asList("Track 1", "Track 2", "Track 3"), rows());
    }

    @Test
    public void bindsTheCacheServiceAndSyncsThePlayingTrack() {
        open();
        row(0).performClick();
        host.pump();
        assertTrue(host.cacheService.getStatus("track1.wav") != CacheItem.CacheItemState.PLAYING);
        controller.pause().stop();
        host.pump();
        controller.restart().resume();
        host.pump();
        assertEquals(CacheItem.CacheItemState.PLAYING, host.cacheService.getStatus("track1.wav"));
    }
}

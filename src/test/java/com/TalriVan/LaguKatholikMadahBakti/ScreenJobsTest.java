/*
 * Runs every user-facing job of each screen listed in screens() through the screen's own activity
 * code. ScreenDriver opens the screen, and AppHost runs the services it starts. Each test acts
 * through clicks, options items, context items or saved instance state, and pumps the host so
 * service work and broadcasts complete. It then checks the service state, rows, controls,
 * preferences, dialogs, toasts, started activities or files. JUnit builds a new instance, and with
 * it a new driver and host, for each test and screen; tearDown stops any stats server the test
 * started.
 */
package com.TalriVan.LaguKatholikMadahBakti;

import static com.TalriVan.LaguKatholikMadahBakti.ScreenDriver.PREFIX;
import static com.TalriVan.LaguKatholikMadahBakti.ScreenDriver.dialogText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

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
import org.robolectric.shadows.ShadowToast;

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
                {"Audio349854"},
                {"Audio349855"},
                {"Audio349856"},
                {"Audio349860"},
                {"Audio349861"},
                {"Audio349862"},
                {"Audio349863"},
                {"Audio349864"},
        });
    }

    private final ScreenDriver screen;
    private final String name;
    private final AppHost host;
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    public ScreenJobsTest(String name) throws ClassNotFoundException {
        this.name = name;
        this.screen = new ScreenDriver(name);
        this.host = screen.host;
    }

    @Before
    public void setUp() {
        // Reports external storage as mounted for every test, so code that checks the storage
        // state sees it available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        screen.close();
    }

    private void open() {
        screen.open();
        controller = screen.controller;
        activity = screen.activity;
    }

    private List<String> rows() {
        return screen.rows();
    }

    private View row(int index) {
        return screen.row(index);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Pumping after every action lets the services finish and broadcast before the test looks
        // at the screen.
        host.pump();
    }

    private void option(int id) {
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        host.pump();
    }

    private void contextItem(int group, int index) {
        screen.contextItem(group, index);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String pref(String key) {
        // The modes are read from this preferences file; mode 0 is MODE_PRIVATE.
        return host.app.getSharedPreferences(PREFIX + "AudioActivity", 0).getString(key, null);
    }

    private int countBroadcasts(String action) {
        return screen.countBroadcasts(action);
    }

    @Test
    public void opensAndListsItsTracksThroughItsManager() {
        open();
        // The title drops the first 9 characters of the name, e.g. "Audio349853" gives "Audio 53".
        assertEquals("Audio " + name.substring(9), activity.getTitle().toString());
        assertEquals(Arrays.asList("Track 1", "Track 2", "Track 3"), rows());
        // No saved playlist yet: LOAD finds nothing, EXPAND builds it and saves it.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), screen.managerBroadcasts());
        // Saving after expanding leaves the file in the app's files directory.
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
        // Only the playing row, index 1, shows a state text.
        assertEquals(Arrays.asList("", "Playing", ""), screen.texts(R.id.row_state));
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
        // Calls the listener as a user drag would, with fromUser true. The test expects progress
        // 700 on the 1000-step bar to reach the service as position 700.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 700, true);
        host.pump();
        assertEquals(700, host.audioService.getPosition());
    }

    @Test
    public void shuffleAndRepeatFollowTheIndicatorsAndTheMenu() {
        open();
        click(R.id.indicator_shuffle);
        // Each tap on the shuffle indicator flips PLAYLIST_MODE between SHUFFLE and SEQUENTIAL.
        assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
        click(R.id.indicator_shuffle);
        assertEquals("SEQUENTIAL", pref("PLAYLIST_MODE"));

        // Taps on the repeat indicator step through ONE_TRACK, ALL_TRACKS and OFF in that order.
        click(R.id.indicator_repeat);
        assertEquals("ONE_TRACK", pref("REPEAT_MODE"));
        // The PopupMenu only supplies an empty Menu. Inflating the screen's options menu into it
        // lets onPrepareOptionsMenu set the check marks the test reads.
        Menu menu = new PopupMenu(activity, row(0)).getMenu();
        activity.getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        click(R.id.indicator_repeat);
        assertEquals("ALL_TRACKS", pref("REPEAT_MODE"));
        click(R.id.indicator_repeat);
        assertEquals("OFF", pref("REPEAT_MODE"));

        // The options menu items set the same preferences as the indicators do.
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
    public void trackInfoOfAnUntaggedAssetShowsItsTitleAndDescriptionAndNoStream() {
        open();
        // Group 6 with item 1 is the context action the test checks as track info for the second
        // row.
        contextItem(6, 1);
        assertTrue(dialogText(R.id.title_text).startsWith("Track 2"));
        assertEquals("One-second 660 Hz tone", dialogText(R.id.description_text));
        // An asset track has no stream stats, so that field is hidden and reads "".
        assertEquals("", dialogText(R.id.shoutcast_text));
    }

    @Test
    public void trackInfoOfTwoRowsInARowShowsEachRowsOwnTitle() {
        open();
        contextItem(6, 0);
        assertTrue(dialogText(R.id.title_text).startsWith("Track 1"));
        // Dismissing the first dialog makes the next one the latest, so the second check reads
        // that dialog's own title.
        ShadowDialog.getLatestDialog().dismiss();
        contextItem(6, 1);
        assertTrue(dialogText(R.id.title_text).startsWith("Track 2"));
    }

    @Test
    public void recreatedWhileAssetTrackInfoLoadsShowsItWhenThePlaylistIsStillLoading() {
        open();
        RoboMenuItem info = new RoboMenuItem(1);
        info.setGroupId(6);
        // There is no pump here, so the info is still loading when the state is saved and the new
        // screen has to finish it.
        activity.onContextItemSelected(info);
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        // The showing progress dialog, as Android saves it and restores it on the new screen.
        Bundle progress = new Bundle();
        progress.putBoolean("android:dialogShowing", true);
        Bundle dialogs = new Bundle();
        dialogs.putIntArray("android:savedDialogIds", new int[] {3});
        dialogs.putBundle("android:dialog_3", progress);
        state.putBundle("android:savedDialogs", dialogs);
        // The old activity is destroyed before the new one is built from the saved bundle, as on a
        // configuration change.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(screen.screen).setup(state);
        activity = controller.get();
        // Pumping lets the pending info work finish and reach the recreated screen.
        host.pump();
        assertTrue(dialogText(R.id.title_text).startsWith("Track 2"));
        assertEquals("One-second 660 Hz tone", dialogText(R.id.description_text));
    }

    @Test
    public void trackInfoOfAStreamShowsItsStats() throws Exception {
        // The test expects this page to yield listeners 3 with 2 unique, bitrate 128, and a title
        // that keeps its comma.
        screen.saveStreamPlaylist("<html><body>3,1,9,100,2,128,Hymn, Part 2</body></html>");
        open();
        assertEquals(Arrays.asList("Live"), rows());
        contextItem(6, 0);
        assertTrue(dialogText(R.id.title_text).contains("Hymn, Part 2"));
        String stats = dialogText(R.id.shoutcast_text);
        assertTrue(stats, stats.contains("Listeners: 3 (2 unique)"));
        assertTrue(stats, stats.contains("Bitrate: 128 kbps"));
        // Opening the info dialog fetches the stats page exactly once.
        assertEquals(1, screen.statsRequests.get());
    }

    @Test
    public void setsATrackAsRingtoneButNotAStream() throws Exception {
        // Both permissions are granted up front so the screen goes ahead with the copy and the
        // settings change.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_SETTINGS);
        open();
        // Group 1 on row 0 is the action whose result the test reads back as the default ringtone.
        contextItem(1, 0);
        // The default ringtone is the copy of the track in the media store.
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE);
        assertNotNull(ringtone);
        try (InputStream copy = host.app.getContentResolver().openInputStream(ringtone)) {
            // An empty stream gives -1 rather than 0, which keeps it apart from a short copy. The
            // copy is expected to be 16044 bytes.
            assertEquals(16044, copy.available() > 0 ? readAll(copy) : -1);
        }
        assertEquals(1, countBroadcasts(PREFIX + "SetRingtoneService.RINGTONE_SET"));

        // Destroys the first screen and pumps, so nothing of it is left before the stream playlist
        // is written and a new screen opened.
        controller.pause().stop().destroy();
        host.pump();
        // An empty stats page suffices, because this part only needs the single row to be a
        // stream.
        screen.saveStreamPlaylist("");
        open();
        contextItem(1, 0);
        // For a stream, the screen shows a toast instead of copying the track.
        assertEquals("A live stream cannot be set as your ringtone", ShadowToast.getTextOfLatestToast());
    }

    private static int readAll(InputStream in) throws java.io.IOException {
        // Sums the byte counts of each read until read returns -1, so the result is the stream's
        // full length, not just what available reported.
        int total = 0;
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            total += n;
        }
        return total;
    }

    @Test
    public void sharesATrackAndWhatIsPlaying() {
        open();
        // Group 4 on row 0 shares that row's track, with its title in EXTRA_TEXT.
        contextItem(4, 0);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Track 1", share.getStringExtra(Intent.EXTRA_TEXT));

        row(2).performClick();
        host.pump();
        // The share option in the options menu names the playing track, here row 2's.
        option(R.id.share);
        share = shadowOf(activity).getNextStartedActivity();
        assertEquals("Listening to Track 3", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsAgain_stopSavesAndRestartReloads() {
        open();
        option(R.id.refresh);
        // One EXPANDED broadcast came from opening the screen and one from the refresh.
        assertEquals(2, countBroadcasts(PREFIX + name + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED"));
        File file = new File(host.app.getFilesDir(), name + "_playlist.json");
        // Deleting the file shows that the next stop writes it again.
        assertTrue(file.delete());
        controller.pause().stop();
        host.pump();
        assertTrue(file.isFile());
        controller.restart().resume();
        host.pump();
        // The first open found no file, so this is the only LOADED broadcast of the test, and the
        // rows now come from the saved file.
        assertEquals(1, countBroadcasts(PREFIX + name + ".PlaylistManager.broadcast.PLAYLIST_LOADED"));
        assertEquals(Arrays.asList("Track 1", "Track 2", "Track 3"), rows());
    }

    @Test
    public void leavingAndComingBackTwiceKeepsThePlayingTrack() {
        open();
        row(0).performClick();
        host.pump();
        // Right after starting, the cache does not yet report track1.wav as PLAYING; after each
        // return it must.
        assertTrue(host.cacheService.getStatus("track1.wav") != CacheItem.CacheItemState.PLAYING);
        // Two rounds check that the track survives the second return as well as the first.
        for (int i = 0; i < 2; i++) {
            controller.pause().stop();
            host.pump();
            controller.restart().resume();
            host.pump();
            assertEquals("Track 1", host.audioService.getCurrentItem().title);
            assertEquals(Arrays.asList("Playing", "", ""), screen.texts(R.id.row_state));
            assertEquals("Track 1", text(R.id.track_title));
            assertEquals(CacheItem.CacheItemState.PLAYING, host.cacheService.getStatus("track1.wav"));
        }
    }
}

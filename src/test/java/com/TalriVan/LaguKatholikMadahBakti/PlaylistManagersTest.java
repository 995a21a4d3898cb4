/*
 * Runs the same expand, save, load, unreadable-file and cancel checks against the playlist
 * managers of the screens named in managers(), one parameter run each. Each manager class has its
 * own static playlist getter and setter, and its own action and extra strings. manager() binds
 * these into a Manager of lambdas, and intent() builds the action names from the two-digit suffix.
 * Results are read from the broadcasts the application recorded, counted back from the newest.
 */
package com.TalriVan.LaguKatholikMadahBakti;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** Each other manager's renamed calls expand, save and load its screen's playlist. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {

    private static final String P = "com.TalriVan.LaguKatholikMadahBakti.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "M{0}")
    public static Collection<Object[]> managers() {
        // Each suffix completes "Audio3498", e.g. "54" gives Audio349854, and the runner names
        // that run "M54".
        return Arrays.asList(new Object[][] {{"54"}, {"55"}, {"56"}, {"57"}, {"60"}, {"61"}, {"62"}, {"63"}, {"64"}});
    }

    private final String nn;
    private final Application app = RuntimeEnvironment.getApplication();

    public PlaylistManagersTest(String nn) {
        this.nn = nn;
    }

    /** A manager's own static API and its onHandleIntent, as its screen reaches them. */
    private static final class Manager {
        Supplier<Playlist> get;
        Consumer<Playlist> set;
        Consumer<Intent> handle;
        /** Handles the intent on a manager that a CANCEL reached first. */
        Consumer<Intent> handleAfterCancel;
    }

    /**
     * Each handle builds, creates, uses and destroys a new service instance for a single intent.
     * It calls onHandleIntent directly on the test thread, so the broadcasts have been sent when
     * it returns.
     */
    private static <T extends IntentService> Manager manager(Class<T> cls, BiConsumer<T, Intent> onHandleIntent,
            Supplier<Playlist> get, Consumer<Playlist> set) {
        Manager m = new Manager();
        m.get = get;
        m.set = set;
        m.handle = intent -> {
            ServiceController<T> controller = Robolectric.buildService(cls, intent).create();
            onHandleIntent.accept(controller.get(), intent);
            controller.destroy();
        };
        m.handleAfterCancel = intent -> {
            ServiceController<T> controller = Robolectric.buildService(cls, intent).create();
            // Swaps the last part of the action for CANCEL, e.g.
            // "...Audio349854.PlaylistManager.action.EXPAND" becomes
            // "...Audio349854.PlaylistManager.action.CANCEL". The cancel therefore stays in the
            // same manager's namespace.
            String cancel = intent.getAction().substring(0, intent.getAction().lastIndexOf('.') + 1) + "CANCEL";
            // The cancel arrives through onStartCommand on the same instance before the handler
            // runs.
            controller.get().onStartCommand(new Intent(cancel), 0, 1);
            onHandleIntent.accept(controller.get(), intent);
            controller.destroy();
        };
        return m;
    }

    private Manager manager() {
        switch (nn) {
            case "54": return manager(Audio349854_PlaylistManager.class, Audio349854_PlaylistManager::onHandleIntent,
                    Audio349854_PlaylistManager::getCurrentPlaylist, Audio349854_PlaylistManager::setCurrentPlaylist);
            case "55": return manager(Audio349855_PlaylistManager.class, Audio349855_PlaylistManager::onHandleIntent,
                    Audio349855_PlaylistManager::getCurrentPlaylist, Audio349855_PlaylistManager::setCurrentPlaylist);
            case "56": return manager(Audio349856_PlaylistManager.class, Audio349856_PlaylistManager::onHandleIntent,
                    Audio349856_PlaylistManager::getCurrentPlaylist, Audio349856_PlaylistManager::setCurrentPlaylist);
            case "57": return manager(Audio349857_PlaylistManager.class, Audio349857_PlaylistManager::onHandleIntent,
                    Audio349857_PlaylistManager::getCurrentPlaylist, Audio349857_PlaylistManager::setCurrentPlaylist);
            case "60": return manager(Audio349860_PlaylistManager.class, Audio349860_PlaylistManager::onHandleIntent,
                    Audio349860_PlaylistManager::getCurrentPlaylist, Audio349860_PlaylistManager::setCurrentPlaylist);
            case "61": return manager(Audio349861_PlaylistManager.class, Audio349861_PlaylistManager::onHandleIntent,
                    Audio349861_PlaylistManager::getPlaylist, Audio349861_PlaylistManager::setPlaylist);
            case "62": return manager(Audio349862_PlaylistManager.class, Audio349862_PlaylistManager::onHandleIntent,
                    Audio349862_PlaylistManager::getCurrentPlaylist, Audio349862_PlaylistManager::setCurrentPlaylist);
            case "63": return manager(Audio349863_PlaylistManager.class, Audio349863_PlaylistManager::onHandleIntent,
                    Audio349863_PlaylistManager::getPlaylist, Audio349863_PlaylistManager::setPlaylist);
            // Any suffix not matched above, which in this list is only "64", falls through to
            // screen 64's manager.
            default: return manager(Audio349864_PlaylistManager.class, Audio349864_PlaylistManager::onHandleIntent,
                    Audio349864_PlaylistManager::getCurrentPlaylist, Audio349864_PlaylistManager::setCurrentPlaylist);
        }
    }

    private Intent intent(String action) {
        // The intent names no component, since it is handed straight to onHandleIntent rather than
        // started.
        return new Intent(P + "Audio3498" + nn + ".PlaylistManager.action." + action)
                .putExtra(P + "PlaylistManager.extra.FILENAME", "Audio3498" + nn + "_playlist.json");
    }

    private int array(String kind) {
        // Looks the array up by name, e.g. Audio349854_track_files for "54" and "files".
        // getIdentifier returns 0 when no such resource exists.
        return app.getResources().getIdentifier("Audio3498" + nn + "_track_" + kind, "array", app.getPackageName());
    }

    private Intent sent(int fromLast) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // fromLast 0 is the newest broadcast and 1 the one before it.
        return sent.get(sent.size() - 1 - fromLast);
    }

    private String broadcast(int fromLast) {
        String action = sent(fromLast).getAction();
        // Keeps only the last dotted part, e.g. PLAYLIST_SAVED, so the checks do not depend on
        // each manager's prefix.
        return action.substring(action.lastIndexOf('.') + 1);
    }

    /** Gives the manager its screen's template, an empty list whose id is the asset folder. */
    private String setTemplate(Manager m) {
        // For "54" this is "Audio349854/playlist_822267_633959_349854", the same form ScreenDriver
        // builds from a screen name.
        String folder = "Audio3498" + nn + "/playlist_822267_633959_3498" + nn;
        Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(app);
        template.path = folder;
        m.set.accept(template.build());
        return folder;
    }

    private Intent expandIntent() {
        return intent("EXPAND")
                .putExtra(P + "PlaylistManager.extra.FILES_RES_ID", array("files"))
                .putExtra(P + "PlaylistManager.extra.TITLES_RES_ID", array("titles"))
                .putExtra(P + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", array("descriptions"))
                .putExtra(P + "PlaylistManager.extra.TRACK_TYPES_RES_ID", array("types"));
    }

    @Test
    public void expandsSavesAndLoadsTheScreensPlaylist() {
        Manager m = manager();
        String folder = setTemplate(m);

        // SAVE_AFTER_EXPANDING makes this one intent send two broadcasts, EXPANDED and then SAVED.
        // That is why the checks read the one before the newest, then the newest.
        m.handle.accept(expandIntent().putExtra(P + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", true));
        assertEquals("PLAYLIST_EXPANDED", broadcast(1));
        assertEquals("PLAYLIST_SAVED", broadcast(0));
        PlaylistManagerTest.assertThreeTracks(m.get.get(), folder);

        // Clearing the playlist forces LOAD to read the file that was just saved.
        m.set.accept(null);
        m.handle.accept(intent("LOAD"));
        assertEquals("PLAYLIST_LOADED", broadcast(0));
        PlaylistManagerTest.assertThreeTracks(m.get.get(), folder);
    }

    @Test
    public void loadOfAnUnreadableFileSaysErrorLoading() throws Exception {
        try (OutputStream out = app.openFileOutput("Audio3498" + nn + "_playlist.json", 0)) {
            // An unfinished JSON object, so the file is found but cannot be read.
            out.write("{".getBytes(StandardCharsets.UTF_8));
        }
        manager().handle.accept(intent("LOAD"));
        assertEquals("PLAYLIST_NOT_LOADED", broadcast(0));
        assertEquals("ERROR_LOADING", sent(0).getStringExtra(P + "PlaylistManager.extra.STATUS"));
    }

    @Test
    public void expandAfterACancelEndsCancelledWithOneError() {
        Manager m = manager();
        setTemplate(m);
        m.handleAfterCancel.accept(expandIntent());
        assertEquals("ERROR", broadcast(0));
        assertEquals("CANCELLED_EXPANDING", sent(0).getStringExtra(P + "PlaylistManager.extra.STATUS"));
        // Counts ERROR broadcasts across everything the app sent in this run; the cancelled
        // expansion must produce exactly one.
        assertEquals(1, shadowOf(app).getBroadcastIntents().stream()
                .filter(sent -> sent.getAction().endsWith(".broadcast.ERROR")).count());
    }
}

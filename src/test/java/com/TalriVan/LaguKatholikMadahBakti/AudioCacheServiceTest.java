/*
 * Exercises AudioCacheService against a local HTTP server on 127.0.0.1. The server serves audio
 * bytes, an HTML page, and a response that stalls after 100 bytes until a latch is released. The
 * service is created and taken back from its binder. The helper services it starts are pulled from
 * the started-service queue, copied through a Parcel and run on the test thread. The main looper
 * is then idled so broadcasts and listener calls arrive. The tests check states, files on disk,
 * and the broadcast intents with their extras.
 */
package com.TalriVan.LaguKatholikMadahBakti;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Parcel;

import com.TalriVan.LaguKatholikMadahBakti.CacheItem.CacheItemState;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of every action, broadcast and extra name the service uses here.
     */
    private static final String P = "com.TalriVan.LaguKatholikMadahBakti.";
    /**
     * Filled below with i * 31 cut to a byte; 31 is odd, so every run of 256 bytes holds all 256
     * distinct values, and a shifted, reordered or truncated copy fails assertArrayEquals.
     */
    private static final byte[] AUDIO = new byte[20000];

    static {
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) (i * 31);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the slow.mp3 handler after its first 100 bytes; tearDown always counts it down so no
     * server thread is left waiting.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Written on the server's thread and read on the test thread, hence volatile.
     */
    private volatile String acceptHeader;
    private HttpServer server;
    private String song;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        NetworkState.setContext(app);
        // Port 0 lets the system pick a free port; song is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            reply(exchange, "audio/mpeg", AUDIO);
        });
        server.createContext("/page.mp3",
                exchange -> reply(exchange, "text/html; charset=utf-8", "<html></html>".getBytes()));
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The declared length is all of AUDIO, so the client expects 20000 bytes while only
            // 100 arrive before the release.
            exchange.sendResponseHeaders(200, AUDIO.length);
            OutputStream out = exchange.getResponseBody();
            out.write(AUDIO, 0, 100);
            out.flush();
            try {
                release.await();
            } catch (InterruptedException e) {
                // An interrupted wait ends the exchange without sending the rest.
                return;
            }
            out.write(AUDIO, 100, AUDIO.length - 100);
            out.close();
        });
        server.start();
        song = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
        service = bind();
    }

    @After
    public void tearDown() {
        // Frees any still-waiting slow.mp3 handler first; stop(0) does not wait for exchanges to
        // finish.
        release.countDown();
        server.stop(0);
    }

    private static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** Creates the service and takes it from its binder, as the screens do. */
    private AudioCacheService bind() {
        AudioCacheService created = Robolectric.buildService(AudioCacheService.class).create().get();
        // The instance is read back through serviceRef, as a bound client gets it, instead of
        // using created directly.
        ServiceBinder<?> binder = (ServiceBinder<?>) created.onBind(new Intent(app, AudioCacheService.class));
        return (AudioCacheService) binder.serviceRef.get();
    }

    /** The screens' fallback when no service is bound: an action with FROM_URI. */
    private void sendAction(String action, String uri) {
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(P + "extra.FROM_URI", uri);
        service.onStartCommand(intent, 0, 1);
    }

    /** The next intent the service started, parcelled as the system delivers it. */
    private static Intent nextStarted(Application app) {
        Intent started = shadowOf(app).getNextStartedService();
        // Writing and reading the intent through a Parcel yields the copy a receiving process
        // would see, so every extra must survive parcelling.
        Parcel parcel = Parcel.obtain();
        started.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Extras are read with the class loader of the app's classes, found through AudioCacheMap,
        // so app types among them can be unparcelled.
        copy.setExtrasClassLoader(AudioCacheMap.class.getClassLoader());
        return copy;
    }

    /** Runs the next started helper service on this thread, then delivers its broadcasts. */
    private void runNext() {
        Intent intent = nextStarted(app);
        String name = intent.getComponent().getClassName();
        if (name.equals(FileDownloader.class.getName())) {
            // onHandleIntent runs on the test thread, so the helper's work is done before runNext
            // goes on; any class other than these first two must be AudioCacheLoader.
            Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
        } else if (name.equals(AudioCacheSaver.class.getName())) {
            Robolectric.buildService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
        } else {
            assertEquals(AudioCacheLoader.class.getName(), name);
            Robolectric.buildService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
        }
        // Delivers the broadcasts and listener calls the helper posted to the main looper.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 500 times with 10 ms sleeps, about five seconds, idling the main looper each
     * round so results posted from other threads arrive.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** The actions this service broadcast, without the prefix. */
    private List<String> cacheBroadcasts() {
        List<String> actions = new ArrayList<String>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Only AudioCache broadcasts are kept, in the order they were sent.
            if (intent.getAction().startsWith(P + "AudioCache.broadcast.")) {
                actions.add(intent.getAction().substring((P + "AudioCache.broadcast.").length()));
            }
        }
        return actions;
    }

    private Intent lastBroadcast(String name) {
        // Each match overwrites the last, so the latest broadcast of that name wins, and null
        // means none was sent.
        Intent last = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getAction().equals(P + "AudioCache.broadcast." + name)) {
                last = intent;
            }
        }
        return last;
    }

    private String downloadSong() {
        // true means the request was accepted; runNext then runs the FileDownloader it started.
        assertTrue(service.download(song, false, false));
        runNext();
        assertEquals(CacheItemState.DOWNLOADED, service.getStatus(song));
        return service.getFilePath(song);
    }

    @Test
    public void downloadIntent_storesTheServedBytes_andReportsEachState() throws IOException {
        List<CacheItemState> states = new ArrayList<CacheItemState>();
        // Records each state in the order reported.
        service.setListener((uri, state) -> states.add(state));
        Intent download = new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
        download.putExtra(P + "extra.FROM_URI", song);
        download.putExtra(P + "extra.AUTOPLAY", true);
        // The DOWNLOAD action is used here instead of download(), with AUTOPLAY set so the final
        // broadcast's extra can be checked.
        service.onStartCommand(download, 0, 1);
        runNext();

        assertEquals(Arrays.asList(CacheItemState.QUEUED, CacheItemState.DOWNLOADING, CacheItemState.DOWNLOADED), states);
        assertEquals("audio/*", acceptHeader);
        String path = service.getFilePath(song);
        // The file sits directly in the cache directory and keeps the URL's .mp3 extension.
        assertTrue(path, path.startsWith(service.getCacheDirectory() + "/") && path.endsWith(".mp3"));
        assertTrue(service.getCacheDirectory().endsWith("/Android/data/" + app.getPackageName() + "/cache/audio"));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.getItem(song).downloaded);
        // Three STATUS_CHANGE broadcasts match the three listener states, and DOWNLOADING and
        // DOWNLOADED each follow their status change.
        assertEquals(Arrays.asList("STATUS_CHANGE", "STATUS_CHANGE", "DOWNLOADING", "STATUS_CHANGE", "DOWNLOADED"),
                cacheBroadcasts());
        Intent done = lastBroadcast("DOWNLOADED");
        assertEquals(song, done.getStringExtra(P + "extra.FROM_URI"));
        assertEquals(path, done.getStringExtra(P + "extra.TO_PATH"));
        assertTrue(done.getBooleanExtra(P + "extra.AUTOPLAY", false));
    }

    @Test
    public void refusedMimeType_endsInError_carryingTheMessageAndTheUri() {
        String page = song.replace("song.mp3", "page.mp3");
        // The request itself is accepted; the type is only refused once the response arrives as
        // text/html.
        assertTrue(service.download(page, false, false));
        runNext();

        assertEquals(CacheItemState.ERROR, service.getStatus(page));
        assertFalse(service.isDownloaded(page));
        assertFalse(new File(service.getFilePath(page)).exists());
        Intent error = lastBroadcast("ERROR");
        // The message names the refused type, and the URI travels in FILE rather than FROM_URI.
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(page, error.getStringExtra(P + "extra.FILE"));
    }

    @Test
    public void cancelDuringADownload_endsCancelled_withoutAFile() throws Exception {
        String slow = song.replace("song.mp3", "slow.mp3");
        assertTrue(service.download(slow, false, false));
        // Unlike runNext, the downloader runs on its own thread, since the handler blocks after
        // 100 bytes and the test must act while the download is in progress.
        Intent intent = nextStarted(app);
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, intent).create().get();
        Thread worker = new Thread(() -> downloader.onHandleIntent(intent));
        worker.start();
        waitFor(() -> service.getStatus(slow) == CacheItemState.DOWNLOADING);

        service.cancelDownload(slow);
        Intent cancel = nextStarted(app);
        // Cancelling starts a CANCEL action, which the test hands to the same downloader instance
        // while its worker is still inside onHandleIntent.
        assertEquals(P + "FileDownloader.action.CANCEL", cancel.getAction());
        downloader.onStartCommand(cancel, 0, 2);
        // Releasing the server after the cancel lets the blocked worker return; join waits at most
        // five seconds.
        release.countDown();
        worker.join(5000);
        idle();

        assertEquals(CacheItemState.CANCELLED, service.getStatus(slow));
        assertFalse(new File(service.getFilePath(slow)).exists());
    }

    @Test
    public void deleteIntent_removesTheFile_andLeavesTheEntryReady() throws Exception {
        String path = downloadSong();
        sendAction("DELETE", song);
        // The DELETE action finishes asynchronously, so the test polls until the entry is back to
        // READY.
        waitFor(() -> service.getStatus(song) == CacheItemState.READY);

        assertFalse(new File(path).exists());
        assertFalse(service.isDownloaded(song));
        Intent deleted = lastBroadcast("DELETED");
        assertEquals(song, deleted.getStringExtra(P + "extra.FROM_URI"));
        assertEquals(path, deleted.getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void deleteThatEndsAfterTheServiceIsDestroyed_stillReportsTheFileDeleted() throws Exception {
        String path = downloadSong();
        // onDestroy right after accepting the delete shows the DELETED broadcast is still sent
        // once the delete ends.
        assertTrue(service.deleteItem(song));
        service.onDestroy();
        waitFor(() -> lastBroadcast("DELETED") != null);
        assertFalse(new File(path).exists());
    }

    @Test
    public void withoutNetwork_onlyTheCachedFileIsServed_andNothingIsFetchedOrDeleted() {
        String path = downloadSong();
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the offline state is set up.
        shadowOf(manager).setActiveNetworkInfo((NetworkInfo) null);

        String other = song.replace("song.mp3", "other.mp3");
        // Offline, an uncached URI is refused and not even added as an entry.
        assertFalse(service.download(other, false, false));
        assertFalse(service.contains(other));
        sendAction("DELETE", song);
        // Idling runs anything the DELETE posted; the file and downloaded flag must remain.
        idle();
        assertTrue(new File(path).exists());
        assertTrue(service.isDownloaded(song));

        // With the file cached, the call succeeds offline: the status becomes READY,
        // ALREADY_IN_CACHE carries the existing path, and no helper service is started.
        assertTrue(service.download(song, false, true));
        assertEquals(CacheItemState.READY, service.getStatus(song));
        assertEquals(path, lastBroadcast("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void requestSave_savesTheLoadedCache_andAFreshServiceLoadsTheSameEntries() {
        // Nothing is loaded yet, so a single helper run ends in LOADED for a.dat.
        service.requestSave("a.dat");
        runNext();
        assertEquals("a.dat", lastBroadcast("LOADED").getStringExtra(P + "extra.FILENAME"));
        String path = downloadSong();
        // Progress 1234 is stored so the reload can prove it survived the save.
        service.setProgress(song, 1234);

        // Another file: the current cache is saved to a.dat first, then b.dat (absent, so empty) loads.
        service.requestSave("b.dat");
        runNext();
        assertEquals("a.dat", lastBroadcast("SAVED").getStringExtra(P + "extra.FILENAME"));
        runNext();
        // Loading b.dat's empty cache replaced the entries held in memory.
        assertFalse(service.contains(song));

        // A second instance, taken from its binder, loads a.dat on its own and must see the saved
        // entry.
        AudioCacheService fresh = bind();
        fresh.requestSave("a.dat");
        runNext();
        assertTrue(fresh.isDownloaded(song));
        assertEquals(CacheItemState.DOWNLOADED, fresh.getStatus(song));
        assertEquals(path, fresh.getFilePath(song));
        assertEquals(1234, fresh.getItem(song).progress);
        // Setting PLAYING on the reloaded entry broadcasts STATUS_CHANGE with the state's name in
        // STATUS.
        fresh.setStatus(song, CacheItemState.PLAYING);
        assertEquals("PLAYING", lastBroadcast("STATUS_CHANGE").getStringExtra(P + "extra.STATUS"));
    }
}

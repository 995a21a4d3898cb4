/*
 * Test helper that opens one screen activity by its name and works it as a user would. AppHost
 * runs the services, and pump is called after each action so their results reach the screen. It
 * reads texts out of the recycler's rows and out of the showing dialog, and lists the broadcasts
 * the screen's playlist manager sent. It also prepares inputs the screen will meet: metadata tags
 * for asset tracks, and a saved playlist with one stream whose stats page a local HTTP server
 * serves. close must run after each test to stop that server.
 */
package com.TalriVan.LaguKatholikMadahBakti;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Drives one screen the way a user does, with the app's services run by {@link AppHost}. */
final class ScreenDriver {

    static final String PREFIX = "com.TalriVan.LaguKatholikMadahBakti.";

    final AppHost host = new AppHost();
    final String name;
    final String folder;
    final Class<? extends Activity> screen;
    /**
     * Set by open. ScreenJobsTest keeps its own copy, which it replaces when it recreates the
     * activity.
     */
    ActivityController<? extends Activity> controller;
    Activity activity;
    private HttpServer server;
    /** Requests the test's stats server has answered. */
    final AtomicInteger statsRequests = new AtomicInteger();

    ScreenDriver(String name) throws ClassNotFoundException {
        this.name = name;
        this.screen = Class.forName(PREFIX + name).asSubclass(Activity.class);
        // For "Audio349853", substring(5) is "349853", giving
        // "Audio349853/playlist_822267_633959_349853", the asset folder of the screen.
        this.folder = name + "/playlist_822267_633959_" + name.substring(5);
    }

    void open() {
        // setup takes the activity through create, start and resume and makes it visible. pump
        // then lets the services answer the screen's first requests.
        controller = Robolectric.buildActivity(screen).setup();
        activity = controller.get();
        host.pump();
    }

    void close() {
        if (server != null) {
            server.stop(0);
        }
    }

    List<String> texts(int id) {
        List<String> texts = new ArrayList<>();
        collect(activity.findViewById(R.id.recycler), id, texts);
        return texts;
    }

    private static void collect(View view, int id, List<String> texts) {
        // Every view with the id is cast to TextView, so the id must name only TextViews.
        if (view.getId() == id) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i) {
                collect(((ViewGroup) view).getChildAt(i), id, texts);
            }
        }
    }

    List<String> rows() {
        return texts(R.id.row_title);
    }

    View row(int index) {
        // The recycler's first child holds the rows as its own children, so index counts the rows
        // currently laid out.
        ViewGroup list = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
        return list.getChildAt(index);
    }

    void contextItem(int group, int index) {
        // The item id carries the row index and the group id the menu group; these are the two
        // values the screen's onContextItemSelected receives.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        host.pump();
    }

    /** The text of a field of the showing dialog, "" when the field is hidden. */
    static String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView view = dialog.findViewById(id);
        return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : "";
    }

    /** The last parts of the broadcasts the screen's playlist manager sent, in order. */
    List<String> managerBroadcasts() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            if (intent.getAction().startsWith(PREFIX + name + ".PlaylistManager.broadcast.")) {
                actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }
        return actions;
    }

    int countBroadcasts(String action) {
        int count = 0;
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            count += action.equals(intent.getAction()) ? 1 : 0;
        }
        return count;
    }

    /** Gives an asset track of the screen a tag, as MediaMetadataRetriever will read it. */
    void tag(String file, int key, String value) throws java.io.IOException {
        // Only the asset's start offset is needed, so the descriptor is closed at once.
        AssetFileDescriptor afd = host.app.getAssets().openFd(folder + "/" + file);
        long offset = afd.getStartOffset();
        afd.close();
        // Maps every file descriptor to a key built from its offset. When the same asset is
        // opened, the retriever shadow then finds the metadata added below under the same key.
        DataSource.setFileDescriptorTransform((fd, off) -> "asset@" + off);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + offset), key, value);
    }

    /** Saves the screen's playlist file with one stream item, whose stats page the test serves. */
    void saveStreamPlaylist(final String page) throws Exception {
        // Port 0 lets the system pick a free port. The server is kept in a field so close can stop
        // it.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            statsRequests.incrementAndGet();
            // ISO-8859-1 turns each character into one byte, so body.length is the page's length
            // in bytes.
            byte[] body = page.getBytes(StandardCharsets.ISO_8859_1);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The stream lives on the same host and port as the stats page, so any stats the app
        // fetches for it come from this server.
        String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
        Playlist p = new Playlist.PlaylistExpander(folder, "Radio")
                .expand(new String[] {uri}, new String[] {"Live"}, new String[] {"A live stream"},
                        new String[] {"stream"})
                .build();
        // Writing the screen's playlist file in advance makes the screen's LOAD find this
        // one-stream playlist instead of expanding its assets.
        new Playlist.PlaylistFile(p).save(host.app, name + "_playlist.json");
    }
}

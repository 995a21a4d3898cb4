/*
 * Shows a playlist in a RecyclerView and, for any row, a dialog with that track's details. The
 * playlist comes from the Audio349857_PlaylistManager service, driven by intents. onCreate asks it
 * to LOAD, a PLAYLIST_NOT_LOADED broadcast makes the activity EXPAND it from the track resource
 * arrays, and onStop asks it to SAVE. The receiver registered in onStart picks up each result
 * through the manager's current playlist. A tap or the context menu stores the row's item in
 * pendingItem and shows progress dialog 3, whose preparation starts a metadata lookup; for a
 * stream, showStreamMetadata fills the trackInfo fields and swaps dialog 3 for dialog 2.
 */
package com.TalriVan.LaguKatholikMadahBakti;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;

/**
 * Lists its playlist, loaded, expanded and saved by Audio349857_PlaylistManager, and shows the
 * track info of a row: its context menu item or a tap opens it.
 */
public class Audio349857 extends AndromoActivity
        implements PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackContextMenuListener {

    /**
     * Asset folder handed to the playlist expander as its path.
     */
    private static final String FOLDER = "Audio349857/playlist_822267_633959_349857";
    private static final String PLAYLIST_FILE = "Audio349857_playlist.json";
    /**
     * Action, broadcast and extra prefixes shared with the playlist manager; a suffix such as LOAD
     * or PLAYLIST_LOADED completes each name, so the manager must use the same strings for the
     * intents to match.
     */
    private static final String MANAGER_ACTION = "com.TalriVan.LaguKatholikMadahBakti.Audio349857.PlaylistManager.action.";
    private static final String MANAGER_BROADCAST = "com.TalriVan.LaguKatholikMadahBakti.Audio349857.PlaylistManager.broadcast.";
    private static final String MANAGER_EXTRA = "com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.";

    /**
     * Content of track info dialog 2. It is filled before the dialog is shown and written to the
     * saved state, so a recreated activity can show the same text again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from the moment dialog 2 is requested until its OK button or cancel.
     * updateTrackInfoViews does nothing while it is false, and onCreate uses it to pass a max age
     * of 0 to the playlist load.
     */
    boolean showingTrackInfo;
    /**
     * Stream uri whose stats page lookup is skipped; restored from the saved state key
     * LastBad7Html.
     */
    volatile String lastFailedHtml;
    /**
     * Item whose track info is being fetched, set before dialog 3 is shown and cleared by
     * clearTrackInfoTask. A non-null value in the saved state means a lookup was under way.
     */
    private AudioItem pendingItem;
    /**
     * Running lookup, kept so that cancelling dialog 3 or destroying the activity can cancel it.
     */
    private TrackInfoTask trackInfoTask;
    private View trackInfoView;
    /**
     * Scroll offset of the dialog 2 ScrollView: captured in onSaveInstanceState, reapplied once
     * the text is laid out, and reset to 0 for each new stream result.
     */
    private int trackInfoScrollY;
    private Playlist playlist;
    private RecyclerView playlistRecycler;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Created on the main thread while the activity is constructed, so the runnables posted here
     * run on that thread.
     */
    private final Handler handler = new Handler();

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio349857_activity_title);
        playlistRecycler = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size: changes in the adapter's content do not change the RecyclerView's own size.
        playlistRecycler.setHasFixedSize(true);
        playlistRecycler.setLayoutManager(new LinearLayoutManager(this));

        // Set when the saved state holds a pending item, meaning a lookup was cut off by
        // recreation.
        boolean gotTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gotTrackInfo = (pendingItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        }
        // A request still running for an earlier instance answers through the receiver.
        if (!Audio349857_PlaylistManager.isLoading(this)) {
            // A saved playlist up to 24 hours old is reused, unless track info was showing.
            loadPlaylist((showingTrackInfo || gotTrackInfo) ? 0L : 86400000L);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so the receiver acts only while the activity is
        // started.
        registerMetadataListener();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Each time the screen stops, the playlist is handed to the manager and saved; no second
        // save is sent while one is running.
        if ((playlist != null) && !Audio349857_PlaylistManager.isSaving(this)) {
            Audio349857_PlaylistManager.setCurrentPlaylist(playlist);
            startService(managerIntent("SAVE"));
        }
        if (playlistManagerReceiver != null) {
            // Nulled so that the next onStart's registerMetadataListener registers a new receiver.
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A lookup still running is cancelled, since its result would be meant for a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
        }
        clearTrackInfoTask();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written only while a lookup is under way, so onCreate's null check tells whether one
        // was.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastFailedHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // While dialog 2 is up, the live view's offset replaces the stored one; otherwise the last
        // stored offset is kept.
        if (showingTrackInfo && (trackInfoView != null)) {
            trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
        }
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
    }

    @Override
    public void onTrackClick(int index) {
        showTrackInfoFor(index);
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // No menu is built for a row the playlist has no item for. The one item is in group 6 and
        // its item id is the row index, so row 4 becomes item id 4 and onContextItemSelected then
        // calls showTrackInfoFor(4).
        AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Group 6 marks this activity's track info item; anything else goes to the base class.
        if (item.getGroupId() == 6) {
            showTrackInfoFor(item.getItemId());
            return true;
        }
        return super.onContextItemSelected(item);
    }

    private void showTrackInfoFor(int index) {
        // Without a playlist the request is ignored. The item is stored before showDialog(3)
        // because onPrepareDialog reads pendingItem to start the lookup.
        if (playlist != null) {
            pendingItem = playlist.getItem(index);
            showDialog(3);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Each id is created once and reused by showDialog until removeDialog drops it, while
        // onPrepareDialog runs on every show.
        switch (id) {
            case 3: {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling, for example with Back, stops the lookup and removes the dialog, so
                // the next showDialog(3) builds a fresh one.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            clearTrackInfoTask();
                            removeDialog(3);
                        }
                    }
                });
                return pd;
            }
            case 2: {
                // The reference is kept for updateTrackInfoViews and for the scroll capture in
                // onSaveInstanceState.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag keeps updateTrackInfoViews and
                                // onSaveInstanceState from using the closed dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Dialog 2 shows the fields. Preparing dialog 3 starts the lookup for pendingItem: a stream
     * through its stats page (unless that page failed last time), an asset or a file through its
     * tags.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            updateTrackInfoViews();
        } else if (id == 3) {
            AudioItem item = pendingItem;
            if (item == null) {
                // With no item there is nothing to look up; the failure runnable is posted to the
                // handler, so it runs after this preparation returns.
                handler.post(new TrackInfoFailureRunnable(this));
            } else if (item.source.isLive()) {
                // A uri equal to lastFailedHtml skips the network lookup; only the item's own
                // title and description are shown, through the empty marker.
                if (!item.uri.equals(lastFailedHtml)) {
                    trackInfoTask = new StreamMetadataTask(new TrackInfoDownloadListener(this, item));
                    ((StreamMetadataTask) trackInfoTask).execute(item.uri);
                } else {
                    showStreamMetadata(item, TrackMetadata.empty());
                }
            } else if (item.isAsset()) {
                trackInfoTask = new AssetMetadataTask(new TrackInfoLoadCallback(this, item));
                try {
                    String path = item.uri;
                    // A non-empty playlist folder is prefixed: folder songs and uri a.mp3 open
                    // songs/a.mp3 from the assets, while a null or empty folder leaves the uri as
                    // the asset path.
                    if ((playlist.folder != null) && !"".equals(playlist.folder)) {
                        path = playlist.folder + "/" + path;
                    }
                    // When openFd throws, the task never starts; it is dropped and the fallback
                    // runnable is posted for the item.
                    AssetFileDescriptor afd = getAssets().openFd(path);
                    ((AssetMetadataTask) trackInfoTask).execute(afd);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    clearTrackInfoTask();
                    handler.post(new TrackInfoFallbackRunnable(this, item));
                }
            } else {
                // Any other item is read as a file, with its uri passed straight to the tag
                // reader.
                trackInfoTask = new FileMetadataTask(new TrackInfoLoadCallback(this, item));
                ((FileMetadataTask) trackInfoTask).execute(item.uri);
            }
        }
    }

    /**
     * Drops both the task and the item without cancelling the task, so callers that need a cancel
     * call it first.
     */
    void clearTrackInfoTask() {
        trackInfoTask = null;
        pendingItem = null;
    }

    /** Fills dialog 2's views from the fields; an empty field hides its heading, line and text. */
    void updateTrackInfoViews() {
        // Returns when dialog 2 is not meant to be up or has not been created yet.
        if (!showingTrackInfo || (trackInfoView == null)) {
            return;
        }
        TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
        // A null or empty title is replaced by the no-title text, while the other fields are
        // hidden instead.
        title.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                ? trackInfoTitle : getString(R.string.track_has_no_title));
        showField(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
        showField(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
        showField(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
        showField(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
        showField(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
        // Posted: the new text is not laid out yet, and scrolling now would be clamped to 0.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(0, trackInfoScrollY);
            }
        });
    }

    private void showField(int headingId, int lineId, int textId, String value) {
        // Heading, separator line and text share one visibility: VISIBLE for a non-empty value,
        // GONE for null or empty, so hidden fields take no space.
        int visibility = ((value != null) && (value.length() > 0)) ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView text = (TextView) trackInfoView.findViewById(textId);
        text.setText(value);
        text.setVisibility(visibility);
    }

    /**
     * The playlist manager's broadcasts carry the loaded or expanded playlist, the tracks'
     * metadata. The receiver is registered once, so it is in place before the dialog is shown.
     */
    void registerMetadataListener() {
        if (playlistManagerReceiver == null) {
            // Only the three result broadcasts are handled.
            IntentFilter filter = new IntentFilter(MANAGER_BROADCAST + "PLAYLIST_LOADED");
            filter.addAction(MANAGER_BROADCAST + "PLAYLIST_NOT_LOADED");
            filter.addAction(MANAGER_BROADCAST + "PLAYLIST_EXPANDED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            registerReceiver(playlistManagerReceiver, filter);
        }
    }

    /**
     * Completion can come from a worker callback, so the dialog swap is posted to the main thread.
     * Stream stats fill the stream block; the empty marker shows only title and description.
     */
    void showStreamMetadata(final AudioItem item, final TrackMetadata details) {
        clearTrackInfoTask();
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);
                String status = "";
                // Identity check against the shared empty marker, so only a real result builds the
                // status block. A result with stream title Live Mass makes the title item.title, a
                // blank line, then Live Mass.
                if ((details != null) && (details != TrackMetadata.empty())) {
                    String newline = System.getProperty("line.separator");
                    trackInfoTitle = (details.getStreamTitle().length() > 0)
                            ? item.title + newline + newline + details.getStreamTitle()
                            : item.title;
                    // The status block has five lines: online or offline by status being non-zero,
                    // then current and unique listeners, peak, maximum and bitrate, joined by the
                    // platform line separator.
                    status = getString((details.status != 0)
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)
                            + newline + getString(R.string.metadata_current_listeners,
                                    details.currentListeners, details.uniqueListeners)
                            + newline + getString(R.string.metadata_peak_listeners, details.peakListeners)
                            + newline + getString(R.string.metadata_max_listeners, details.maxListeners)
                            + newline + getString(R.string.metadata_bitrate, details.bitrate);
                } else {
                    trackInfoTitle = item.title;
                }
                // Artist, album and year are emptied so showField hides them; the stream block is
                // hidden too when the status stayed empty.
                trackInfoShoutcast = status;
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                // A new result starts at the top. The flag must be set before showDialog(2)
                // because updateTrackInfoViews, run while the dialog is prepared, returns early
                // while it is false.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
            }
        });
    }

    private Intent managerIntent(String action) {
        // Explicit intent to the manager service: the action prefix followed by the given name,
        // such as LOAD, plus the playlist file name as the FILENAME extra.
        Intent intent = new Intent(MANAGER_ACTION + action, null, this, Audio349857_PlaylistManager.class);
        intent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE);
        return intent;
    }

    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = managerIntent("LOAD");
        // onCreate passes 0 or 86400000, the number of milliseconds in 24 hours.
        intent.putExtra(MANAGER_EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void expandPlaylist() {
        // A playlist built by the expander for this folder and activity is set as the manager's
        // current playlist before the EXPAND request is sent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = FOLDER;
        expander.activityClassName = getClass().getName();
        Audio349857_PlaylistManager.setCurrentPlaylist(expander.build());
        Intent intent = managerIntent("EXPAND");
        // The request names the four track resource arrays (files, titles, descriptions, types) by
        // id and asks for a save once the playlist is expanded.
        intent.putExtra(MANAGER_EXTRA + "FILES_RES_ID", R.array.Audio349857_track_files);
        intent.putExtra(MANAGER_EXTRA + "TITLES_RES_ID", R.array.Audio349857_track_titles);
        intent.putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio349857_track_descriptions);
        intent.putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio349857_track_types);
        intent.putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void refreshList() {
        // The adapter is created once, with this activity as both click and context menu listener;
        // later results only swap its playlist.
        if (playlistRecycler.getAdapter() == null) {
            playlistRecycler.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio349857));
        } else {
            ((PlaylistAdapter) playlistRecycler.getAdapter()).setPlaylist(playlist);
        }
    }

    /**
     * Registered in onStart and unregistered in onStop. PLAYLIST_NOT_LOADED starts an expansion,
     * and PLAYLIST_LOADED and PLAYLIST_EXPANDED both take the manager's current playlist, ignoring
     * a null one.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((MANAGER_BROADCAST + "PLAYLIST_NOT_LOADED").equals(action)) {
                // Nothing saved, or too old: build it again from the track arrays.
                expandPlaylist();
            } else {
                Playlist p = Audio349857_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    refreshList();
                }
            }
        }
    }
}

/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a broadcast. Each step records a PlaylistStatus both in a field and in
 * private SharedPreferences, so other components can query progress through the static readers
 * without binding to the service. The static currentPlaylist is the shared result: LOAD and EXPAND
 * replace it, and EXPAND and SAVE read it. A CANCEL intent is acted on in onStartCommand on the
 * main thread. There it flags the running file or expand task, which onHandleIntent checks once
 * that task returns.
 */
package com.TalriVan.LaguKatholikMadahBakti;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio349864_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance and is visible to callers of getCurrentPlaylist
     * and setCurrentPlaylist; only onHandleIntent and setCurrentPlaylist assign it.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread assigns these tasks while onStartCommand and onDestroy
     * read them on the main thread to cancel them.
     */
    private volatile Playlist.PlaylistFile fileTask;
    private volatile Playlist.PlaylistExpander expandTask;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL in onStartCommand and read by onHandleIntent after loading and before
     * expanding.
     */
    private volatile boolean cancelled;



    public Audio349864_PlaylistManager() {
        super("Audio349864_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the playlist only when the file loads without error and is fresh enough; otherwise
     * it returns null and leaves the reason in status. A maxAge of zero or less disables the age
     * check. With the default 86,400,000 ms, a file stamped 25 hours ago gives STALE. A cancelled
     * load returns null with the status still LOADING, and the caller detects the cancellation
     * itself.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        fileTask = new Playlist.PlaylistFile();
        if (fileTask != null) {
            try {
                // Taken before load so that the time spent reading does not count toward the
                // file's age.
                long now = System.currentTimeMillis();
                fileTask.load(this, filename);
                if (!fileTask.isCancelled()) {
                    if (!fileTask.hasError()) {

                        final long age = now - fileTask.timestamp;
                        // A negative age, meaning a timestamp later than now, is treated as stale
                        // rather than fresh.
                        if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                            playlist = fileTask.readPlaylist(this);

                            setStatus(PlaylistStatus.FRESH);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status the service last committed, giving UNKNOWN when none was stored. The stored
     * name goes straight to valueOf, so it must match a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = ctx.getSharedPreferences("com.TalriVan.LaguKatholikMadahBakti.Audio349864.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            final String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(name);
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException from save all end in
     * ERROR_SAVING and an error broadcast. On success the status becomes SAVED and PLAYLIST_SAVED
     * carries the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        final boolean ready = playlist != null && filename != null && !"".equals(filename);
        if (ready) {
            setStatus(PlaylistStatus.SAVING);
            fileTask = new Playlist.PlaylistFile(playlist);
            if (fileTask == null) {
                return;
            }
            try {
                fileTask.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent playlistSaved = new Intent();
                playlistSaved.setAction("com.TalriVan.LaguKatholikMadahBakti.Audio349864.PlaylistManager.broadcast.PLAYLIST_SAVED");
                playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
                playlistSaved.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(playlistSaved);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Uses commit rather than apply, so the new status is already on disk when this returns and
     * readStatus in another component sees it.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.TalriVan.LaguKatholikMadahBakti.Audio349864.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries whatever status was set just before the call. The filename and
     * playlist-id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent error = new Intent();
        error.setAction("com.TalriVan.LaguKatholikMadahBakti.Audio349864.PlaylistManager.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            error.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            error.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(error);
    }

    /**
     * These three helpers each decide from the persisted status alone, so they work from any
     * ContextWrapper without touching the service instance.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is not flagged here, so the file can finish writing. Any other active
        // read or write is marked cancelled.
        if (status != PlaylistStatus.SAVING && fileTask != null) {
            if (fileTask.isReading() || fileTask.isWriting()) {
                fileTask.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
            }
        }
        if (expandTask != null) {
            if (expandTask.isRunning() || expandTask.isPending()) {
                expandTask.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOAD reports exactly one broadcast: ERROR for a missing filename or a cancellation,
            // PLAYLIST_LOADED on success, or PLAYLIST_NOT_LOADED with the status that loadPlaylist
            // left.
            if ("com.TalriVan.LaguKatholikMadahBakti.Audio349864.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.FILENAME");
                // The default allows an age of 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one
                // day.
                final long maxAge = intent.getLongExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L);
                final boolean ready = filename != null && !"".equals(filename);
                final Playlist loaded;
                if (ready) {
                    loaded = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a CANCEL that arrives mid-load
                    // wins even if a playlist was read.
                    if (cancelled || (fileTask != null && fileTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    } else if (loaded != null) {
                        final Intent playlistLoaded = new Intent();
                        playlistLoaded.setAction("com.TalriVan.LaguKatholikMadahBakti.Audio349864.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        if (loaded != null) {
                            currentPlaylist = loaded;
                            playlistLoaded.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(playlistLoaded);
                        }
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Reached when the load was not cancelled but gave no playlist. Status is then
                // STALE, NOT_FOUND or ERROR_LOADING, or FRESH if readPlaylist itself returned
                // null.
                final Intent playlistNotLoaded = new Intent();
                playlistNotLoaded.setAction("com.TalriVan.LaguKatholikMadahBakti.Audio349864.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                playlistNotLoaded.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.STATUS", status.name());
                playlistNotLoaded.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(playlistNotLoaded);

            } else if ("com.TalriVan.LaguKatholikMadahBakti.Audio349864.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND builds a new playlist from the current one plus four parallel
                // string-array resources, then may save it. Without a current playlist it fails at
                // once with no id.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist original = currentPlaylist;
                if (original != null) {
                    // Kept so that the error broadcasts below name the playlist that was being
                    // expanded.
                    final String playlistId = original.id;
                    Playlist expanded = null;

                    // A missing extra leaves 0, which is not a resource id.
                    final int mediaFilesResId = intent.getIntExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    final String filename = intent.getStringExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty-string test, so save can be true with no
                    // name; savePlaylist then reports ERROR_SAVING.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A CANCEL that arrived before this point skips the expansion and ends it
                    // with the CANCELLED_EXPANDING broadcast alone.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        return;
                    } else {
                        if (original != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                expandTask = new Playlist.PlaylistExpander(original.id, original.name);
                                if (expandTask != null) {

                                    final String[] mediaFiles = resources.getStringArray(mediaFilesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    expandTask.author = original.author;
                                    expandTask.image = original.image;
                                    expandTask.description = original.description;
                                    expandTask.date = original.date;

                                    expanded = expandTask.expand(mediaFiles, titles, descriptions, trackTypes)
                                            .build();
                                }
                            }
                        }
                    }
                    // The expander may be cancelled from the main thread while expand runs. A
                    // cancelled result is discarded and currentPlaylist stays unchanged.
                    if (expandTask != null && expandTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expanded != null) {
                            final Intent playlistExpanded = new Intent();
                            playlistExpanded.setAction("com.TalriVan.LaguKatholikMadahBakti.Audio349864.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the broadcast
                            // goes out, so a receiver calling getCurrentPlaylist sees it.
                            currentPlaylist = expanded;
                            playlistExpanded.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            sendBroadcast(playlistExpanded);
                        }
                        if (save) {
                            // Saving moves the status on from EXPANDED to SAVING and then to SAVED
                            // or ERROR_SAVING.
                            savePlaylist(expanded, filename);
                        }
                        return;
                    }
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if ("com.TalriVan.LaguKatholikMadahBakti.Audio349864.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever currentPlaylist holds at this moment, possibly null, which gives
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);

            } else if ("com.TalriVan.LaguKatholikMadahBakti.Audio349864.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.TalriVan.LaguKatholikMadahBakti.Audio349864.PlaylistManager.action.CANCEL".equals(action)) {
                // checked by onHandleIntent once the running task returns
                cancelled = true;

                if (fileTask != null) {
                    fileTask.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
                }
                if (expandTask != null) {
                    expandTask.cancel();
                }
                // Stopping the service also runs onDestroy, which cancels any remaining file or
                // expand task that is still active.
                stopSelf();
            }
        }
        // Even CANCEL intents are passed on and queued; onHandleIntent simply ignores them.
        return super.onStartCommand(intent, flags, startId);
    }
}

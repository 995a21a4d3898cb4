package com.TalriVan.LaguKatholikMadahBakti;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio349862_PlaylistManager extends IntentService
{
    // Constants
    private static final String PREFERENCES_NAME = "com.TalriVan.LaguKatholikMadahBakti.Audio349862.PlaylistManager";
    /**
     * The status is stored as the enum constant name, so renaming a PlaylistStatus constant makes
     * readStatus throw on values persisted before the rename.
     */
    private static final String PREF_STATUS = "STATUS";

    public static final String ACTION_LOAD = "com.TalriVan.LaguKatholikMadahBakti.Audio349862.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.TalriVan.LaguKatholikMadahBakti.Audio349862.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.TalriVan.LaguKatholikMadahBakti.Audio349862.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.TalriVan.LaguKatholikMadahBakti.Audio349862.PlaylistManager.action.CANCEL";

    public static final String EXTRA_FILENAME = "com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.PLAYLIST_ID";

    public static final String BROADCAST_PLAYLIST_LOADED = "com.TalriVan.LaguKatholikMadahBakti.Audio349862.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.TalriVan.LaguKatholikMadahBakti.Audio349862.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.TalriVan.LaguKatholikMadahBakti.Audio349862.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.TalriVan.LaguKatholikMadahBakti.Audio349862.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.TalriVan.LaguKatholikMadahBakti.Audio349862.PlaylistManager.broadcast.ERROR";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread, and both touch these fields.
     */
    private volatile Playlist.PlaylistFile fileTask;
    private volatile Playlist.PlaylistExpander expandTask;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so the playlist outlives this service instance, which IntentService stops after its
     * queue empties; other components read it through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audio349862_PlaylistManager()
    {
        super("Audio349862_PlaylistManager");
    }

    /**
     * Returns the playlist that is most recently created, loaded, or expanded by the
     * {@link com.TalriVan.LaguKatholikMadahBakti.Audio349862_PlaylistManager}.
     * @return A {@link com.TalriVan.LaguKatholikMadahBakti.Playlist}
     * object or {@code null} if no playlist has been successfully created, loaded, or expanded.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Sets the current playlist of the {@link com.TalriVan.LaguKatholikMadahBakti.Audio349862_PlaylistManager}
     * to {@code newList}
     * @param newList A {@link com.TalriVan.LaguKatholikMadahBakti.Playlist}
     * object to be as the current playlist.  {@code null} is allowed.
     */
    static void setCurrentPlaylist(Playlist newList)
    {
        currentPlaylist = newList;
    }

    /**
     * Status goes out by enum name, taken from the field just set by updateStatus, so callers must
     * update the status before broadcasting.
     */
    private void broadcastError(String attemptedFile, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audio349862_PlaylistManager.EXTRA_STATUS, status.name());
        if(attemptedFile != null)
        {
            broadcastIntent.putExtra(Audio349862_PlaylistManager.EXTRA_FILENAME, attemptedFile);
        }
        if(playlistId != null)
        {
            broadcastIntent.putExtra(Audio349862_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    /**
     * Attempts to load (parse) the playlist from the specified file using the
     * {@link com.TalriVan.LaguKatholikMadahBakti.Playlist.PlaylistFile} class as a helper tool.
     * @param filename The name of the file to load.
     * @param maxAgeMillisecs The maximum age of the file in milliseconds.  A value of zero or less
     *                        disables the age check.
     * @return The {@link com.TalriVan.LaguKatholikMadahBakti.Playlist} object read from the file
     * or {@code null} if the file could not be parsed properly.
     */
    @SuppressWarnings("SameParameterValue")
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        PlaylistStatus errorStatus;
        Playlist list = null;

        fileTask = new Playlist.PlaylistFile();
        if(fileTask != null)
        {
            try
            {
                // The time is taken before opening, so a slow open never counts toward the file's
                // age.
                long now = System.currentTimeMillis();
                fileTask.load(this, filename);
                if(!fileTask.isCancelled() && !fileTask.hasError())
                {
                    // Age check example: with maxAgeMillisecs 86400000 (one day), a file stamped
                    // 90000000 ms ago is STALE. A negative elapsed value, meaning the timestamp is
                    // in the future, also counts as stale.
                    long elapsed = now - fileTask.timestamp;
                    if((maxAgeMillisecs <= 0) || (elapsed >= 0 && elapsed <= maxAgeMillisecs))
                    {
                        // The status becomes FRESH even if readPlaylist returns null. The caller
                        // then broadcasts NOT_LOADED with FRESH in EXTRA_STATUS.
                        list = fileTask.readPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                    }
                    else
                    {
                        updateStatus(PlaylistStatus.STALE);
                    }
                }
                else if(fileTask.hasError())
                {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
                // On a cancelled or errored open this returns null without changing the status, so
                // it stays LOADING.
                return list;
            }
            catch(FileNotFoundException e)
            {
                errorStatus = PlaylistStatus.NOT_FOUND;
            }
            catch(IOException e)
            {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }

            // Reached only from the catch blocks, since the try always returns.
            updateStatus(errorStatus);
        }

        return list;
    }

    /**
     * Saves the specified playlist to a file.
     * @param list The {@link com.TalriVan.LaguKatholikMadahBakti.Playlist} object
     *      whose contents will be saved to the file.
     * @param filename The name of the file to save.
     */
    private void savePlaylist(Playlist list, String filename)
    {
        // An empty or null filename, or no playlist, is reported as a save error rather than
        // passed on to PlaylistFile.
        if((list == null) || (filename == null) || ("".equals(filename)))
        {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            updateStatus(PlaylistStatus.SAVING);
            fileTask = new Playlist.PlaylistFile(list);
            if(fileTask != null)
            {
                try
                {
                    fileTask.save(this, filename);
                    updateStatus(PlaylistStatus.SAVED);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                    updateStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Expands the given playlist using the specified resources.
     * @see com.TalriVan.LaguKatholikMadahBakti.Playlist.PlaylistExpander
     * @see Playlist.PlaylistExpander#expand(String[], String[], String[], String[])
     * @param original The playlist to expand.
     * @param filesResourceId A string array resource that lists the filenames in the resources.
     * @param titlesResourceId A string array resouce that lists the default titles in the resources.
     * @param descriptionsResourceId A string array resource that lists the descriptions in the resources.
     * @param trackTypesResourceId A string array resource that lists the type of each track in the resources.
     * @return A {@link com.TalriVan.LaguKatholikMadahBakti.Playlist Playlist} object, or {@code null}
     * if the expansion failed.
     */
    private Playlist expandPlaylist(Playlist original, int filesResourceId, int titlesResourceId, int descriptionsResourceId, int trackTypesResourceId)
    {
        Playlist list = null;

        if(original != null)
        {
            Resources res = getResources();
            if(res != null)
            {
                // The id and name go to the constructor and the other metadata is copied, so the
                // expanded playlist keeps the original's identity and ownership details.
                expandTask = new Playlist.PlaylistExpander(original.id, original.name);
                if(expandTask != null)
                {
                    // A missing resource id (the 0 defaults from onHandleIntent) makes
                    // getStringArray throw Resources.NotFoundException, which is not caught here.
                    String[] files = res.getStringArray(filesResourceId);
                    String[] titles = res.getStringArray(titlesResourceId);
                    String[] descs = res.getStringArray(descriptionsResourceId);
                    String[] types = res.getStringArray(trackTypesResourceId);
                    expandTask.description = original.description;
                    expandTask.category = original.category;
                    expandTask.author = original.author;
                    expandTask.image = original.image;
                    list = expandTask.expand(files, titles, descs, types).build();
                }
            }
        }

        return list;
    }

    /**
     * Returns the {@link PlaylistStatus} value that is currently persisted by this
     * component's preferences or {@link PlaylistStatus#UNKNOWN} if there is no such
     * value.
     * @param context The context from which to access the persisted preferences.
     * @return One of the {@link PlaylistStatus} values.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus theStatus = PlaylistStatus.UNKNOWN;
        // A stored string that is not a PlaylistStatus name makes valueOf throw
        // IllegalArgumentException.
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if((prefs != null) && (prefs.contains(PREF_STATUS)))
        {
            theStatus = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return theStatus;
    }

    /**
     * Updates the persisted status that reflects the most recently requested operation of
     * this service component.
     * @param newStatus A {@link PlaylistStatus} value that reflects the most recently
     *                  requested operation.
     */
    private void updateStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if(prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if(edit != null)
            {
                edit.putString(PREF_STATUS, newStatus.name());
                // commit is synchronous, so the static status helpers see the new value as soon as
                // this returns, even from another component.
                edit.commit();
            }
        }
    }

    /**
     * Returns whether this component is in the middle of playlist expansion.
     * @param context A context from which preferences may be accessed.
     * @return {@code true} if this component is in the expansion state; {@code false} otherwise.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return (Audio349862_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns whether this component is in the middle of playlist loading or expansion operations.
     * @param context A context from which preferences may be accessed.
     * @return {@code true} if this component is in the loading or expansion state; {@code false} otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = Audio349862_PlaylistManager.readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns whether this component is in the middle of playlist saving or expansion operations.
     * @param context A context from which preferences may be accessed.
     * @return {@code true} if this component is in the saving or expansion state; {@code false} otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = Audio349862_PlaylistManager.readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish so the file is not left half-written. Loads and
        // expansions are cancelled.
        if(status != PlaylistStatus.SAVING)
        {
            if(fileTask != null && (fileTask.isReading() || fileTask.isWriting()))
            {
                fileTask.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
            }
        }

        if(expandTask != null && (expandTask.isPending() || expandTask.isRunning()))
        {
            expandTask.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            final String action = intent.getAction();
            if(ACTION_LOAD.equals(action))
            {
                updateStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(Audio349862_PlaylistManager.EXTRA_FILENAME);
                // The default age limit is one day (86400000 ms).
                long maxAgeMillisecs = intent.getLongExtra(Audio349862_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if((filename != null) && !("".equals(filename)))
                {
                    Playlist loadedList = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation takes priority over a loaded result, so a list loaded just
                    // before cancel is discarded and currentPlaylist is not replaced.
                    if(cancelled || (fileTask != null && fileTask.isCancelled()) || (expandTask != null && expandTask.isCancelled()))
                    {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if(loadedList != null)
                    {
                        if(loadedList != null)
                        {
                            // Broadcast that the loaded playlist is ready for processing and display
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast so receivers can
                            // read it through getCurrentPlaylist.
                            currentPlaylist = loadedList;
                            broadcastIntent.putExtra(Audio349862_PlaylistManager.EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        // Broadcast that the loading was unsuccessful
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if(ACTION_EXPAND.equals(action))
            {
                updateStatus(PlaylistStatus.EXPANDING);
                // A local copy is taken so a concurrent setCurrentPlaylist cannot change the list
                // during this expansion.
                Playlist originalList = currentPlaylist;
                if(originalList != null)
                {
                    String originalListId = originalList.id;
                    Playlist expandedList = null;

                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(Audio349862_PlaylistManager.EXTRA_FILENAME);
                    // A null filename still passes this check, and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = (("".equals(filename))
                            ? false
                            : (intent.getBooleanExtra(Audio349862_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false)));

                    if (cancelled)
                    {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, originalList.id);
                        return;
                    }
                    else
                    {
                        expandedList = expandPlaylist(originalList, filesResId, titlesResId, descriptionsResId, trackTypesResId);
                    }

                    if(expandTask != null && expandTask.isCancelled())
                    {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalListId);
                    }
                    else if(expandedList != null)
                    {
                        updateStatus(PlaylistStatus.EXPANDED);

                        // Broadcast that the expanded playlist is ready for processing and display
                        if(expandedList != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The broadcast carries only the id, and receivers fetch the list
                            // itself through getCurrentPlaylist.
                            currentPlaylist = expandedList;
                            broadcastIntent.putExtra(Audio349862_PlaylistManager.EXTRA_PLAYLIST_ID, expandedList.id);
                            sendBroadcast(broadcastIntent);
                        }

                        // If necessary, save the expanded playlist
                        if(saveAfterExpanding)
                        {
                            savePlaylist(expandedList, filename);
                        }
                    }
                    else
                    {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalListId);
                    }
                }
                else
                {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if(ACTION_SAVE.equals(action))
            {
                // Set here as well as inside savePlaylist, so the SAVING state is visible before
                // the null and empty checks run.
                updateStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(Audio349862_PlaylistManager.EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if(ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null)
        {
            final String action = intent.getAction();
            // Cancel is handled here on the main thread, because onHandleIntent would only see it
            // after the queued work ahead of it had finished.
            if(ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if(fileTask != null)
                {
                    fileTask.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
                }
                if(expandTask != null)
                {
                    expandTask.cancel();
                }
                // stopSelf leads to onDestroy, which cancels any running tasks again.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}

/*
 * Runs load, expand and save requests for playlists one at a time on an IntentService worker
 * thread and reports each outcome as a broadcast in the default category. Each step records a
 * PlaylistStatus both in a volatile field and in private shared preferences, so the static helpers
 * can report progress to any component. A static field holds the current playlist: a successful
 * load or expand replaces it, expand reads it, and save writes it to a file. Cancel intents are
 * handled in onStartCommand on the main thread before they are queued, and they set flags that the
 * worker checks after each stage.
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

/**
 * Loads, expands, and saves {@link Playlist}s. Broadcasts events.
 */
public class Audio349853_PlaylistManager extends IntentService {

	
	

////////////////////////////////////////////////////////////////////////////////	
////////////////////////////////////////////////////////////////////////////////	
////////////////////////////////////////////////////////////////////////////////	
///////////////////////////////////////////////// Public static fields

	/**
	 * Cancels the current operation.
	 */
	public static final String ACTION_CANCEL = "com.TalriVan.LaguKatholikMadahBakti.Audio349853.PlaylistManager.action.CANCEL";

	
	/**
	 * Expands the newly loaded {@link Playlist}.
	 */
	public static final String ACTION_EXPAND = "com.TalriVan.LaguKatholikMadahBakti.Audio349853.PlaylistManager.action.EXPAND";

	
	/**
	 * Loads a {@link Playlist} from file.
	 */
	public static final String ACTION_LOAD = "com.TalriVan.LaguKatholikMadahBakti.Audio349853.PlaylistManager.action.LOAD";

    
    /**
     * Saves the current {@link Playlist}.
     */
    public static final String ACTION_SAVE = "com.TalriVan.LaguKatholikMadahBakti.Audio349853.PlaylistManager.action.SAVE";
	
    
////////////////////////////////////////////////////////////////////////////////
///////////////////////////////////////////////// Public static inner classes
	
    
    /**
     * Broadcast events and actions.
     */
	public static class Broadcast {

	    /**
	     * There was an error getting, loading or saving the {@link Playlist}
	     * OR
	     * The current operation was cancelled
	     */
	    public static final String ERROR =
	        "com.TalriVan.LaguKatholikMadahBakti.Audio349853.PlaylistManager.broadcast.ERROR";

	    /**
	     * The playlist expander has expanded the playlist.
	     */
	    public static final String PLAYLIST_EXPANDED =
	        "com.TalriVan.LaguKatholikMadahBakti.Audio349853.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	    /**
	     * The playlist manager loaded the playlist.
	     */
	    public static final String PLAYLIST_LOADED =
	        "com.TalriVan.LaguKatholikMadahBakti.Audio349853.PlaylistManager.broadcast.PLAYLIST_LOADED";

	    /**
	     * The playlist manager failed to load the playlist.
	     */
	    public static final String PLAYLIST_NOT_LOADED =
	        "com.TalriVan.LaguKatholikMadahBakti.Audio349853.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	    /**
	     * The playlist manager saved the playlist.
	     */
	    public static final String PLAYLIST_SAVED =
	        "com.TalriVan.LaguKatholikMadahBakti.Audio349853.PlaylistManager.broadcast.PLAYLIST_SAVED";

	}
	
	
    /**
     * Extras.
     */
    public static class Extra {

        /**
         * Name of a playlist file on internal storage.
         */
        public static final String FILENAME = "com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.FILENAME";

        /**
         * Automatically save a playlist after expanding it.
         */
        public static final String SAVE_AFTER_EXPANDING = "com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

        
        /**
         * The playlist was cancelled or loaded, expanded or saved.
         * See {@link PlaylistStatus}.
         */
        public static final String STATUS = "com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.STATUS";

        
        /**
         * ID of a playlist
         */
        public static final String PLAYLIST_ID = "com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.PLAYLIST_ID";

        
        /**
         * Maximum age of a playlist in milliseconds
         */
        public static final String MAX_AGE_MILLISECS = "com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.MAX_AGE_MILLISECS";

        
        /**
         * A string resource ID.
         */
        public static final String FILES_RES_ID = "com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.FILES_RES_ID";
        
        
        /**
         * A string resource ID.
         */
        public static final String TITLES_RES_ID = "com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.TITLES_RES_ID";
        

        /**
         * A string resource ID.
         */
        public static final String DESCRIPTIONS_RES_ID = "com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        

        /**
         * A string resource ID.
         */
        public static final String TRACK_TYPES_RES_ID = "com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        

    }
    
    
////////////////////////////////////////////////////////////////////////////////	
///////////////////////////////////////////////////////// Instance fields

	private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel request and never cleared, so after it is set every later load or
     * expand handled by this instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * The most recent file reader or writer, kept so that cancel and onDestroy can flag it while
     * it runs.
     */
    private volatile Playlist.PlaylistFile loader;
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
     * broadcast read its name.
     */
    private volatile PlaylistStatus status;

    /**
     * Private preferences file that holds the persisted status under the STATUS key, which
     * getStatus reads.
     */
    private static final String SHARED_PREFS =
        "com.TalriVan.LaguKatholikMadahBakti.Audio349853.PlaylistManager";
    private static final String SHARED_PREFS_STATUS = "STATUS";


////////////////////////////////////////////////////////////////////////////////	
/////////////////////////////////////////////////// Static fields

    /**
     * The latest playlist loaded or expanded.
     */
    private static Playlist currentPlaylist;
	
    
////////////////////////////////////////////////////////////////////////////////	
////////////////////////////////////////////////// Constructors
	
	public Audio349853_PlaylistManager () {
		
		// The name becomes the name of the worker thread that IntentService creates.
		super(Audio349853_PlaylistManager.class.getSimpleName());
        // Only the in-memory status starts as UNKNOWN; the persisted value stays as it was until
        // the first setStatus.
        status = PlaylistStatus.UNKNOWN;

	}

	
////////////////////////////////////////////////////////////////////////////////	
////////////////////////////////////////////////// Static getters/setters

	static Playlist getPlaylist() {
	
		// Static, so the playlist outlives this service instance; expand and save both read it.
		return currentPlaylist;
	
	}

	/**
	 * @param filename Name of a playlist file on local storage.
	 * @param maxAgeMS Don't load the playlist if it's from more than this
	 *        many milliseconds ago.
	 * @return null if an error occurred or we are cancelling.
	 */
	private Playlist loadPlaylist (final String filename, final long maxAgeMS) {

		Playlist p = null;

        loader = new Playlist.PlaylistFile();

        if (loader != null) {
            try {

                // Taken before reading, so the age is measured from when the load started.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled read without an error returns null and leaves the status unchanged;
                // the caller detects the cancellation through the loader.
                if (!loader.isCancelled() && !loader.hasError()) {
                	final long age = now - loader.timestamp;
                	// A maxAgeMS of zero or less accepts any age. Example: with the one-day
                	// default, a file stamped 2 hours earlier (age 7200000) is FRESH, one stamped
                	// 25 hours earlier is STALE, and a future timestamp gives a negative age and
                	// is also STALE.
                	if (maxAgeMS <= 0 || (age >= 0 && age <= maxAgeMS)) {
                		p = loader.readPlaylist(this);
                		setStatus(PlaylistStatus.FRESH);
                	} else {
                		p = null;
                		setStatus(PlaylistStatus.STALE);
                	}
                } else if (loader.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (final FileNotFoundException cantLoadIt) {
            	// A missing file maps to NOT_FOUND; this catch must come before the IOException
            	// catch because FileNotFoundException is its subclass.
            	p = null;
            	setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException cantLoadIt) {
            	cantLoadIt.printStackTrace();
            	p = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return p;

    }

    /**
     * Return the persisted status of this class.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
    	
		// Reads the persisted status, so it works from any component and reflects the last write
		// even when the service is not running; UNKNOWN is returned when nothing has been stored.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs =
			context.getSharedPreferences(
			SHARED_PREFS, Context.MODE_PRIVATE
			);
		if (prefs != null) {
			if (prefs.contains(SHARED_PREFS_STATUS)) {
				// valueOf throws IllegalArgumentException if the stored text names no
				// PlaylistStatus constant.
				status = PlaylistStatus.valueOf(
					prefs.getString(
						SHARED_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()
						));
			}
		}
		return status;
   
	}

	/**
	 * Replaces the shared playlist; load and expand call it before broadcasting, so receivers see
	 * the new value.
	 */
	static void setPlaylist(final Playlist playlist) {
	
		currentPlaylist = playlist;
	
	}

    private void savePlaylist(final Playlist p, final String filename) {

        // A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
        // broadcast, and nothing is written.
        if (p == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Stored in the shared field so onDestroy can see it, although onDestroy does not cancel
        // it while the status is SAVING.
        loader = new Playlist.PlaylistFile(p);

        if (loader != null) {
            try {

                loader.save(this, filename);

                // Notify successful save
                setStatus(PlaylistStatus.SAVED);
                final Intent broadcast = new Intent();
                broadcast.setAction(Broadcast.PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(Extra.FILENAME, filename);
                this.sendBroadcast(broadcast);

            } catch (final IOException exception) {
            	exception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }

    }

    /**
     * Sets the field first and then persists the name with commit, which writes synchronously and
     * whose result is ignored; the calls from onHandleIntent run on the worker thread.
     */
    private void setStatus(final PlaylistStatus status) {

        this.status = status;
        final SharedPreferences prefs =
            getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHARED_PREFS_STATUS, status.name());
                editor.commit();
            }
        }
        
    }

    /**
     * Send an error Broadcast carrying the current status
     */
    private void broadcastError (final String filename, final String playlistId) {
    	
        // The status extra comes from the field, so callers must call setStatus first; filename
        // and playlist id are added only when they are not null. Example: a save with an empty
        // filename sends ERROR with STATUS set to ERROR_SAVING and FILENAME set to the empty
        // string.
        final Intent broadcast = new Intent();
        broadcast.setAction(Broadcast.ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(
        	Extra.STATUS,
        	this.status.name());
        if (filename != null) {
            broadcast.putExtra(
            	Extra.FILENAME,
            	filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(
            	Extra.PLAYLIST_ID,
            	playlistId);
        }
        this.sendBroadcast(broadcast);

    }

    static boolean isExpanding(final ContextWrapper context) {

        // These checks read the persisted status rather than the field, so they answer without a
        // running service instance.
        return getStatus(context) == PlaylistStatus.EXPANDING;

    }

    static boolean isLoadingOrExpanding (final ContextWrapper context) {
		
		final PlaylistStatus s = getStatus(context);
        return
            s == PlaylistStatus.LOADING ||
            s == PlaylistStatus.EXPANDING;
	
	}

    static boolean isSavingOrExpanding(final ContextWrapper context) {

        final PlaylistStatus s = getStatus(context);
        return
            s == PlaylistStatus.SAVING ||
            s == PlaylistStatus.EXPANDING;

    }

////////////////////////////////////////////////////////////////////////////////
///////////////////////////////////////////////////////// Service lifecycle methods

    @Override
    public void onCreate() {
    	
    	super.onCreate();
    	
    }

    @Override
    public void onDestroy() {

        // A read or write still in progress is flagged as cancelled, except while the status is
        // SAVING, so a save runs to its end.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
            loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
        }

        // An expander that is pending or running is cancelled as well.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();

    }

	@Override
	protected void onHandleIntent(final Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
                // read.
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                	intent.getStringExtra(Extra.FILENAME);
                // Default maximum age is one day.
                final long maxAgeMS =
                	intent.getLongExtra(
                		Extra.MAX_AGE_MILLISECS,
                		86400000L);
                // A missing or empty filename is reported as ERROR_LOADING, and no read is
                // attempted.
                if (filename != null &&  !"".equals(filename)) {
                	final Playlist p = loadPlaylist(filename, maxAgeMS);
                	// Cancellation is checked before the result, so a playlist read just before a
                	// cancel is discarded; a cancelled expander from an earlier request also
                	// counts.
                	if (cancelled
                			|| (loader != null && loader.isCancelled())
                			|| (expander != null && expander.isCancelled())) {
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(filename, null);
                	} else if (p != null) {
                        // Notify successful load
                        final Intent broadcast = new Intent();
                        broadcast.setAction(Broadcast.PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast is sent, so receivers that call getPlaylist
                        // get the new playlist.
                        setPlaylist(p);
                        broadcast.putExtra(
                        	Extra.FILENAME,
                        	filename);
                        sendBroadcast(broadcast);
                	} else {
                		// Playlist wasn't loaded
                		final Intent broadcast = new Intent();
                		// The STATUS extra carries the reason that loadPlaylist set, such as STALE
                		// or NOT_FOUND.
                		broadcast.setAction(Broadcast.PLAYLIST_NOT_LOADED);
                		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                		broadcast.putExtra(
                			Extra.STATUS,
                			status.name());
                		broadcast.putExtra(
                			Extra.FILENAME,
                			filename);
                		sendBroadcast(broadcast);
                	}
                } else {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
            	
                // Expansion works on the shared playlist; with none loaded it ends as
                // ERROR_EXPANDING, and the error broadcast carries no filename or id.
                setStatus(PlaylistStatus.EXPANDING);
                
                // Get the current playlist
                Playlist p = currentPlaylist;
                if (p == null) {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                	return;
                }
                final String playlistId = p.id;

                // Get the params from the client
                final int filesResId =
                	intent.getIntExtra(Extra.FILES_RES_ID, 0);
                final int titlesResId =
                	intent.getIntExtra(Extra.TITLES_RES_ID, 0);
                final int descriptionsResId =
                	intent.getIntExtra(Extra.DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId =
                	intent.getIntExtra(Extra.TRACK_TYPES_RES_ID, 0);
                final String filename =
                	intent.getStringExtra(Extra.FILENAME);
                // Saving needs both the flag and a filename other than the empty string; a null
                // filename passes this test and then fails inside savePlaylist as ERROR_SAVING.
                final boolean saveAfterExpanding =
                	intent.getBooleanExtra(Extra.SAVE_AFTER_EXPANDING, false) &&
                	!"".equals(filename);

                if (cancelled) {
                	
                	p = null;
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, playlistId);
                	return;
                	
                } else if (p != null) {
                	
                	final Resources r = getResources();
                	if (r != null) {

                		// Kept in the field so that cancel and onDestroy can reach it during
                		// expansion.
                		expander = new Playlist.PlaylistExpander(p.id, p.name);

                		if (expander != null) {

                			// Each id must name a string array resource; the default of 0 makes
                			// getStringArray throw Resources.NotFoundException, which is not
                			// caught here.
                			final String[] files = r.getStringArray(filesResId);
                			final String[] titles = r.getStringArray(titlesResId);
                			final String[] descriptions = r.getStringArray(descriptionsResId);
                			final String[] tracks = r.getStringArray(trackTypesResId);

                			// Copies the source playlist's metadata so the built playlist keeps
                			// it.
                			expander.description = p.description;
                			expander.category = p.category;
                			expander.author = p.author;
                			expander.language = p.language;

                			// The four arrays are passed in the order they were read; build
                			// returns the new playlist, which replaces p.
                			p = expander.expand(files, titles, descriptions, tracks).build();

                		} else {
                			p = null;
                		}

                	} else {
                		p = null;
                	}

                }
                
                // A cancellation takes precedence over a built result, as in the load path.
                if (expander != null && expander.isCancelled()) {
                	
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, playlistId);
                	
                } else if (p != null) {

                    setStatus(PlaylistStatus.EXPANDED);
                    if (p != null) {

                        final Intent broadcast = new Intent();
                        broadcast.setAction(Broadcast.PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced before the broadcast, as in the load
                        // path.
                        setPlaylist(p);
                        broadcast.putExtra(
                        	Extra.PLAYLIST_ID,
                        	p.id);
                        sendBroadcast(broadcast);

                    }
                    // Saving follows the broadcast, so the persisted status moves from EXPANDED to
                    // SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                    	savePlaylist(p, filename);
                    }
                    
                } else {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);

                }

            } else if (ACTION_SAVE.equals(action)) {
            	
                // Saves whatever playlist is shared at this moment; savePlaylist sets SAVING again
                // itself.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(
                	currentPlaylist,
                	intent.getStringExtra(Extra.FILENAME));

            }

        }

	}
	
    @Override
    public int onStartCommand (final Intent intent, final int flags, final int startId) {
		
		if (intent != null) {
			final String action = intent.getAction();
	    	// Cancel is handled here on the main thread, before the intent is queued, so it
	    	// reaches a request that the worker is already running.
	    	if (ACTION_CANCEL.equals(action)) {
		        cancelled = true;
		        if (loader != null) {
		        	loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
		        }
		        if (expander != null) {
		        	expander.cancel();
		        }
		        // stopSelf ends the service, and onDestroy then repeats the cancel checks on the
		        // loader and the expander.
		        stopSelf();
	    	}
		}
		// Every intent, CANCEL included, is passed on to IntentService; CANCEL then matches no
		// branch in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	
	}
	
}

/*
 * Loads, expands and saves a playlist on IntentService's single worker thread, driven by LOAD,
 * EXPAND, SAVE and CANCEL intent actions. onHandleIntent sends each action to loadPlaylist, to an
 * inline expand step, or to savePlaylist, and reports results as broadcasts carrying filename,
 * status or playlist id extras. A finished playlist is held in a static field, so code in the same
 * process reads it through getPlaylist after a LOADED or EXPANDED broadcast. Each step records its
 * status through setStatus in shared preferences, which the static is* queries read back. CANCEL
 * is caught in onStartCommand and sets volatile flags that the worker checks between steps.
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

/** An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p>
 * This service allows playlists to be loaded, expanded and saved in a
 * background thread.
 */
public class Audio349861_PlaylistManager extends IntentService {
	/**
	 * Static so the playlist outlives each service instance, since IntentService stops once its
	 * queue is empty; successful LOAD and EXPAND set it, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * These fields are volatile because onStartCommand and onDestroy use them on the main thread
	 * while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistFile loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent and checked after loading and before expanding.
	 */
	private volatile boolean cancelled = false;
	
	
	public Audio349861_PlaylistManager() {
		super("Audio349861_PlaylistManager");
	}

	
	
	/**
	 * Returns the cached playlist static instance, which is
	 * valid within the same process.
	 */
	static Playlist getPlaylist() {
		return currentPlaylist;
	}
	
	

	/**
	 * Returns the playlist only when the file loaded without error or cancellation and is young
	 * enough; otherwise it returns null and leaves the reason in status. A cancelled load leaves
	 * status unchanged for the caller to set. Example: with maxAgeMillis 86400000, a file stamped
	 * 1000 ms before now has age 1000 and is FRESH, while one stamped 90000000 ms earlier is
	 * STALE.
	 */
	private Playlist loadPlaylist(final String filename,
									final long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// Taken before load, so the age is measured from the request time and not from the
				// end of reading.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasError()) {
					final long age = now - loader.timestamp;
					// A maxAgeMillis of 0 or less accepts any age. A negative age, meaning a
					// timestamp later than now, counts as STALE.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before its superclass IOException, so a missing
				// file gets its own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	

	/** Returns the playlist load/save/expand status, which is
	 * persisted as a preference setting. */
	static PlaylistStatus loadStatus(ContextWrapper context) {
		// Reads what setStatus last committed, so the answer holds across service restarts and
		// from any caller with a context; without the STATUS key it stays UNKNOWN.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs =
			context.getSharedPreferences("com.TalriVan.LaguKatholikMadahBakti.Audio349861.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS"))
				status = PlaylistStatus.valueOf(
					prefs.getString("STATUS",
							 		PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	

	/**
	 * Sets the static instance of the current playlist, which is
	 * valid within the same process.
	 */
	static void setPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	
	
	private void savePlaylist(final Playlist playlist,
							  final String filename) {
		// Null or empty input fails at once with ERROR_SAVING and an error broadcast, which has no
		// filename extra when the filename is null.
		if (playlist == null || filename == null
			|| "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null /*playlistId*/);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces loader, so a CANCEL arriving during the write reaches this file worker.
			loader = new Playlist.PlaylistFile(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// The success broadcast carries only the filename; a failure sends the ERROR
					// broadcast with status ERROR_SAVING instead.
					final Intent intent = new Intent();
					intent.setAction("com.TalriVan.LaguKatholikMadahBakti.Audio349861.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.FILENAME", filename);
					this.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null /*playlistId*/);
				}
			}
		}
	}
	
	
	
	/** Sets the playlist status, which is persisted as a preference
	 * setting such that the current playlist status query API is also valid
	 * when the playlist manager service is killed and then restarted
	 * by Android */
	private void setStatus(PlaylistStatus _status) {
		status = _status;
		final SharedPreferences prefs =
			this.getSharedPreferences("com.TalriVan.LaguKatholikMadahBakti.Audio349861.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so a static query made right after this sees the
				// new value.
				editor.commit();
			}
		}
	}
	
	
	
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction("com.TalriVan.LaguKatholikMadahBakti.Audio349861.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so the failing status must be set first; each caller here does
		// so just before calling.
		intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		this.sendBroadcast(intent);
	}
	
	

	/**
	 * Returns whether or not the playlist is being expanded
	 * based upon its current status.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return loadStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	

	/**
	 * Returns whether or not the playlist is being loaded or expanded
	 * based upon its current status.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = loadStatus(context);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}
	
	

	/**
	 * Returns whether or not the playlist is being saved
	 * or expanded based upon its current status.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = loadStatus(context);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}
	
	

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	

	@Override
	public void onDestroy() {
		// A file worker that is saving is left to finish.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null
				&& (loader.isReading() || loader.isWriting())) {
				loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
			}
		}
		// The expander is cancelled whatever the status, so an expansion stops when the service is
		// destroyed.
		if (expander != null
			&& (expander.isRunning()
				|| expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread, one intent at a time in arrival order, so a SAVE queued after
		// an EXPAND sees the expanded playlist.
		if (intent != null) {
			final String action = intent.getAction();
			boolean saveAfterExpanding = false;
			if ("com.TalriVan.LaguKatholikMadahBakti.Audio349861.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename =
					intent.getStringExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.FILENAME");
				// The default maximum age is 86400000 ms, which is 24 hours.
				final long maxAgeMillis =
					intent.getLongExtra(
						"com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null /*playlistId*/);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation takes priority over the load result: a playlist read in full is
					// still dropped and not published when a cancel flag was raised meanwhile.
					if (cancelled
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null /*playlistId*/);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								final Intent broadcast = new Intent();
								broadcast.setAction("com.TalriVan.LaguKatholikMadahBakti.Audio349861.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								setPlaylist(playlist);
								broadcast.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.FILENAME", filename);
								this.sendBroadcast(broadcast);
							}
						} else {
							// The STATUS extra carries the status loadPlaylist left, such as
							// STALE, NOT_FOUND or ERROR_LOADING.
							final Intent broadcast = new Intent();
							broadcast.setAction("com.TalriVan.LaguKatholikMadahBakti.Audio349861.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.FILENAME", filename);
							this.sendBroadcast(broadcast);
						}
					}
				}
			} else if ("com.TalriVan.LaguKatholikMadahBakti.Audio349861.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND needs a playlist already published by LOAD or by an earlier EXPAND; its
				// id, name and header fields seed the expander.
				Playlist savedPlaylist = currentPlaylist;
				if (savedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null /*filename*/, null /*playlistId*/);
				} else {
					String savedPlaylistId = savedPlaylist.id;
					// Each resource id names a string array. A missing extra defaults to 0, which
					// getStringArray rejects with Resources.NotFoundException, so callers pass all
					// four ids.
					final int filesResId = intent.getIntExtra(
						"com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra(
						"com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra(
						"com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra(
						"com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename =
						intent.getStringExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.FILENAME");
					// A null filename passes this test; savePlaylist then reports ERROR_SAVING
					// after the EXPANDED broadcast.
					saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
												  false);
					Playlist playlist = null;
					// Checked before building, so a CANCEL already handled in this service
					// instance skips the work; the return also skips the result checks below.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null /*filename*/, savedPlaylist.id);
						return;
					} else {
						final Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(savedPlaylist.id,
															savedPlaylist.name);
							if (expander != null) {
								final String files[] =
									res.getStringArray(filesResId);
								final String titles[] =
									res.getStringArray(titlesResId);
								final String descriptions[] =
									res.getStringArray(descriptionsResId);
								final String trackTypes[] =
									res.getStringArray(trackTypesResId);
								expander.author = savedPlaylist.author;
								expander.info = savedPlaylist.info;
								expander.description = savedPlaylist.description;
								expander.image = savedPlaylist.image;
								// build turns the expander's result into the playlist published
								// below, keeping the saved id and name.
								playlist = expander.
									expand(files, titles, descriptions, trackTypes).
									build();
							}
						}
					}
					// Checked first because a cancel from onStartCommand can land mid-expansion,
					// and the result is then discarded even when it is non-null.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null /*filename*/, savedPlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction("com.TalriVan.LaguKatholikMadahBakti.Audio349861.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							setPlaylist(playlist);
							broadcast.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							this.sendBroadcast(broadcast);
						}
						// Runs after the EXPANDED broadcast, so receivers get the playlist before
						// the file write; status then moves on to SAVING and then SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null /*filename*/, savedPlaylistId);
					}
				}
			} else if ("com.TalriVan.LaguKatholikMadahBakti.Audio349861.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever is in the static field at this moment; when it is empty,
				// savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename =
					intent.getStringExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ("com.TalriVan.LaguKatholikMadahBakti.Audio349861.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Called on the main thread before the intent is queued, so CANCEL takes effect while the
    	// worker is still busy with an earlier intent.
    	if (intent != null) {
			final String action = intent.getAction();
			if ("com.TalriVan.LaguKatholikMadahBakti.Audio349861.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which cancels any expander still running.
				stopSelf();
			}
    	}
    	return super.onStartCommand(intent, flags, startId);
    }

}

/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome is reported by broadcast and saved as a PlaylistStatus in private
 * SharedPreferences, so other components can poll it through the static getStatus helpers. A
 * loaded or expanded playlist is kept in a static field that EXPAND and SAVE read, so EXPAND needs
 * an earlier successful LOAD or a setCurrentPlaylist call. CANCEL is acted on in onStartCommand on
 * the main thread, which flags the request and cancels the loader or expander the worker is using.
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

public class Audio349855_PlaylistManager extends IntentService {

	/**
	 * These fields are written on the worker thread and read from onStartCommand and onDestroy on
	 * the main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status;
	/**
	 * Set by a CANCEL intent; nothing in this class resets it, so it stays set for the rest of
	 * this service instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives the service instance that filled it and is shared with every caller
	 * of getCurrentPlaylist and setCurrentPlaylist in the process.
	 */
	private static Playlist currentPlaylist;

	public Audio349855_PlaylistManager() {
		super("Audio349855_PlaylistManager");
		// Only the in-memory copy; the stored status changes only through setStatus.
		status = PlaylistStatus.UNKNOWN;

	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(final Playlist currentPlaylist) {
		Audio349855_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	/**
	 * Reads the status last committed by setStatus and falls back to UNKNOWN when none is stored;
	 * the stored string must be a PlaylistStatus constant name, since valueOf accepts nothing
	 * else.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sp = contextWrapper.getSharedPreferences("com.TalriVan.LaguKatholikMadahBakti.Audio349855.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains("STATUS"))
				status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isLoading(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return  getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		// EXPANDING counts as saving here as well as loading, so isLoading and isSaving both
		// return true during an expand.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save under way is left to finish; only a read or write started under another status is
		// marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting()))
			loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.TalriVan.LaguKatholikMadahBakti.Audio349855.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.FILENAME");
				// defaults to one day
				final long maxAge = intent.getLongExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				// A missing or empty filename skips loading and goes straight to ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// A CANCEL received during the load, or a cancelled loader or expander, turns
					// the result into CANCELLED_LOADING even if a playlist was read.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent result = new Intent();
								result.setAction("com.TalriVan.LaguKatholikMadahBakti.Audio349855.PlaylistManager.broadcast.PLAYLIST_LOADED");
								result.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast so that receivers calling
								// getCurrentPlaylist see the new playlist.
								setCurrentPlaylist(playlist);
								result.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(result);
							}
						}
						else {
							Intent result = new Intent();
							result.setAction("com.TalriVan.LaguKatholikMadahBakti.Audio349855.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							result.addCategory(Intent.CATEGORY_DEFAULT);
							// The status extra tells receivers why nothing was loaded, such as
							// STALE, NOT_FOUND or ERROR_LOADING.
							result.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.STATUS", status.name());
							result.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(result);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}

			else if ("com.TalriVan.LaguKatholikMadahBakti.Audio349855.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist;
				// EXPAND works on the playlist from an earlier LOAD or setCurrentPlaylist; without
				// one it fails at once.
				final Playlist currentPlaylist = Audio349855_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Captured now because a successful expand replaces the current playlist, while
				// error broadcasts must still name the original one.
				final String playlistId = currentPlaylist.id;

				// All four array resource ids must be supplied; the default of 0 is not a valid
				// resource id for getStringArray.
				final int tracksArrayResId = intent.getIntExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesArrayResId = intent.getIntExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsArrayResId = intent.getIntExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesArrayResId = intent.getIntExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.FILENAME");
				// A missing filename still leaves this true when the extra is set; savePlaylist
				// then rejects the null name with ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				// A CANCEL already received by this instance stops the expand before any work is
				// done.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					playlist = null;
					return;
				}
				else if (currentPlaylist != null) {
					final Resources resources = getResources();
					if (resources != null) {
						// The expander is given only the id and name, so the remaining metadata is
						// copied over before expanding.
						expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
						if (expander != null) {
							final String[] tracks = resources.getStringArray(tracksArrayResId);
							final String[] titles = resources.getStringArray(titlesArrayResId);
							final String[] descriptions = resources.getStringArray(descriptionsArrayResId);
							final String[] track_types = resources.getStringArray(trackTypesArrayResId);
							expander.author = currentPlaylist.author;
							expander.info = currentPlaylist.info;
							expander.description = currentPlaylist.description;
							expander.copyright = currentPlaylist.copyright;
							playlist = expander.expand(tracks, titles, descriptions, track_types).build();
						} else
							playlist = null;
					} else
						playlist = null;
				}
				else
					playlist = null;

				// Cancellation wins over any playlist the expander still built.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else {
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent result = new Intent();
							result.setAction("com.TalriVan.LaguKatholikMadahBakti.Audio349855.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							result.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before broadcasting, for the same reason as in LOAD.
							Audio349855_PlaylistManager.setCurrentPlaylist(playlist);
							result.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(result);
						}

						// Saving runs after the EXPANDED broadcast, so receivers learn of the
						// expand before the save result.
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}

			else if ("com.TalriVan.LaguKatholikMadahBakti.Audio349855.PlaylistManager.action.SAVE".equals(action)) {
				// SAVE writes the static current playlist; a missing playlist or filename ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = Audio349855_PlaylistManager.getCurrentPlaylist();
				String filename = intent.getStringExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.FILENAME");

				savePlaylist(playlist, filename);
			}

			else if ("com.TalriVan.LaguKatholikMadahBakti.Audio349855.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}

	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL reaches the loader and
	 * expander the worker is busy with instead of waiting behind them.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.TalriVan.LaguKatholikMadahBakti.Audio349855.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// CANCEL is still passed on and queued; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns the playlist only when the file reads without error or cancellation and is not older
	 * than maxAge; every other outcome returns null with the status set.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// Taken before reading, so the time spent reading the file does not add to the
				// age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load without an error leaves the status at LOADING and returns null;
				// the caller then sees the cancelled loader.
				if (!loader.isCancelled() && !loader.hasError()) {
					final long playlistAge = now - loader.timestamp;
					// With maxAge 86400000 and a file timestamp two days old, playlistAge is
					// 172800000, which is more than maxAge, so the result is STALE and null. A
					// timestamp in the future gives a negative age and is stale too, and a maxAge
					// of 0 or less turns the check off.
					if (maxAge > 0 && (playlistAge < 0 || playlistAge > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				// FileNotFoundException is caught before the broader IOException so that a missing
				// file reports NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Writes the playlist to filename and broadcasts PLAYLIST_SAVED; a null playlist, a null or
	 * empty name, or an IOException falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces loader so that onDestroy and CANCEL act on this save.
			loader = new Playlist.PlaylistFile(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent result = new Intent();
				result.setAction("com.TalriVan.LaguKatholikMadahBakti.Audio349855.PlaylistManager.broadcast.PLAYLIST_SAVED");
				result.addCategory(Intent.CATEGORY_DEFAULT);
				result.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(result);
				// Returning here skips the error path below.
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Keeps the field for this instance's broadcasts and onDestroy, and commits to
	 * SharedPreferences synchronously so getStatus in other components sees the change at once.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences sp = getSharedPreferences("com.TalriVan.LaguKatholikMadahBakti.Audio349855.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Every failure shares the ERROR action; receivers tell the cases apart by the status extra,
	 * and the filename or playlist id is added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent result = new Intent();
		result.setAction("com.TalriVan.LaguKatholikMadahBakti.Audio349855.PlaylistManager.broadcast.ERROR");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			result.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			result.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(result);
	}
}

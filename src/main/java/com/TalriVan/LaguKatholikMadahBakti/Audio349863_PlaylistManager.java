/*
 * Runs playlist jobs on the IntentService worker thread: loading a saved playlist file with an age
 * check, expanding the current playlist from four string-array resources, and saving it to a file.
 * The result is kept in the static playlist, which other classes read through getPlaylist after a
 * broadcast reports success, failure or cancellation. Each step writes its PlaylistStatus to a
 * volatile field and to private SharedPreferences, so static helpers such as isLoadingOrExpanding
 * can check progress from outside the service. A cancel intent is caught in onStartCommand on the
 * main thread, where it flags the running loader or expander instead of waiting in the intent
 * queue.
 */
package com.TalriVan.LaguKatholikMadahBakti;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio349863_PlaylistManager extends IntentService {
	/**
	 * Keys for extras read from incoming intents; the resource-id extras default to 0 when absent,
	 * and EXTRA_FILENAME is also echoed back in result broadcasts.
	 */
	public static final String EXTRA_FILENAME = "com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * These keys are private, yet both are put on outgoing broadcasts, so a receiver must match
	 * these literal strings to read the status name or the expanded playlist id.
	 */
	private static final String EXTRA_STATUS = "com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.PLAYLIST_ID";
	public static final String ACTION_LOAD = "com.TalriVan.LaguKatholikMadahBakti.Audio349863.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.TalriVan.LaguKatholikMadahBakti.Audio349863.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.TalriVan.LaguKatholikMadahBakti.Audio349863.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.TalriVan.LaguKatholikMadahBakti.Audio349863.PlaylistManager.action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.TalriVan.LaguKatholikMadahBakti.Audio349863.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.TalriVan.LaguKatholikMadahBakti.Audio349863.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.TalriVan.LaguKatholikMadahBakti.Audio349863.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.TalriVan.LaguKatholikMadahBakti.Audio349863.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.TalriVan.LaguKatholikMadahBakti.Audio349863.PlaylistManager.broadcast.ERROR";
	public static final String SHARED_PREFERENCES_NAME = "com.TalriVan.LaguKatholikMadahBakti.Audio349863.PlaylistManager";
	/**
	 * Key in the SHARED_PREFERENCES_NAME file under which setStatus stores the enum constant's
	 * name and readStatus parses it back.
	 */
	public static final String SHARED_PREFERENCES_STATUS = "STATUS";

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * nothing in this class resets it to false.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the file object of the latest load or save, replaced on each call, so cancellation and
	 * onDestroy act on whichever file job ran last.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so the loaded or expanded playlist outlives the service instance and is shared within
	 * the process through getPlaylist and setPlaylist.
	 */
	private static Playlist playlist;

	public Audio349863_PlaylistManager() {
		super("Audio349863_PlaylistManager");
	}

	// getters/setters for playlist:
	static Playlist getPlaylist() {
		return playlist;
	}
	static void setPlaylist(Playlist playlist) {
		Audio349863_PlaylistManager.playlist = playlist;
	}

	// static status access:
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Falls back to UNKNOWN when no status was ever written; a stored name that matches no
		// constant makes valueOf throw IllegalArgumentException.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(
				SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(SHARED_PREFERENCES_STATUS)) {
				result = PlaylistStatus.valueOf(preferences.getString(SHARED_PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A load or save still reading or writing is flagged cancelled, except while the status is
		// SAVING, in which case the save is not flagged.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isReading()) || (loader.isWriting())))
			loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
		if ((expander != null) && ((expander.isPending()) || (expander.isRunning())))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String ACTION = intent.getAction();
			if (ACTION_LOAD.equals(ACTION)) {
				setStatus(PlaylistStatus.LOADING);
				final String FILENAME = intent.getStringExtra(EXTRA_FILENAME);
				// The default age limit is 1*24*60*60*1000 = 86,400,000 ms, one day; the int
				// product fits without overflow before widening to long.
				final long MAX_AGE_MILLISECS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1 * 24 * 60 * 60 * 1000);
				if ((FILENAME != null) && (!"".equals(FILENAME))) {
					Playlist playlist = loadPlaylist(FILENAME, MAX_AGE_MILLISECS);
					// A cancel from any source (the flag, the loader or the expander) discards the
					// loaded playlist and reports CANCELLED_LOADING instead of a result.
					if ((!cancelled) && ((loader == null) || (!loader.isCancelled())) && ((expander == null) || (!expander.isCancelled()))) {
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is set before the broadcast goes out, so a
							// receiver calling getPlaylist sees the new value.
							Audio349863_PlaylistManager.playlist = playlist;
							i.putExtra(EXTRA_FILENAME, FILENAME);
							sendBroadcast(i);
						} else {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status left by loadPlaylist, such as STALE, NOT_FOUND or
							// ERROR_LOADING, so the receiver can tell why nothing was loaded.
							i.putExtra(EXTRA_STATUS, status.name());
							i.putExtra(EXTRA_FILENAME, FILENAME);
							sendBroadcast(i);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(FILENAME, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(FILENAME, null);
				}
			} else if (ACTION_EXPAND.equals(ACTION)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on a snapshot of the static playlist, so a prior load or
				// setPlaylist is required; without one the request ends as ERROR_EXPANDING with no
				// playlist id.
				final Playlist PLAYLIST_TO_EXPAND = playlist;
				if (PLAYLIST_TO_EXPAND != null) {
					Playlist playlist = null;
					final String PLAYLIST_TO_EXPAND_ID = PLAYLIST_TO_EXPAND.id;
					final int FILES_RES_ID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int TITLES_RES_ID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int DESCRIPTIONS_RES_ID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int TRACK_TYPES_RES_ID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String PLAYLIST_FILENAME = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off, but a null one does not; in that case
					// savePlaylist reports ERROR_SAVING.
					final boolean SAVE_AFTER_EXPANDING =
							(!"".equals(PLAYLIST_FILENAME) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					// A cancel that arrived before work began ends the request without creating an
					// expander.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, PLAYLIST_TO_EXPAND_ID);
						return;
					} else if (PLAYLIST_TO_EXPAND != null) {
						Resources resources = Audio349863_PlaylistManager.this.getResources();
						if (resources != null) {
							// The expander is stored in the field before expand runs, so
							// onStartCommand or onDestroy can cancel it mid-expansion; it copies
							// the source playlist's id, name and metadata.
							expander = new Playlist.PlaylistExpander(PLAYLIST_TO_EXPAND.id, PLAYLIST_TO_EXPAND.name);
							if (expander != null) {
								expander.author = PLAYLIST_TO_EXPAND.author;
								expander.info = PLAYLIST_TO_EXPAND.info;
								expander.description = PLAYLIST_TO_EXPAND.description;
								expander.image = PLAYLIST_TO_EXPAND.image;
								playlist = expander
										.expand(resources.getStringArray(FILES_RES_ID),
											resources.getStringArray(TITLES_RES_ID),
											resources.getStringArray(DESCRIPTIONS_RES_ID),
											resources.getStringArray(TRACK_TYPES_RES_ID))
										.build();
							}
						}
					}
					// Cancellation is checked before the result, so a playlist built by a
					// cancelled expander is dropped and the static playlist keeps its old value.
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, PLAYLIST_TO_EXPAND_ID);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							Audio349863_PlaylistManager.playlist = playlist;
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(i);
						}
						// Saving runs inline within this same intent, so the status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (SAVE_AFTER_EXPANDING) {
							savePlaylist(playlist, PLAYLIST_FILENAME);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, PLAYLIST_TO_EXPAND_ID);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(ACTION)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static playlist currently holds; if it is null, savePlaylist
				// reports ERROR_SAVING.
				Playlist playlistToSave = playlist;
				final String FILENAME = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, FILENAME);
			} else if (ACTION_CANCEL.equals(ACTION)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// IntentService handles queued intents one at a time on its worker thread, so a cancel
			// handled there would run only after the job it should stop; checking here on the main
			// thread reaches that job at once.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which repeats the cancellation for an
				// expander still pending or running.
				Audio349863_PlaylistManager.this.stopSelf();
			}
		}
		// The cancel intent is still queued by super, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * These helpers read the persisted status, not a live instance, so they work from any context
	 * and reflect the last status written even when no service is running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus STATUS = readStatus(context);
		return ((STATUS == PlaylistStatus.LOADING) || (STATUS == PlaylistStatus.EXPANDING));
	}
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus STATUS = readStatus(context);
		return ((STATUS == PlaylistStatus.SAVING) || (STATUS == PlaylistStatus.EXPANDING));
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences =
				Audio349863_PlaylistManager.this.getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(SHARED_PREFERENCES_STATUS, status.name());
				// commit writes synchronously, so the new status is stored before any broadcast
				// that follows and before a readStatus elsewhere.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers learn the kind of failure from the status name; the filename and playlist id
		// extras are added only when known.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(intent);
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips the write and goes straight to
		// ERROR_SAVING with an error broadcast.
		boolean error = ((playlist == null) || (filename == null) || ("".equals(filename)));
		if (!error) {
			setStatus(PlaylistStatus.SAVING);
			// The save object replaces loader so onStartCommand can flag it, while onDestroy
			// leaves it alone because the status is SAVING.
			loader = new Playlist.PlaylistFile(playlist);
			if (loader != null) {
				try {
					loader.save(Audio349863_PlaylistManager.this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(intent);
				} catch (IOException e) {
					// Only an IOException lands here; the error flag then sets ERROR_SAVING below.
					error = true;
					e.printStackTrace();
				}
			} else {
				return;
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private Playlist loadPlaylist(final String FILENAME, final long MAX_AGE_MILLISECS) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// The clock is read before loading, so time spent reading the file does not add to
				// the computed age.
				long nowMillis = System.currentTimeMillis();
				loader.load(Audio349863_PlaylistManager.this, FILENAME);
				if ((!loader.isCancelled()) && (!loader.hasError())) {
					long ageMillis = nowMillis - loader.timestamp;
					// a saved playlist that is too old or dated in the future is not used
					if ((MAX_AGE_MILLISECS > 0) && ((ageMillis < 0) || (ageMillis > MAX_AGE_MILLISECS))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.readPlaylist(Audio349863_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
}

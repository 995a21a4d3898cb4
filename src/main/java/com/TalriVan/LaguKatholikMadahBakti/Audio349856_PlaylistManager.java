/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent's action and reporting each result as a broadcast. The playlist
 * a request produces goes into a static field that callers read through getCurrentPlaylist, and
 * EXPAND uses that field as its template, so a LOAD or setCurrentPlaylist must come first. Every
 * step records a PlaylistStatus both in memory and in private shared preferences, so other
 * components can poll it through getStatus and the is* helpers. A CANCEL intent is handled in
 * onStartCommand on the main thread, which cancels whichever file loader or expander the worker is
 * currently using.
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

public class Audio349856_PlaylistManager extends IntentService {
	/**
	 * Set only by a CANCEL intent and never cleared, so once set it stays true for the life of
	 * this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Volatile because the worker thread replaces it while onStartCommand and onDestroy read it on
	 * the main thread to cancel the current read or write.
	 */
	private volatile Playlist.PlaylistFile fileLoader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives any one service instance and is shared with callers through the
	 * static accessors.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio349856_PlaylistManager() {
		super("Audio349856_PlaylistManager");
	}

	/**
	 * Reads the persisted status rather than the instance field, so it works without a running
	 * service; returns UNKNOWN when nothing has been stored yet, and a stored name that matches no
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences statusPrefs = context.getSharedPreferences(
				"com.TalriVan.LaguKatholikMadahBakti.Audio349856.PlaylistManager",
				Context.MODE_PRIVATE);

		if (statusPrefs != null && statusPrefs.contains("STATUS")) {
			String statusName = statusPrefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}

		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Don't cancel saving.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.fileLoader != null) {
				if (this.fileLoader.isReading() || this.fileLoader.isWriting()) {
					this.fileLoader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
				}
			}
		}
		if (this.expander != null) {
			if (this.expander.isPending() || this.expander.isRunning()) {
				this.expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored and leaves the status unchanged.
		if (intent != null) {
			boolean saveAfterExpanding = false;
			final String action = intent.getAction();

			if ("com.TalriVan.LaguKatholikMadahBakti.Audio349856.PlaylistManager.action.LOAD"
					.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.FILENAME");
				// A value of zero or less turns off the age check in loadPlaylist.
				final long maxAge = intent.getLongExtra(
						"com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.MAX_AGE_MILLISECS",
						android.text.format.DateUtils.DAY_IN_MILLIS); // Default:
				// one day.
				Playlist loadedPlaylist = null;

				// The error broadcast carries the FILENAME extra only when the filename is
				// non-null, so an empty name is passed back but a missing one is not.
				if (filename == null || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				} else {
					// loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself; the
					// cancel test below then overrides that with CANCELLED_LOADING and drops the
					// playlist even if one was read.
					loadedPlaylist = loadPlaylist(filename, maxAge);

					// Check if task has been cancelled.
					if (this.cancelled
							|| (this.fileLoader != null && this.fileLoader
							.isCancelled()
							|| (this.expander != null && this.expander
							.isCancelled()))) {
						this
								.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							final Intent broadcastIntent = new Intent();

							broadcastIntent
									.setAction("com.TalriVan.LaguKatholikMadahBakti.Audio349856.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast is sent so receivers can fetch it
							// through getCurrentPlaylist; the status stays FRESH from
							// loadPlaylist.
							Audio349856_PlaylistManager.setCurrentPlaylist(loadedPlaylist);
							broadcastIntent.putExtra(
									"com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.FILENAME",
									filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						final Intent broadcastIntent = new Intent();

						broadcastIntent
								.setAction("com.TalriVan.LaguKatholikMadahBakti.Audio349856.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						// Receivers use this extra to tell a STALE or NOT_FOUND result apart from
						// ERROR_LOADING.
						broadcastIntent.putExtra(
								"com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.STATUS",
								status.name());
						broadcastIntent.putExtra(
								"com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.FILENAME",
								filename);
						sendBroadcast(broadcastIntent);
					}
				}
			} else if ("com.TalriVan.LaguKatholikMadahBakti.Audio349856.PlaylistManager.action.EXPAND"
					.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				final Playlist template = Audio349856_PlaylistManager.getCurrentPlaylist();

				if (template == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}
				// Taken before expansion because a successful expand replaces the current playlist
				// with the new one.
				final String currentPlaylistId = template.id;
				// Each id defaults to 0 when the extra is absent; the four arrays are passed to
				// the expander in the order files, titles, descriptions, types.
				final int filesRes = intent.getIntExtra(
						"com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.FILES_RES_ID",
						0);
				final int titlesRes = intent.getIntExtra(
						"com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.TITLES_RES_ID",
						0);
				final int descsRes = intent.getIntExtra(
						"com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						0);
				final int typesRes = intent.getIntExtra(
						"com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						0);
				final String filename = intent
						.getStringExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.FILENAME");
				Playlist playlist = null;

				// Get whether to save after expanding.
				if ("".equals(filename) == false) {
					// Only a filename of exactly "" skips this; a null filename can still request
					// a save, which savePlaylist then reports as ERROR_SAVING.
					saveAfterExpanding = intent.getBooleanExtra(
							"com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
							false);
				}

				// This only catches a cancel that arrived before expansion started; one that
				// arrives during it is seen through expander.isCancelled below.
				if (this.cancelled) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, template.id);
					return;
				} else if (template != null) {
					Resources res = this.getResources();

					if (res != null) {
						// Stored in the field before expand runs so onStartCommand and onDestroy
						// can cancel it mid-run.
						this.expander = new Playlist.PlaylistExpander(template.id,
								template.name);

						if (this.expander != null) {
							final String[] filesArray = res
									.getStringArray(filesRes);
							final String[] titlesArray = res
									.getStringArray(titlesRes);
							final String[] descsArray = res
									.getStringArray(descsRes);
							final String[] typesArray = res
									.getStringArray(typesRes);
							// The new playlist follows the template's default filepath, title,
							// description and id specs.
							this.expander.filepathSpec = template
									.defaultFilepathSpec;
							this.expander
									.titleSpec = template.defaultTitleSpec;
							this.expander.descriptionSpec = template
									.defaultDescriptionSpec;
							this.expander.idSpec = template
									.defaultIdSpec;
							playlist = this.expander.expand(
									filesArray,
									titlesArray,
									descsArray,
									typesArray).build();
						}
					}
				}
				// Tested before the result, so a cancel during expansion wins even when expand
				// still produced a playlist.
				if (this.expander != null && this.expander.isCancelled()) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, currentPlaylistId);
				} else if (playlist != null) {
					this.setStatus(PlaylistStatus.EXPANDED);
					if (playlist != null) {
						final Intent broadcastIntent = new Intent();

						broadcastIntent
								.setAction("com.TalriVan.LaguKatholikMadahBakti.Audio349856.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist becomes the template for any later EXPAND and the
						// source for a later SAVE.
						Audio349856_PlaylistManager.setCurrentPlaylist(playlist);
						broadcastIntent
								.putExtra(
										"com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.PLAYLIST_ID",
										playlist.id);
						sendBroadcast(broadcastIntent);
					}
					// Runs after the EXPANDED broadcast on the same thread and moves the status on
					// to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(playlist,
								filename);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, currentPlaylistId);
				}
			} else if ("com.TalriVan.LaguKatholikMadahBakti.Audio349856.PlaylistManager.action.SAVE"
					.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				// With no current playlist, savePlaylist reports ERROR_SAVING.
				Playlist playlistToSave = currentPlaylist;
				final String filename = intent
						.getStringExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.FILENAME");
				savePlaylist(playlistToSave, filename);
			} else if ("com.TalriVan.LaguKatholikMadahBakti.Audio349856.PlaylistManager.action.CANCEL"
					.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread for each start request before the intent is queued, so CANCEL takes
	 * effect while another intent is still being handled; the CANCEL intent is still queued
	 * afterwards, and onHandleIntent does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null
				&& "com.TalriVan.LaguKatholikMadahBakti.Audio349856.PlaylistManager.action.CANCEL"
				.equals(intent.getAction())) {
			this.cancelled = true;
			if (this.fileLoader != null) {
				this.fileLoader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns a playlist only when the file loads without cancel or error and is young enough.
	 * Example with maxAge one day (86,400,000 ms): a file written two hours ago gives an age of
	 * 7,200,000 and is read as FRESH, while one written 25 hours ago gives STALE and null; a
	 * timestamp in the future gives a negative age and also STALE.
	 */
	private Playlist loadPlaylist(final String filename, long maxAge) {
		Playlist playlist = null;

		this.fileLoader = new Playlist.PlaylistFile();
		if (this.fileLoader != null) {
			try {
				// Taken before load so the time spent loading does not count toward the file's
				// age.
				final long scheduledNow = System
						.currentTimeMillis();

				// Must run before timestamp is used and before readPlaylist.
				this.fileLoader.load(this, filename);

				// Read the playlist only if loading was neither cancelled nor failed.
				if (!this.fileLoader.isCancelled() && !this.fileLoader.hasError()) {
					final long age = scheduledNow
							- this.fileLoader.timestamp;

					if (maxAge <= 0L || (age >= 0L && age <= maxAge)) {
						playlist = this.fileLoader.readPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
					} else {
						this.setStatus(PlaylistStatus.STALE);
					}
				} else if (this.fileLoader.hasError()) {
					// A cancel without an error sets no status here; the caller then sets
					// CANCELLED_LOADING.
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Only a missing file gives NOT_FOUND; any other IOException falls to the next
				// catch and gives ERROR_LOADING.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Success returns early after the SAVED broadcast; a null playlist, a null or empty filename,
	 * or a failed write all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlistToSave, final String filename) {
		if (playlistToSave != null && filename != null
				&& "".equals(filename) == false) {
			this.setStatus(PlaylistStatus.SAVING);
			// Replacing the field points a later CANCEL at this write rather than at an earlier
			// load.
			this.fileLoader = new Playlist.PlaylistFile(playlistToSave);
			if (this.fileLoader != null) {
				try {
					this.fileLoader.save(this, filename);
					this.setStatus(PlaylistStatus.SAVED);
					final Intent broadcastIntent = new Intent();

					broadcastIntent
							.setAction("com.TalriVan.LaguKatholikMadahBakti.Audio349856.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent
							.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(
							"com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.FILENAME",
							filename);
					sendBroadcast(broadcastIntent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so getStatus in other components sees the new value as soon as
	 * this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;

		SharedPreferences statusPrefs = this.getSharedPreferences(
				"com.TalriVan.LaguKatholikMadahBakti.Audio349856.PlaylistManager",
				Context.MODE_PRIVATE);

		if (statusPrefs != null) {
			SharedPreferences.Editor editor = statusPrefs.edit();

			if (editor != null) {
				editor.putString("STATUS",
						newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Call after setStatus, since the STATUS extra is always the current status; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();

		broadcastIntent
				.setAction("com.TalriVan.LaguKatholikMadahBakti.Audio349856.PlaylistManager.broadcast.ERROR");
		broadcastIntent
				.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(
				"com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.STATUS",
				this.status.name());
		if (filename != null) {
			broadcastIntent.putExtra(
					"com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.FILENAME",
					filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(
					"com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the persisted status, so it reflects the last value written by any service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);

		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Also true while expanding.
	 */
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);

		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Also true while expanding.
	 */
	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);

		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Lets callers supply the template that an EXPAND request works from.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio349856_PlaylistManager.currentPlaylist = currentPlaylist;
	}
}

/*
 * Runs playlist work for the app on an IntentService worker thread, one queued intent at a time:
 * LOAD reads a playlist file, EXPAND builds a full playlist from resource string arrays, and SAVE
 * writes the current playlist to a file. CANCEL is caught in onStartCommand on the main thread,
 * where it sets a flag, cancels the running file or expand task and stops the service. Each status
 * change is written to SharedPreferences, so other components can query progress through the
 * static helpers. The static currentPlaylist carries the playlist between intents and to callers,
 * and results go out as broadcasts.
 */
package com.TalriVan.LaguKatholikMadahBakti;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.TalriVan.LaguKatholikMadahBakti.Playlist.PlaylistExpander;
import com.TalriVan.LaguKatholikMadahBakti.Playlist.PlaylistFile;
import com.TalriVan.LaguKatholikMadahBakti.Playlist.PlaylistFile.CancelMode;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio349860_PlaylistManager extends IntentService {
	
	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while
	 * onHandleIntent replaces it on the worker thread.
	 */
	private volatile PlaylistFile fileTask = null;
	private volatile PlaylistExpander expandTask = null;
	/**
	 * Static so the playlist outlives this service instance, which IntentService stops once its
	 * queue is empty; LOAD and EXPAND replace it and SAVE writes it out.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Set only by CANCEL, and nothing in this class clears it, so later intents handled by the
	 * same instance also see it.
	 */
	private volatile boolean cancelled = false;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null for stale, missing, failed or cancelled loads, and the status tells these
	 * apart. The time is taken before loading, so age is measured from the start of the request.
	 * For example, with maxAge 86400000 and a file timestamp two days old, diff is 172800000,
	 * which is more than maxAge, so the result is STALE and no playlist. A future timestamp
	 * (negative diff) is also stale, and a maxAge of zero or less turns off the age check.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist playlist = null;
		fileTask = new PlaylistFile();
		if (fileTask != null) {
			try {
				long now = System.currentTimeMillis();
				fileTask.load(this, fileName);
				// A cancelled load without an error sets no status here; the caller sees the
				// cancel flag and reports CANCELLED_LOADING.
				if (!fileTask.isCancelled() && !fileTask.hasError()) {
					playlist = null;
					long diff = now - fileTask.timestamp;
					if (maxAge > 0 && (diff < 0 || diff > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = fileTask.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (fileTask.hasError()) {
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
	
	/**
	 * Returns UNKNOWN when no status has been stored, so callers in other components get a value
	 * even before the service has run.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(
				"com.TalriVan.LaguKatholikMadahBakti.Audio349860.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}
	
	/**
	 * A null playlist, a null or empty fileName, or an IOException all end at ERROR_SAVING plus an
	 * ERROR broadcast; only success returns early with PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			fileTask = new PlaylistFile(playlist);
			if (fileTask != null) {
				try {
					fileTask.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction("com.TalriVan.LaguKatholikMadahBakti.Audio349860.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.FILENAME", fileName);
					sendBroadcast(intent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * commit() writes synchronously, so the stored status is current before any broadcast that
	 * follows.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		SharedPreferences preferences = getSharedPreferences(
				"com.TalriVan.LaguKatholikMadahBakti.Audio349860.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", value.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The extra carries the current status, so callers call setStatus first; the fileName and
	 * playlistId extras are added only when they are non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.TalriVan.LaguKatholikMadahBakti.Audio349860.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * These checks read the stored status, not the field, so they work from any context without a
	 * service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	public Audio349860_PlaylistManager() {
		super("Audio349860_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * An in-progress save is left to finish, while reads, writes under other statuses and any
	 * pending or running expansion are cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && fileTask != null && (fileTask.isReading() || fileTask.isWriting())) {
			fileTask.cancelMode = CancelMode.CANCELLED;
		}
		if (expandTask != null && (expandTask.isRunning() || expandTask.isPending())) {
			expandTask.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.TalriVan.LaguKatholikMadahBakti.Audio349860.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.FILENAME");
				// Default age limit is 86400000 ms, that is 24 hours.
				long maxAge = intent.getLongExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					Playlist playlist = loadPlaylist(fileName, maxAge);
					// The load may have been cancelled while it was running
					if (!cancelled && (fileTask == null || !fileTask.isCancelled())
							&& (expandTask == null || !expandTask.isCancelled())) {
						// On success loadPlaylist has already set FRESH. On failure the STATUS
						// extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction("com.TalriVan.LaguKatholikMadahBakti.Audio349860.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcast.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.FILENAME", fileName);
								sendBroadcast(broadcast);
							}
						} else {
							Intent broadcast = new Intent();
							broadcast.setAction("com.TalriVan.LaguKatholikMadahBakti.Audio349860.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.FILENAME", fileName);
							sendBroadcast(broadcast);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				}
			} else if ("com.TalriVan.LaguKatholikMadahBakti.Audio349860.PlaylistManager.action.EXPAND".equals(action)) {
				// Expansion starts from currentPlaylist, so a LOAD or setCurrentPlaylist must come
				// first; otherwise the result is ERROR_EXPANDING with no ids.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist simplePlaylist = currentPlaylist;
				if (simplePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Kept so that errors are reported against the original playlist's id.
				String simplePlaylistId = simplePlaylist.id;
				boolean saveAfterExpanding = false;
				// Callers must supply all four ids: a missing extra gives 0, and
				// Resources.getStringArray rejects that with Resources.NotFoundException, which is
				// not caught here.
				int filesResId = intent.getIntExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String fileName = intent.getStringExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.FILENAME");
				// A null fileName still reads the flag, because only the empty string is excluded,
				// and savePlaylist then fails with ERROR_SAVING.
				saveAfterExpanding = !"".equals(fileName) ? intent.getBooleanExtra(
						"com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;
				Playlist playlist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, simplePlaylist.id);
					return;
				} else if (simplePlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						expandTask = new PlaylistExpander(simplePlaylist.id, simplePlaylist.name);
						if (expandTask != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expandTask.description = simplePlaylist.description;
							expandTask.category = simplePlaylist.category;
							expandTask.author = simplePlaylist.author;
							expandTask.image = simplePlaylist.image;
							// The four arrays come from the intent's resource ids, and the
							// expander also copies the simple playlist's descriptive fields.
							playlist = expandTask.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				if ((expandTask == null) || (expandTask != null && !expandTask.isCancelled())) {
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.TalriVan.LaguKatholikMadahBakti.Audio349860.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast, so receivers that call getCurrentPlaylist
							// get the expanded playlist.
							currentPlaylist = playlist;
							broadcast.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(broadcast);
						}
						// Runs after the EXPANDED broadcast, so the status goes on from EXPANDED
						// to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, fileName);
						}
						return;
					}
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, simplePlaylistId);
				} else {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, simplePlaylistId);
				}
			} else if ("com.TalriVan.LaguKatholikMadahBakti.Audio349860.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.FILENAME");
				// Saves whatever currentPlaylist holds; if it is null, the result is ERROR_SAVING.
				savePlaylist(currentPlaylist, fileName);
			} else if ("com.TalriVan.LaguKatholikMadahBakti.Audio349860.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.TalriVan.LaguKatholikMadahBakti.Audio349860.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (fileTask != null) {
					fileTask.cancelMode = CancelMode.CANCELLED;
				}
				if (expandTask != null) {
					expandTask.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}

/*
 * Keeps an in-memory map of audio cache items keyed by source URI and hands out the slow work to
 * other started services: AudioCacheSaver writes the map to a file, AudioCacheLoader reads one
 * back, and FileDownloader fetches audio files. Their replies come back as broadcasts to three
 * inner receivers registered in onCreate, which match each reply against savingFileName,
 * loadingFileName or a URI already in the cache, update state, and re-broadcast the outcome under
 * this service's own actions to this package only. Clients either send action intents to
 * onStartCommand or bind and call the AudioCacheStore methods, which forward to the map while it
 * exists. onDestroy unregisters the receivers, starts a last save to loadedFileName and then drops
 * the map, so later calls get defaults.
 */
package com.TalriVan.LaguKatholikMadahBakti;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheStore {

	/**
	 * Outgoing broadcast actions; every helper that sends them adds CATEGORY_DEFAULT and limits
	 * delivery to this app's package with setPackage.
	 */
	public static final String STATUS_CHANGE_BROADCAST =
	"com.TalriVan.LaguKatholikMadahBakti.AudioCache.broadcast.STATUS_CHANGE";
	public static final String ALREADY_IN_CACHE_BROADCAST =
	"com.TalriVan.LaguKatholikMadahBakti.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String DOWNLOADING_BROADCAST =
	"com.TalriVan.LaguKatholikMadahBakti.AudioCache.broadcast.DOWNLOADING";
	public static final String CANCELLED_BROADCAST =
	"com.TalriVan.LaguKatholikMadahBakti.AudioCache.broadcast.CANCELLED";
	public static final String DOWNLOADED_BROADCAST =
	"com.TalriVan.LaguKatholikMadahBakti.AudioCache.broadcast.DOWNLOADED";
	public static final String SAVED_BROADCAST =
	"com.TalriVan.LaguKatholikMadahBakti.AudioCache.broadcast.SAVED";
	public static final String LOADED_BROADCAST =
	"com.TalriVan.LaguKatholikMadahBakti.AudioCache.broadcast.LOADED";
	public static final String DELETED_BROADCAST =
	"com.TalriVan.LaguKatholikMadahBakti.AudioCache.broadcast.DELETED";
	public static final String ERROR_BROADCAST =
	"com.TalriVan.LaguKatholikMadahBakti.AudioCache.broadcast.ERROR";

	/**
	 * Actions dispatched in onStartCommand; START and SET_ITEM are accepted but do nothing there.
	 */
	private static final String START_ACTION =
	"com.TalriVan.LaguKatholikMadahBakti.AudioCache.action.START";
	private static final String SAVE_ACTION =
	"com.TalriVan.LaguKatholikMadahBakti.AudioCache.action.SAVE_CACHE";
	private static final String LOAD_ACTION =
	"com.TalriVan.LaguKatholikMadahBakti.AudioCache.action.LOAD_CACHE";
	private static final String SET_ITEM_ACTION =
	"com.TalriVan.LaguKatholikMadahBakti.AudioCache.action.SET_ITEM";
	private static final String DOWNLOAD_ACTION =
	"com.TalriVan.LaguKatholikMadahBakti.AudioCache.action.DOWNLOAD";
	private static final String DELETE_ACTION =
	"com.TalriVan.LaguKatholikMadahBakti.AudioCache.action.DELETE";

	/**
	 * Handles the saver's replies. All three branches drop a reply whose file name is missing or
	 * differs from savingFileName, clear the saving state, and then start any load that
	 * requestSave left in pendingFileName.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.TalriVan.LaguKatholikMadahBakti.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName =
				intent.getStringExtra("com.TalriVan.LaguKatholikMadahBakti.extra.FILENAME");
				// Only the reply for the save now in flight counts; a reply for any other name
				// leaves saving, savingFileName and pendingFileName untouched.
				if (fileName != null && fileName.equals(savingFileName)) {
					Intent saved = new Intent();
					saved.setAction(SAVED_BROADCAST);
					saved.addCategory(Intent.CATEGORY_DEFAULT);
					saved.setPackage(getPackageName());
					saved.putExtra("com.TalriVan.LaguKatholikMadahBakti.extra.FILENAME", fileName);
					sendBroadcast(saved);
					saving = false;
					savingFileName = "";
					// This is how requestSave switches files after the old one is written: with
					// "a.dat" loaded, requestSave("b.dat") sets pending to "b.dat" and saves
					// "a.dat"; the SAVED reply for "a.dat" lands here and loads "b.dat".
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			else if ("com.TalriVan.LaguKatholikMadahBakti.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName =
				intent.getStringExtra("com.TalriVan.LaguKatholikMadahBakti.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastCancelled(fileName);
					saving = false;
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			else if ("com.TalriVan.LaguKatholikMadahBakti.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName =
				intent.getStringExtra("com.TalriVan.LaguKatholikMadahBakti.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastError();
					saving = false;
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles the loader's replies, matched against loadingFileName. Only LOADED changes the
	 * cache; cancel and error keep the current map and loadedFileName as they were.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.TalriVan.LaguKatholikMadahBakti.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName =
				intent.getStringExtra("com.TalriVan.LaguKatholikMadahBakti.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFileName)) {
					// loadedFileName changes only here, after a successful load, so onDestroy and
					// requestSave later save back to this file.
					loadedFileName = fileName;
					// Replaces the whole map with the one parcelled in the reply; any item changes
					// made to the old map while the load ran are discarded with it.
					cache =
					(AudioCacheMap) intent.getParcelableExtra(
							"com.TalriVan.LaguKatholikMadahBakti.extra.AUDIO_CACHE");
					if (fileName.equals(pendingFileName)) {
						pendingFileName = "";
					}
					// onCreate attached its relay listener to the old map, so the loaded map gets
					// the same relay here: broadcast the status, then tell the external listener.
					cache.setListener(
							new AudioCacheStore.StatusListener() {
								@Override
								public void onStatusChanged(String uri,
										CacheItem.CacheItemState status) {
									broadcastStatus(uri, status);
									if (listener != null) {
										listener.onStatusChanged(
												uri, status);
									}
								}
							});
					Intent loaded = new Intent();
					loaded.setAction(LOADED_BROADCAST);
					loaded.addCategory(Intent.CATEGORY_DEFAULT);
					loaded.setPackage(getPackageName());
					loaded.putExtra("com.TalriVan.LaguKatholikMadahBakti.extra.FILENAME", fileName);
					sendBroadcast(loaded);
					// loading state is cleared only after the LOADED broadcast is sent, so a new
					// load of the same name during this handler is still skipped by loadCache.
					loading = false;
					loadingFileName = "";
				}
			}
			else if ("com.TalriVan.LaguKatholikMadahBakti.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName =
				intent.getStringExtra("com.TalriVan.LaguKatholikMadahBakti.extra.FILENAME");
				// A cancelled load clears loading state without touching the cache, which keeps
				// serving the previously loaded items.
				if (fileName != null && fileName.equals(loadingFileName)) {
					broadcastCancelled(fileName);
					loading = false;
					loadingFileName = "";
				}
			}
			else if ("com.TalriVan.LaguKatholikMadahBakti.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String file = intent.getStringExtra("com.TalriVan.LaguKatholikMadahBakti.extra.FILENAME");
				if (file != null && file.equals(loadingFileName)) {
					broadcastError();
					loading = false;
					loadingFileName = "";
				}
			}
		}
	}

	/**
	 * Relays FileDownloader progress into the cache. Each branch ignores a reply whose FROM_URI is
	 * empty or not in the cache, so downloads for URIs this map never held change nothing.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.TalriVan.LaguKatholikMadahBakti.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.TalriVan.LaguKatholikMadahBakti.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
				        cache.contains(fromUri)) {
					String toPath = intent.getStringExtra("com.TalriVan.LaguKatholikMadahBakti.extra.TO_PATH");
					cache.setStatus(fromUri, CacheItem.CacheItemState.DOWNLOADING);
					broadcastDownloading(fromUri, toPath);
				}
			}
			// A plain if rather than else-if; action holds a single value, so at most one branch
			// still runs for any intent.
			if ("com.TalriVan.LaguKatholikMadahBakti.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.TalriVan.LaguKatholikMadahBakti.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
				        cache.contains(fromUri)) {
					String toPath = intent.getStringExtra("com.TalriVan.LaguKatholikMadahBakti.extra.TO_PATH");
					// Marks the file as present and sets DOWNLOADED; the AUTOPLAY flag came from
					// download() through the downloader and is passed on unchanged.
					cache.setDownloaded(fromUri, true);
					cache.setStatus(fromUri, CacheItem.CacheItemState.DOWNLOADED);
					boolean autoplay =
					intent.getBooleanExtra("com.TalriVan.LaguKatholikMadahBakti.extra.AUTOPLAY", false);
					broadcastDownloaded(fromUri, toPath, autoplay);
				}
			}
			else if ("com.TalriVan.LaguKatholikMadahBakti.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.TalriVan.LaguKatholikMadahBakti.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
				        cache.contains(fromUri)) {
					// A cancelled download only gets a CANCELLED status here; no separate
					// broadcast is sent beyond what the status listener sends.
					cache.setStatus(fromUri, CacheItem.CacheItemState.CANCELLED);
				}
			}
			else if ("com.TalriVan.LaguKatholikMadahBakti.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.TalriVan.LaguKatholikMadahBakti.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
				        cache.contains(fromUri)) {
					cache.setStatus(fromUri, CacheItem.CacheItemState.ERROR);
					String errorMessage =
					intent.getStringExtra("com.TalriVan.LaguKatholikMadahBakti.extra.ERROR_MESSAGE");
					// Uses the three-argument error form when the downloader supplied a message,
					// otherwise the plain form with an empty FILE extra.
					if (errorMessage != null && errorMessage.length() > 0) {
						broadcastError(fromUri, errorMessage);
					} else {
						broadcastError();
					}
				}
			}
		}
	}

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Starts as a fresh map so calls made before onCreate have something to use; onDestroy sets it
	 * to null, which is why every forwarding method checks for null.
	 */
	private AudioCacheStore cache = new AudioCacheMap();
	/**
	 * Set true by startSaving and back to false by a saver reply, onCreate or onDestroy.
	 */
	private boolean saving;
	private boolean loading;
	/**
	 * Empty until the first LOADED reply; the file the current map came from and the target of
	 * saves in onDestroy and requestSave.
	 */
	private String loadedFileName = "";
	/**
	 * Name of the save now in flight, or empty when idle; startSaving skips a second save to the
	 * same name while it is set.
	 */
	private String savingFileName;
	/**
	 * Name of the load now in flight, or empty when idle; loadCache skips a second load of the
	 * same name while it is set.
	 */
	private String loadingFileName;
	/**
	 * File to load once the save started by requestSave replies; empty when nothing waits.
	 */
	private String pendingFileName = "";
	/**
	 * Optional external listener, called after each status broadcast; kept here rather than on the
	 * map so it survives a map replaced by a load.
	 */
	private StatusListener listener;
	private final Handler handler = new Handler();

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new ServiceBinder constructed around this service instance.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks Android to call onRebind, rather than onBind, when clients bind
		// again after all have unbound.
		return true;
	}

	@Override
	public void onCreate() {
		// Also replaces the shared EMPTY map, so status changes are never written into that shared
		// instance.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}

		// Every status change in the map is sent out as a STATUS_CHANGE broadcast before the
		// external listener, if any, is called.
		cache.setListener(
				new AudioCacheStore.StatusListener() {
					@Override
					public void onStatusChanged(String uri,
							CacheItem.CacheItemState status) {
						broadcastStatus(uri, status);
						if (listener != null) {
							listener.onStatusChanged(uri, status);
						}
					}
				});

		// Receivers are registered here, before any download, save or load can be started, so no
		// reply is sent while nothing listens.
		if (downloaderReceiver == null) {
			IntentFilter downloaderFilter =
			new IntentFilter("com.TalriVan.LaguKatholikMadahBakti.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.TalriVan.LaguKatholikMadahBakti.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.TalriVan.LaguKatholikMadahBakti.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.TalriVan.LaguKatholikMadahBakti.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				registerAppReceiver(downloaderReceiver, downloaderFilter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter saverFilter = new IntentFilter("com.TalriVan.LaguKatholikMadahBakti.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.TalriVan.LaguKatholikMadahBakti.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.TalriVan.LaguKatholikMadahBakti.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, saverFilter);
				// Registering the saver receiver resets saving state, so no earlier save name can
				// block startSaving.
				saving = false;
				savingFileName = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter loaderFilter = new IntentFilter("com.TalriVan.LaguKatholikMadahBakti.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.TalriVan.LaguKatholikMadahBakti.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.TalriVan.LaguKatholikMadahBakti.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, loaderFilter);
				loading = false;
				loadingFileName = "";
			}
		}
	}

	/**
	 * From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED, so broadcasts from other
	 * apps do not reach it; older versions lack the flag and use the two-argument form.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	/**
	 * Receivers are unregistered first, so no late reply can change or replace the map while it is
	 * being saved and then dropped.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			// Clearing savingFileName before the final save below keeps the same-name check in
			// startSaving from skipping it when a save of that file is still running.
			saving = false;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}

		// Writes the cache back to the file it was last loaded from. If nothing was ever loaded,
		// loadedFileName is empty and no save starts.
		startSaving(loadedFileName);
		// The listener is detached before the map is dropped, so later status changes on that map
		// send no broadcasts from this service.
		if (cache != null) {
			cache.setListener(null);
		}
		cache = null;
	}


	/**
	 * Starts AudioCacheSaver with the whole map and target name. Skips a null or empty name, a
	 * null cache, and a name equal to savingFileName; for example, while "a.dat" is saving,
	 * another save to "a.dat" is ignored until its reply clears the name.
	 */
	private void startSaving(String toFileName) {
		if (toFileName != null && toFileName.length() > 0) {
			if (cache != null && !toFileName.equals(savingFileName)) {
				Intent saverService = new Intent(AudioCacheService.this, AudioCacheSaver.class);
				// The cast holds because every map assigned to cache in this class is an
				// AudioCacheMap, either newly built or taken from the loader's reply.
				saverService.putExtra("com.TalriVan.LaguKatholikMadahBakti.extra.AUDIO_CACHE", (AudioCacheMap) cache);
				saverService.putExtra("com.TalriVan.LaguKatholikMadahBakti.extra.FILENAME", toFileName);
				saving = true;
				savingFileName = toFileName;
				startService(saverService);
			}
		}
	}

	/**
	 * These AudioCacheStore methods forward to the map. After onDestroy, getters return defaults
	 * (an empty item, "", false or NONE) and setters do nothing.
	 */
	@Override
	public final CacheItem getItem(String uri)
	{
		return (cache != null) ?
		        cache.getItem(uri) : CacheItem.empty();
	}

	@Override
	public final String getCacheDirectory()
	{
		return (cache != null) ?
		        cache.getCacheDirectory() : "";
	}

	@Override
	public final void setListener(StatusListener listener)
	{
		// Stores the client's listener on the service only; the map keeps its relay listener,
		// which calls this one.
		this.listener = listener;
	}

	@Override
	public final void setProgress(String uri, int progress)
	{
		if (cache != null) {
			cache.setProgress(uri, progress);
		}
	}

	@Override
	public final void setProgressStatus(String uri, int progress, CacheItem.CacheItemState status)
	{
		if (cache != null) {
			cache.setProgressStatus(uri, progress, status);
		}
	}

	@Override
	public final void setStatus(String uri, CacheItem.CacheItemState status)
	{
		if (cache != null) {
			cache.setStatus(uri, status);
		}
	}

	@Override
	public final void setPath(String uri, String path)
	{
		if (cache != null) {
			cache.setPath(uri, path);
		}
	}

	@Override
	public final void setDownloaded(String uri, boolean downloaded)
	{
		if (cache != null) {
			cache.setDownloaded(uri, downloaded);
		}
	}

	@Override
	public final boolean contains(String uri)
	{
		return (cache != null) ? cache.contains(uri) : false;
	}

	@Override
	public final boolean isDownloaded(String uri)
	{
		return (cache != null) ? cache.isDownloaded(uri) : false;
	}

	@Override
	public final CacheItem.CacheItemState getStatus(String uri)
	{
		return (cache != null) ? cache.getStatus(uri) : CacheItem.CacheItemState.NONE;
	}

	@Override
	public final String getFilePath(String uri) {
		return (cache != null) ? cache.getFilePath(uri) : "";
	}

	@Override
	public final String getFileNameFor(String uri) {
		return (cache != null) ? cache.getFileNameFor(uri) : "";
	}

	@Override
	public final String getDownloadPath(String uri)
	{
		return (cache != null) ? cache.getDownloadPath(uri) : "";
	}

	/**
	 * Starts AudioCacheLoader for the name; the reply arrives in AudioCacheLoaderReceiver. Skips
	 * an empty name, a null cache and a repeat of the load in flight. It does not wait for a
	 * running save; requestSave is the path that holds a load back until a save replies.
	 */
	final void loadCache(String fileName) {
		if (fileName != null && fileName.length() > 0) {
			if (cache != null) {
				if (!fileName.equals(loadingFileName)) {
					Intent loaderService = new Intent(AudioCacheService.this, AudioCacheLoader.class);
					loaderService.putExtra("com.TalriVan.LaguKatholikMadahBakti.extra.FILENAME", fileName);
					loading = true;
					loadingFileName = fileName;
					startService(loaderService);

					// Starting the pending file's load here means the saver reply later finds no
					// pending name and starts no second load.
					if (fileName.equals(pendingFileName)) {
						pendingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Dispatches on the intent's action; the FILENAME and FROM_URI extras feed the same methods
	 * that bound clients call directly.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		if (action.equals(START_ACTION)) {
			// nothing to do
		} else if (action.equals(SAVE_ACTION)) {
			String fileName =
			intent.getStringExtra("com.TalriVan.LaguKatholikMadahBakti.extra.FILENAME");
			if (fileName == null || fileName.length() == 0) {
				// A missing or empty FILENAME falls back to one fixed default cache file for both
				// save and load.
				fileName = "com.TalriVan.LaguKatholikMadahBakti_cache.dat";
			}
			startSaving(fileName);
		} else if (action.equals(LOAD_ACTION)) {
			String fileName =
			intent.getStringExtra("com.TalriVan.LaguKatholikMadahBakti.extra.FILENAME");
			if (fileName == null || fileName.length() == 0) {
				fileName = "com.TalriVan.LaguKatholikMadahBakti_cache.dat";
			}
			loadCache(fileName);
		} else if (action.equals(SET_ITEM_ACTION)) {
			// nothing to do
		} else if (action.equals(DOWNLOAD_ACTION)) {
			String fromUri = intent.getStringExtra("com.TalriVan.LaguKatholikMadahBakti.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.TalriVan.LaguKatholikMadahBakti.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.TalriVan.LaguKatholikMadahBakti.extra.AUTOPLAY", false);
			download(fromUri, overwrite, autoplay);
		} else if (action.equals(DELETE_ACTION)) {
			String fromUri = intent.getStringExtra("com.TalriVan.LaguKatholikMadahBakti.extra.FROM_URI");
			deleteItem(fromUri);
		}
		// START_NOT_STICKY: if the process is killed, Android does not recreate the service until
		// another start command arrives.
		return START_NOT_STICKY;
	}

	/**
	 * Switches the cache to another file. With nothing loaded yet it just loads toFileName; with a
	 * different file loaded it saves that file first and leaves toFileName in pendingFileName for
	 * the saver reply; with the same file loaded it only clears the pending name.
	 */
	public final void requestSave(String toFileName)
	{
		if (toFileName.length() <= 0) {
			return;
		}
		if (loadedFileName != null && loadedFileName.length() != 0) {
			if (!toFileName.equals(loadedFileName)) {
				pendingFileName = toFileName;
				startSaving(loadedFileName);
			} else {
				pendingFileName = "";
			}
		} else {
			loadCache(toFileName);
		}
	}

	/**
	 * Returns true when the file is already cached on disk or a download was started; returns
	 * false when the cache is gone, the URI is empty, or NetworkState disallows downloads.
	 */
	public final boolean download(String fromUri, boolean overwrite, boolean autoplay)
	{
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			// A cached item whose file no longer exists falls through to a fresh download;
			// overwrite=true skips this check entirely.
			if (!overwrite && cache.isDownloaded(fromUri)) {
				String toPath = cache.getFilePath(fromUri);
				if ((new File(toPath)).exists()) {
					cache.setStatus(fromUri, CacheItem.CacheItemState.READY);
					broadcastAlreadyInCache(fromUri, toPath, autoplay);
					return true;
				}
			}
			if (NetworkState.isDownloadAllowed()) {
				cache.setStatus(fromUri, CacheItem.CacheItemState.QUEUED);
				(new File(cache.getCacheDirectory())).mkdirs();
				String downloadFile = cache.getDownloadPath(fromUri);
				// The path is stored on the item first, and TO_PATH is then read back through
				// getFilePath.
				cache.setPath(fromUri, downloadFile);
				Intent downloader = new Intent(AudioCacheService.this, FileDownloader.class);
				downloader.putExtra("com.TalriVan.LaguKatholikMadahBakti.extra.FROM_URI", fromUri);
				downloader.putExtra("com.TalriVan.LaguKatholikMadahBakti.extra.TO_PATH", cache.getFilePath(fromUri));
				downloader.putExtra("com.TalriVan.LaguKatholikMadahBakti.extra.ACCEPT_HEADER", "audio/*");
				downloader.putExtra("com.TalriVan.LaguKatholikMadahBakti.extra.AUTOPLAY", autoplay);
				// overwrite only decides whether the cache check above runs; the downloader is
				// always told false.
				downloader.putExtra("com.TalriVan.LaguKatholikMadahBakti.extra.OVERWRITE", false);
				ArrayList<String> unacceptableTypes = new ArrayList<String>();
				unacceptableTypes.add("text/html");
				downloader.putStringArrayListExtra(
						"com.TalriVan.LaguKatholikMadahBakti.extra.UNACCEPTABLE_MIME_TYPES",
						unacceptableTypes);
				startService(downloader);
				return true;
			}
		}
		return false;
	}

	/**
	 * Sends a cancel to FileDownloader only when the item is DOWNLOADING; QUEUED and every other
	 * status do nothing. The status change itself arrives later through the downloader's CANCELLED
	 * reply.
	 */
	public final void cancelDownload(String fromUri) {
		if (cache != null) {
			if (fromUri != null && fromUri.length() > 0) {
				CacheItem.CacheItemState status = cache.getStatus(fromUri);
				if (status != CacheItem.CacheItemState.QUEUED) {
					if (status == CacheItem.CacheItemState.DOWNLOADING) {
						Intent downloader = new Intent("com.TalriVan.LaguKatholikMadahBakti.FileDownloader.action.CANCEL", null,
								getApplicationContext(), FileDownloader.class);
						downloader.putExtra("com.TalriVan.LaguKatholikMadahBakti.extra.FROM_URI", fromUri);
						startService(downloader);
					}
				}
			}
		}
	}

	/**
	 * Deletes the downloaded file for a URI. Needs a live cache, a non-empty URI, NetworkState
	 * allowing downloads and the item marked downloaded; otherwise returns false. Returns true
	 * once a delete is started, when the file was already gone, or when the item has no path.
	 */
	public final boolean deleteItem(final String fromUri) {
		if (cache != null && fromUri != null && fromUri.length() > 0
				&& NetworkState.isDownloadAllowed() && cache.isDownloaded(fromUri)) {
			final String toPath = cache.getFilePath(fromUri);
			if (toPath != null && toPath.length() > 0) {
				if ((new File(toPath)).exists()) {
					// Runs after the FileDeleteTask finishes, possibly after onDestroy, so success
					// marks the item not downloaded and READY only while a cache still exists.
					FileDeleteTask.Callback callback =
					new FileDeleteTask.Callback() {

						@Override
						public void onResult(boolean result) {
							if (result) {
								// A service destroyed meanwhile has no cache left to update.
								if (cache != null) {
									cache.setDownloaded(fromUri, false);
									cache.setStatus(fromUri, CacheItem.CacheItemState.READY);
								}
								broadcastDeleted(fromUri, toPath);
							} else {
								broadcastError(fromUri,
								        getString(R.string.unable_to_delete_file, toPath));
							}
						}
					};
					FileDeleteTask deleteTask = new FileDeleteTask(callback);
					deleteTask.execute(toPath);
					return true;
				}
				// The file is already gone, so the item is reset at once and no DELETED broadcast
				// is sent.
				cache.setDownloaded(fromUri, false);
				cache.setStatus(fromUri, CacheItem.CacheItemState.READY);
			}
			return true;
		}
		return false;
	}

	/**
	 * Tells the app which URI is being written to which local path.
	 */
	void broadcastDownloading(
			String fromUri,
			String toPath) {
		Intent downloading = new Intent();
		downloading.setAction(DOWNLOADING_BROADCAST);
		downloading.addCategory(Intent.CATEGORY_DEFAULT);
		downloading.setPackage(getPackageName());
		downloading.putExtra("com.TalriVan.LaguKatholikMadahBakti.extra.FROM_URI", fromUri);
		downloading.putExtra("com.TalriVan.LaguKatholikMadahBakti.extra.TO_PATH", toPath);
		sendBroadcast(downloading);
	}

	/**
	 * Sent after a finished download; autoplay lets receivers decide whether to start playback.
	 */
	void broadcastDownloaded(
			String fromUri,
			String toPath,
			boolean autoplay) {
		Intent downloaded = new Intent();
		downloaded.setAction(DOWNLOADED_BROADCAST);
		downloaded.addCategory(Intent.CATEGORY_DEFAULT);
		downloaded.setPackage(getPackageName());
		downloaded.putExtra("com.TalriVan.LaguKatholikMadahBakti.extra.FROM_URI", fromUri);
		downloaded.putExtra("com.TalriVan.LaguKatholikMadahBakti.extra.TO_PATH", toPath);
		downloaded.putExtra("com.TalriVan.LaguKatholikMadahBakti.extra.AUTOPLAY", autoplay);
		sendBroadcast(downloaded);
	}

	/**
	 * Sent only after FileDeleteTask reports success.
	 */
	void broadcastDeleted(
			String fromUri,
			String toPath) {
		Intent deleted = new Intent();
		deleted.setAction(DELETED_BROADCAST);
		deleted.addCategory(Intent.CATEGORY_DEFAULT);
		deleted.setPackage(getPackageName());
		deleted.putExtra("com.TalriVan.LaguKatholikMadahBakti.extra.FROM_URI", fromUri);
		deleted.putExtra("com.TalriVan.LaguKatholikMadahBakti.extra.TO_PATH", toPath);
		sendBroadcast(deleted);
	}

	/**
	 * Sent by download() when the file already exists, with the same extras as a finished
	 * download, so receivers can handle both alike.
	 */
	void broadcastAlreadyInCache(
			String fromUri,
			String toPath,
			boolean autoplay) {
		Intent result = new Intent();
		result.setAction(ALREADY_IN_CACHE_BROADCAST);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.setPackage(getPackageName());
		result.putExtra("com.TalriVan.LaguKatholikMadahBakti.extra.FROM_URI", fromUri);
		result.putExtra("com.TalriVan.LaguKatholikMadahBakti.extra.TO_PATH", toPath);
		result.putExtra("com.TalriVan.LaguKatholikMadahBakti.extra.AUTOPLAY", autoplay);
		sendBroadcast(result);
	}

	/**
	 * Carries the name in the FILENAME extra, unlike the error broadcasts, which use FILE.
	 */
	final void broadcastCancelled(String fileName) {
		Intent cancelled = new Intent();
		cancelled.setAction(CANCELLED_BROADCAST);
		cancelled.addCategory(Intent.CATEGORY_DEFAULT);
		cancelled.setPackage(getPackageName());
		cancelled.putExtra("com.TalriVan.LaguKatholikMadahBakti.extra.FILENAME", fileName);
		sendBroadcast(cancelled);
	}

	/**
	 * Plain error with an empty FILE extra, used when no file name or message is at hand.
	 */
	final void broadcastError() {
		Intent error = new Intent();
		error.setAction(ERROR_BROADCAST);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.setPackage(getPackageName());
		error.putExtra("com.TalriVan.LaguKatholikMadahBakti.extra.FILE", "");
		sendBroadcast(error);
	}

	final void broadcastError(String file) {
		Intent error = new Intent();
		error.setAction(ERROR_BROADCAST);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.setPackage(getPackageName());
		error.putExtra("com.TalriVan.LaguKatholikMadahBakti.extra.FILE", file);
		sendBroadcast(error);
	}

	/**
	 * Carries both the failing file or URI and a readable message in ERROR_MESSAGE.
	 */
	final void broadcastError(String file, String message) {
		Intent error = new Intent();
		error.setAction(ERROR_BROADCAST);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.setPackage(getPackageName());
		error.putExtra("com.TalriVan.LaguKatholikMadahBakti.extra.ERROR_MESSAGE", message);
		error.putExtra("com.TalriVan.LaguKatholikMadahBakti.extra.FILE", file);
		sendBroadcast(error);
	}

	/**
	 * The status travels as its enum name string, so receivers must map it back by name; the URI
	 * goes in the FILE extra.
	 */
	final void broadcastStatus(String uri, CacheItem.CacheItemState status) {
		Intent statusChange = new Intent();
		statusChange.setAction(STATUS_CHANGE_BROADCAST);
		statusChange.addCategory(Intent.CATEGORY_DEFAULT);
		statusChange.setPackage(getPackageName());
		statusChange.putExtra("com.TalriVan.LaguKatholikMadahBakti.extra.STATUS", status.name());
		statusChange.putExtra("com.TalriVan.LaguKatholikMadahBakti.extra.FILE", uri);
		sendBroadcast(statusChange);
	}
}

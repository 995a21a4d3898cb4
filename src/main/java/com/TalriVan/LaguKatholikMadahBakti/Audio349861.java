/*
 * Runs an audio player screen that shows a playlist of tracks and drives a bound AudioService and
 * AudioCacheService through start-service intents and direct calls. onCreate builds the playlist
 * from resource arrays or asks Audio349861_PlaylistManager to load a saved JSON copy. onStart
 * binds both services and registers three broadcast receivers, and onStop saves the playlist,
 * cancels the cache sync, unbinds and unregisters. The services report back by broadcast:
 * AudioServiceReceiver updates the seek bar, time labels, title and play/pause buttons, and
 * PlaylistManagerReceiver swaps in a newly loaded or expanded playlist and hands it to the
 * service. Shuffle and repeat modes live in a shared-preferences file and are read back whenever
 * indicators or menus are drawn, while track context menus set sounds, share text, manage cached
 * downloads or fetch track metadata.
 */
package com.TalriVan.LaguKatholikMadahBakti;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

// Activity class for Audio349861
public class Audio349861 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {}
	}

	/**
	 * Applies audio service broadcasts to the player controls. onStart registers it for
	 * STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR, and
	 * onStop unregisters it.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are dropped unless the service is working on this screen's playlist, so
			// playback started from another playlist does not move this screen's seek bar, title
			// or buttons.
			if (!isPlaybackActive()) {
				return;
			}
			if ("com.TalriVan.LaguKatholikMadahBakti.broadcast.STATE_CHANGED".equals(action)) {
				String strState = intent.getStringExtra("com.TalriVan.LaguKatholikMadahBakti.extra.STATE");
				intent.getIntExtra("com.TalriVan.LaguKatholikMadahBakti.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws IllegalArgumentException when the state string names no
				// PlaybackState constant, and NullPointerException when the STATE extra is
				// missing.
				AudioService.PlaybackState audioState = AudioService.PlaybackState.valueOf(strState);
				switch (audioState) {
					// A new track is being prepared: show its now-playing text, show the pause
					// button, stop any pause blink with the time label left visible, and reset the
					// position to 0:00.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if ((blinker != null) && (currentTimeView != null)) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						// onStop sets seekBar to null, so a stop arriving before the next refresh
						// finds the view again before resetting it.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if ((blinker != null) && (currentTimeView != null)) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// The title is blanked unless it already reads the no-track text, which is
						// left as it is.
						if ((statusText != null) && !(statusText.equals(getString(R.string.no_track)))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						// refreshPlaybackControls reads duration and position from the service and
						// starts the one-second progress ticker.
						refreshPlaybackControls();
						updatePlayPauseButtons(true);
						if ((blinker != null) && (currentTimeView != null)) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						// While paused, the blinker keeps toggling the current time label so the
						// frozen position flashes.
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					default:
						break;
				}
				// Row appearance follows the playback state, so the whole list is rebound after
				// any state change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.TalriVan.LaguKatholikMadahBakti.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position is in the same units as the seek bar maximum, which
					// refreshPlaybackControls sets from getDuration, so it can be applied to the
					// bar directly.
					int newPosition = intent.getIntExtra("com.TalriVan.LaguKatholikMadahBakti.extra.SEEK_POSITION", 0);
					seekBar.setProgress(newPosition);
					setCurrentTimeText(TimeFormatter.format(newPosition));
				}
			} else if ("com.TalriVan.LaguKatholikMadahBakti.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.TalriVan.LaguKatholikMadahBakti.extra.NOW_PLAYING_TEXT");
				// Empty or missing text shows the no-track string instead of a blank title.
				if ((text == null) || (text.length() == 0)) {
					text = getString(R.string.no_track);
				} else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && !(statusText.equals(getString(R.string.no_track)))) {
					text = "";
				}
				setTrackTitle(text);
			} else if (!"com.TalriVan.LaguKatholikMadahBakti.broadcast.TRACK_CHANGED".equals(action)
					&& "com.TalriVan.LaguKatholikMadahBakti.broadcast.ERROR".equals(action)) {
				String msg = intent.getStringExtra("com.TalriVan.LaguKatholikMadahBakti.extra.ERROR_MESSAGE");
				if (msg != null) {
					setTrackTitle(msg);
				}
			}
		}
	}

	/**
	 * Background pass that reconciles AudioCacheService entries with this playlist and the
	 * service's playback state, returning whether any entry changed. cacheConnection starts it
	 * once the cache service binds, onStop cancels it, and onPostExecute rebinds the list when
	 * something changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by cacheConnection before execute; doInBackground reads the activity's playlist,
		 * audioService and cacheService from the worker thread through it.
		 */
		Audio349861 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean updated = false;
			if ((activity.playlist != null) && (activity.cacheService != null)) {
				boolean cacheFilesExist = NetworkState.isStorageAvailable();
				boolean canDownload = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					// Only when the service is playing this same playlist is its current item used
					// for matching; otherwise AudioItem.empty() is what each track is compared
					// against.
					boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int numTracks = activity.playlist.size();
					// isCancelled is checked on every pass, so a cancel from onStop ends the scan
					// at the next track.
					for (int i = 0; (i < numTracks) && !(isCancelled()); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String key = item.uri;
							boolean itemIsCurrent = item.isSameTrack(currentItem);
							if (activity.cacheService.contains(key)) {
								CacheItem cacheItem = activity.cacheService.getItem(key);
								if (cacheItem.downloaded) {
									// A downloaded entry is marked not downloaded when storage is
									// unavailable, its key is empty, or its file is gone; for
									// example, with storage unmounted cacheFilesExist is false and
									// every downloaded entry of the playlist is flipped.
									boolean cacheFileExists = cacheFilesExist && (activity.cacheService != null) && (key != null) && (key.length() > 0) && new File(activity.cacheService.getFilePath(key)).exists();
									if (!cacheFileExists) {
										activity.cacheService.setDownloaded(key, false);
										updated = true;
									}
								}
								CacheItem.CacheItemState state = cacheItem.state;
								// A queued entry starts downloading only while downloads are
								// allowed and the track is downloadable and not a live source.
								if (canDownload && (state == CacheItem.CacheItemState.QUEUED)) {
									if (item.isDownloadable() && !(item.source.isLive())) {
										activity.cacheService.download(item.uri, false, false);
									}
								} else if (((state == CacheItem.CacheItemState.PLAYING) || (state == CacheItem.CacheItemState.STREAMING)) && (!playingThisPlaylist || !itemIsCurrent)) {
									activity.cacheService.setStatus(key, CacheItem.CacheItemState.STOPPED);
									updated = true;
								}
							}
							// The current track's entry mirrors the service: STREAMING or PLAYING
							// while playing, PAUSED while paused; in any other state continue
							// skips the update flag for it.
							if (playingThisPlaylist && itemIsCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(key, CacheItem.CacheItemState.STREAMING);
									} else {
										activity.cacheService.setStatus(key, CacheItem.CacheItemState.PLAYING);
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(key, CacheItem.CacheItemState.PAUSED);
								} else {
									continue;
								}
								updated = true;
							}
						}
					}
				} else {
					// Without a bound audio service only the missing-file check runs, and play
					// states are left as they are.
					int numTracks = activity.playlist.size();
					for (int i = 0; (i < numTracks) && !(isCancelled()); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String key = item.uri;
							if (activity.cacheService.contains(key)) {
								CacheItem cacheItem = activity.cacheService.getItem(key);
								if (cacheItem.downloaded) {
									boolean cacheFileExists = cacheFilesExist && (activity.cacheService != null) && (key != null) && (key.length() > 0) && new File(activity.cacheService.getFilePath(key)).exists();
									if (!cacheFileExists) {
										activity.cacheService.setDownloaded(key, false);
										updated = true;
									}
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.cacheService;
			}
			// The Boolean is unboxed again in onPostExecute.
			return new Boolean(updated);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean updated = (Boolean) result;
			// A cancelled task, or a pass that changed nothing, leaves the list as it is.
			if (!(isCancelled()) && updated && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Handles results from Audio349861_PlaylistManager: a loaded or expanded playlist replaces the
	 * current one, a failed load falls back to expanding from resources, and an expansion error
	 * stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.TalriVan.LaguKatholikMadahBakti.Audio349861.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before playlist is replaced, because the comparison needs the old
				// playlist; a service holding no playlist counts as playing the same one.
				boolean playingSamePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
				// The modes stored in preferences override whatever the loaded playlist carried.
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadPlaylistMode();
				Playlist newPlaylist = Audio349861_PlaylistManager.getPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Carries the service's current track and state over to the new list and hands
					// it to the service.
					mergeWithServicePlaylist(playlist);
					refreshTrackList();
					updateShuffleIndicator(loadPlaylistMode());
					updateRepeatIndicator(loadRepeatMode());
					// Only this loaded branch asks for a save; expandPlaylist already sends
					// SAVE_AFTER_EXPANDING with its request.
					savePlaylist();
					if (playingSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlaybackControls();
					// refreshPlaybackControls does not start the blinker, so a paused service
					// restarts it here.
					if ((audioService != null) && isPlaybackActive() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.TalriVan.LaguKatholikMadahBakti.Audio349861.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed load rebuilds the playlist from the resource arrays, which also starts
				// the refresh spinner.
				expandPlaylist();
			} else if ("com.TalriVan.LaguKatholikMadahBakti.Audio349861.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playingSamePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadPlaylistMode();
				Playlist newPlaylist = Audio349861_PlaylistManager.getPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeWithServicePlaylist(playlist);
					refreshTrackList();
					updateShuffleIndicator(loadPlaylistMode());
					updateRepeatIndicator(loadRepeatMode());
					if (playingSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// Stopped whether or not a playlist arrived, so the spinner does not keep turning
				// after an empty result.
				stopRefreshSpinner();
			} else if (!"com.TalriVan.LaguKatholikMadahBakti.Audio349861.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.TalriVan.LaguKatholikMadahBakti.Audio349861.PlaylistManager.broadcast.ERROR".equals(action)) {
				String strStatus = intent.getStringExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.STATUS");
				if (strStatus != null) {
					// valueOf throws IllegalArgumentException for a status string that names no
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(strStatus);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.TalriVan.LaguKatholikMadahBakti.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.TalriVan.LaguKatholikMadahBakti.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Group ids of the track context menu; onContextItemSelected switches on the group id, while
	 * the item id carries the track index.
	 */
	private static final int CONTEXT_MENU_RINGTONE  = 1;
	private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_SHARE  = 4;
	
	private static final int CONTEXT_MENU_TRACK_INFO  = 6;
	
	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY  = 11;
	private static final int CONTEXT_MENU_DOWNLOAD  = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD  = 13;

	private static final int CONTEXT_MENU_PLAY  = 14;

	private static final int CONTEXT_MENU_PLAY_CACHED_FILE  = 15;
	private static final int CONTEXT_MENU_PAUSE_CACHED_FILE  = 16;
	private static final int CONTEXT_MENU_STOP_CACHED_FILE  = 17;
	private static final int CONTEXT_MENU_START_OVER_CACHED_FILE  = 18;
	private static final int CONTEXT_MENU_DELETE_CACHED_FILE  = 19;

	/**
	 * Codes 1 to 3 go to the storage permission request and are kept in pendingRequestCode;
	 * REQUEST_CODE_WRITE_SETTINGS tags the system write-settings screen so onActivityResult can
	 * recognise its return.
	 */
	private static final int REQUEST_CODE_SET_RINGTONE  = 1;
	private static final int REQUEST_CODE_SET_NOTIFICATION_SOUND  = 2;
	private static final int REQUEST_CODE_SET_ALARM_SOUND  = 3;
	private static final int REQUEST_CODE_WRITE_SETTINGS  = 50;

	/**
	 * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO  = 2;
	private static final int DIALOG_GETTING_TRACK_INFO  = 3;

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate.
	 */
	private static final String EXTRA_GETTING_TRACK_INFO  = "GettingTrackInfo";
	private static final String EXTRA_TRACK_INFO_SCROLL_Y  = "TrackInfoScrollY";
	private static final String EXTRA_SHOWING_TRACK_INFO  = "ShowingTrackInfo";
	private static final String EXTRA_TRACK_INFO_TITLE  = "TrackInfoTitle";
	private static final String EXTRA_TRACK_INFO_ALBUM  = "TrackInfoAlbum";
	private static final String EXTRA_TRACK_INFO_ARTIST  = "TrackInfoArtist";
	private static final String EXTRA_TRACK_INFO_SHOUTCAST  = "TrackInfoShoutcast";
	private static final String EXTRA_TRACK_INFO_YEAR  = "TrackInfoYear";
	private static final String EXTRA_TRACK_INFO_DESCRIPTION  = "TrackInfoDescription";
	private static final String EXTRA_LAST_BAD_HTML  = "LastBad7Html";
	private static final String EXTRA_PLAYLIST_IS_EXPANDABLE  = "PlaylistIsExpandable";
	private static final String EXTRA_START_PROGRESS_WHEN_ACTION_READY  = "StartProgressWhenActionReady";
	private static final String EXTRA_NEED_REFRESH_ACTION  = "NeedRefreshAction";
	private static final String EXTRA_STATUS_TEXT  = "StatusText";

	/**
	 * Keys in the getPrefs file holding the enum names of the shuffle and repeat modes.
	 */
	private static final String PREFS_VALUE_PLAYLIST_MODE  = "PLAYLIST_MODE";
	private static final String PREFS_VALUE_REPEAT_MODE  = "REPEAT_MODE";

	/**
	 * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms, the max age passed when onCreate loads the
	 * saved playlist file.
	 */
	private static final long PLAYLIST_EXPIRATION_INTERVAL  = 24 * 60 * 60 * 1000;
	
	private static boolean initialized = true;
	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	
	/**
	 * Request code and track index kept across the permission dialogs and the system settings
	 * screen; -1 in either means nothing is pending.
	 */
	private int pendingRequestCode  = -1;
	private int pendingTrackIndex  = -1;
	
	/**
	 * Set when playerConnection connects and cleared in onDestroy; calls check it for null because
	 * clicks and broadcasts can arrive before the service is bound.
	 */
	private AudioService audioService;
	/**
	 * The playlist shown in the list; when the service already holds the same playlist, this field
	 * is replaced by the service's own instance, so later changes go to the object the service
	 * plays.
	 */
	private Playlist playlist;
	/**
	 * Content of the track info dialog, filled by showTrackInfo, saved in onSaveInstanceState and
	 * shown by onPrepareDialog.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	private View infoDialogView;
	/**
	 * Track whose metadata is being fetched, and the running fetch task; the item is saved with
	 * the instance state so the fetch can restart after recreation.
	 */
	AudioItem pendingItem;
	TrackInfoTask pendingTask;
	/**
	 * Vertical scroll of the info dialog's description, read back from the dialog on save and
	 * applied again by a posted scroll in onPrepareDialog.
	 */
	int trackInfoScrollY;
	boolean showingTrackInfo;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	/**
	 * When true, the next refreshTrackList or service connection with a playlist starts track 0;
	 * onCreate sets it to false.
	 */
	private boolean resumePending;
	private MenuItem refreshItem;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means no color chosen yet; onCreate replaces it with the default accent color, which the
	 * share fallback uses for the app name.
	 */
	int themeColor  = -1;
	private int toolbarColor;
	private PlayerType playerType  = PlayerType.STREAM;
	private Toast toast  = null;
	private String statusText;
	/**
	 * Tints for active and inactive controls; applyThemeColors replaces both.
	 */
	private int activeTint  = -536870913;
	private int inactiveTint  = -536870913;
	/**
	 * serviceBindRequested keeps onStart and playTrackAt from binding again before the connection
	 * arrives; onStop unbinds when either flag is set.
	 */
	private boolean serviceBound  = false;
	private boolean serviceBindRequested  = false;
	private boolean retainingConfig;
	/**
	 * Set when the spinner should run but the refresh menu item does not exist yet;
	 * onCreateOptionsMenu starts the spinner then, and it is saved across recreation.
	 */
	private boolean refreshSpinning;
	/**
	 * Whether the options menu keeps its refresh item; set from Playlist.isExpandable in onCreate
	 * or restored from the saved state.
	 */
	private boolean refreshNeeded;
	private boolean playlistExpandable;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private boolean ringtoneAllowed  = true;
	private boolean notificationAllowed  = true;
	private boolean alarmAllowed  = true;
	private boolean shareAllowed  = true;
	private boolean showShareItem  = true;
	private boolean blinkVisible  = false;
	private CacheSyncTask cacheSyncTask;
	private AudioCacheStore cacheStore;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	/**
	 * On connect, asks the cache service to save to this screen's cache file and starts a
	 * CacheSyncTask against it; on disconnect only the flags are reset.
	 */
	private ServiceConnection cacheConnection  = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			cacheService.requestSave("Audio349861_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio349861.this;
			cacheSyncTask.execute();
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheStore = null;
		}
	};
	private final Handler mainHandler  = new Handler();
	/**
	 * Each tick shows or hides the current time label according to blinkVisible and then flips it,
	 * so the paused position flashes on and off.
	 */
	private BlinkController blinker  = new BlinkController(new Runnable() { public final void run() { if (currentTimeView != null) { currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE); blinkVisible = !blinkVisible;}}});
	private int lastRotation  = -1;
	/**
	 * Link that isDifferentFromLastHtml compares against; a live track whose link equals it gets
	 * empty metadata instead of a fetch. Kept in the saved instance state.
	 */
	volatile String lastBadHtml;
	/**
	 * Copies the service position into the seek bar and current time, then reposts itself a second
	 * later only while the service is playing, so a pause or stop ends the loop; a position of -1
	 * shows 0:00.
	 */
	private Runnable progressTicker  = new Runnable() {
				@Override
				public final void run() {
					if (audioService != null) {
						if (seekBar != null) {
							int seekPosition = audioService.getPosition();
							if (seekPosition != -1) {
								seekBar.setProgress(seekPosition);
								setCurrentTimeText(TimeFormatter.format(seekPosition));
							} else {
								seekBar.setProgress(seekPosition);
								setCurrentTimeText("0:00");
							}
							if (audioService.isPlaying()) {
								seekBar.postDelayed(progressTicker, 1000L);
							}
						}
					}
				}
	};
	/**
	 * On connect, refreshes the controls and reconciles playlists: a service with no or an empty
	 * playlist takes this one, while a service already holding the same playlist keeps its
	 * instance, which this screen and its adapter then adopt.
	 */
	private ServiceConnection playerConnection  = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			refreshPlaybackControls();
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			if (playlist != null) {
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
					} else {
						if (playlist.isSamePlaylist(servicePlaylist)) {
							playlist = servicePlaylist;
							audioService.startIndex = 0;
							audioService.setAutoResume(false);
							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					}
					// A start requested before the service was bound runs now that it exists.
					if (resumePending) {
						playTrackAt(0);
						resumePending = false;
					}
				}
			}
			// The indicators are redrawn from preferences after each connection.
			updateShuffleIndicator(loadPlaylistMode());
			updateRepeatIndicator(loadRepeatMode());
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	
	/**
	 * Sets the current time text to the specified text.
	 * @param currentTimeText
	 */
	private void setCurrentTimeText(String currentTimeText) {
		// Looked up on first use and cached in the field.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTimeText);
		}
	}
	
	/**
	 * Gets the description for the track.
	 * @param item Track 
	 */
	private String describeTrack(AudioItem item) {
		// Example: title "Ave", artist "Choir", no album, year "1990" gives "Ave (Choir, 1990)",
		// followed by a space and the uri when the item has a shareable uri; with no title the uri
		// alone is used. The result is then put through the listening_to format, which receives an
		// empty string for a null item.
		String itemTitle = "";
		if (item != null) { 
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));
				if (hasArtist || hasAlbum || hasYear) {
					itemTitle = title + " (";
					if (hasArtist) {
						itemTitle += artist;
						if (hasAlbum) {
							itemTitle += ", " + album;
						}
						if (hasYear) {
							itemTitle += ", " + year;
						}
					} else if (hasAlbum) {
						itemTitle += album;
						if (hasYear) {
							itemTitle += ", " + year;
						}
					} else if (hasYear) {
						itemTitle += year;
					}
					itemTitle += ")";
				} else {
					itemTitle = title;
				}
				if (item.hasShareableUri()) {
					String link = item.uri;
					if (itemTitle.length() > 0) {
						itemTitle += " ";
					}
					itemTitle += link;
				}
			} else {
				String link = item.uri;
				if ((link != null) && (link.length() > 0)) {
					itemTitle = item.uri;
				}
			}
		}
		itemTitle = getString(R.string.listening_to, itemTitle);
		return itemTitle;
	}
	
	/**
	 * Sets the status text of this audio player.
	 * @param trackTitle Track title
	 */
	private void setTrackTitle(String trackTitle) {
		// statusText keeps the last title set; the receivers compare it with the no-track text and
		// onSaveInstanceState stores it.
		statusText = trackTitle;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(trackTitle);
		}
	}
	
	/**
	 * Sets the total time text to the time specified in the text.
	 * @param totalTimeText Total time text
	 */
	private void setTotalTimeText(String totalTimeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTimeText);
		}
	}
	
	/**
	 * Saves the list position and the playlist state to the activity preferences.
	 */
	private void savePlaybackPosition() {
		// Stores the first fully visible row, or 0 when no row is fully visible, so
		// refreshTrackList can scroll back to it, plus the playlist state and current index. These
		// go to the activity's own preferences, separate from the getPrefs file that holds the
		// modes.
		if (layoutManager != null) {
			int layoutIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (layoutIndex == -1) {
				layoutIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", layoutIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * Plays the track of the specified index in the playlist.
	 * @param trackIndex Track index
	 */
	private void playTrackAt(int trackIndex) {
		// Marks the index current, hands this playlist to the service and sends the play action
		// with the index; nothing is sent when the adapter has no item at that index or the
		// service is not bound.
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem track = null;
		if (adapter != null) {
			track = (AudioItem) adapter.getItem(trackIndex);
		}
		if ((track != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoResume(false);
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.TalriVan.LaguKatholikMadahBakti.extra.TRACK_INDEX", trackIndex);
			startService(serviceIntent);
			// Clearing titleView makes refreshPlaybackControls find the view again and set the
			// title from the service's now-playing text.
			titleView = null;
			// When the service is not bound yet, the same intent also binds it, and the connection
			// callback refreshes the controls.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackControls();
			}
		}
	}
	
	/**
	 * Gets the name for the specified sound type in the language of the user's locale.
	 * @param type Sound type
	 */
	private String getSoundTypeName(int type) {
		// Any type other than the three RingtoneManager constants throws IllegalArgumentException.
		int nameResId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				nameResId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameResId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				nameResId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		String typeName = getString(nameResId);
		return typeName;
	}
	
	/**
	 * Shows the current playlist in the track list and restores the list position.
	 */
	private void refreshTrackList() {
		// Creates the adapter on the first call and reuses it afterwards, scrolls to the row saved
		// by savePlaybackPosition, then handles a pending resume.
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio349861);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int layoutIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(layoutIndex);
			}
		}
		if (resumePending && (playlist != null) && (audioService != null)) {
			boolean playingSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			// A pending resume starts track 0 only if the service is stopped, or paused on another
			// playlist; a pause on this playlist is kept, and resumePending is cleared either way.
			if (audioService.isStopped() || (audioService.isPaused() && !playingSamePlaylist)) {
				playTrackAt(0);
			}
			resumePending = false;
		}
	}
	
	/**
	 * Hands the specified playlist to the audio service, carrying over the current track
	 * and playback state of the playlist the service already holds.
	 * @param newPlaylist Playlist
	 */
	private void mergeWithServicePlaylist(Playlist newPlaylist) {
		// Example: the service is on track X, which is index 5 of its list, and the reloaded list
		// holds X at index 7; the index check fails, indexOf finds 7, and that becomes the new
		// list's current index. A service holding a different playlist gets nothing and keeps its
		// own.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.validate();
				// Callers assign newPlaylist to the field first, so this compares the service list
				// with the new one; when they are equal the index work is skipped but the state is
				// still copied.
				if (!(servicePlaylist.isEqualTo(playlist))) {
					if (!(servicePlaylist.isSamePlaylist(newPlaylist))) {
						return;
					}
					int currentTrack = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only when it points at the item the service
					// is actually on; otherwise the item is searched for in the new list, first as
					// an item and then by uri.
					if ((currentTrack == -1) || !(AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem()))) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentTrack = newPlaylist.indexOf(currentItem);
							if (currentTrack == -1) {
								currentTrack = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentTrack = -1;
						}
					}
					// An index of -1 or out of range leaves the new list's current index
					// unchanged.
					if (newPlaylist.isValidIndex(currentTrack)) {
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}
				newPlaylist.state = audioService.getState();
			}
			// With no service playlist the new one is handed over without any merging.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}
	
	/**
	 * A named file, so any code opening the same name reads the same shuffle and repeat modes.
	 */
	private SharedPreferences getPrefs() {
		SharedPreferences prefs = getSharedPreferences("com.TalriVan.LaguKatholikMadahBakti.AudioActivity", Context.MODE_PRIVATE);
		return prefs;
	}
	
	/**
	 * Gets the current repeat mode.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		// Defaults to OFF when nothing is stored, and valueOf throws for a stored string that
		// names no constant; the fallbacks below run only when the prefs object is null, since
		// valueOf does not return null.
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String repeatModeValue = prefs.getString(PREFS_VALUE_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeValue);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}
			if (audioService != null) {
				return audioService.getRepeatMode();
			}
			repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}
	
	/**
	 * Gets the current shuffle mode.
	 * @return Shuffle mode
	 */
	private Playlist.ShuffleMode loadPlaylistMode() {
		// Same scheme as loadRepeatMode, defaulting to SEQUENTIAL when nothing is stored.
		Playlist.ShuffleMode playlistMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String playlistModeValue = prefs.getString(PREFS_VALUE_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			playlistMode = Playlist.ShuffleMode.valueOf(playlistModeValue);
		}
		if (playlistMode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return playlistMode;
	}
	
	/**
	 * Saves this playlist to a playlist file.
	 */
	private void savePlaylist() {
		// The playlist goes to the manager through its static setter rather than in the intent, so
		// it has to be set before startService.
		Intent intent = new Intent("com.TalriVan.LaguKatholikMadahBakti.Audio349861.PlaylistManager.action.SAVE", null, this, Audio349861_PlaylistManager.class);
		intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.FILENAME", "Audio349861_playlist.json");
		Audio349861_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Expands the original playlist file into a new playlist.
	 */
	private void expandPlaylist() {
		// Hands the manager a playlist built from the asset path and the stored modes, plus the
		// ids of the resource arrays of files, titles, descriptions and types; the result comes
		// back to PlaylistManagerReceiver as PLAYLIST_EXPANDED or ERROR.
		Intent intent = new Intent("com.TalriVan.LaguKatholikMadahBakti.Audio349861.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio349861_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio349861/playlist_822267_633959_349861";
		expander.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;
		expander.shuffleMode = loadPlaylistMode();
		expander.repeatMode = loadRepeatMode();
		String callingClass = getClass().getName();
		expander.activityClassName = callingClass;
		Playlist expandablePlaylist = expander.build();
		Audio349861_PlaylistManager.setPlaylist(expandablePlaylist);
		intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.FILES_RES_ID", R.array.Audio349861_track_files);
		intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio349861_track_titles);
		intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio349861_track_descriptions);
		intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio349861_track_types);
		intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.FILENAME", "Audio349861_playlist.json");
		intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner runs until PlaylistManagerReceiver receives PLAYLIST_EXPANDED or an
		// ERROR_EXPANDING status.
		startRefreshSpinner();
	}

	/**
	 * Loads the saved playlist file asynchronously.
	 */
	private void loadPlaylistFromFile(long maxAgeMillis) {
		// maxAgeMillis is passed on to the manager; the outcome comes back to
		// PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, the latter falling
		// back to expandPlaylist.
		Intent intent = new Intent("com.TalriVan.LaguKatholikMadahBakti.Audio349861.PlaylistManager.action.LOAD", null, this, Audio349861_PlaylistManager.class);
		intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.FILENAME", "Audio349861_playlist.json");
		intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	
	private void refreshPlaybackControls() {
		// Looked up on every call, because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The bar is enabled only while the service works on this playlist; otherwise it is
			// disabled and left as it is.
			if ((audioService != null) && isPlaybackActive()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					// The maximum is the track duration, so broadcast positions and seekTo values
					// share its units.
					seekBar.setMax(audioService.getDuration());
					if (titleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					String time = "";
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						time = TimeFormatter.format(seekPosition);
					} else {
						seekBar.setProgress(0);
						time = "0:00";
					}
					setCurrentTimeText(time);
					// The total shows 0:00 when the duration is -1.
					time = "0:00";
					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						time = TimeFormatter.format(totalTime);
					}
					setTotalTimeText(time);
					if (audioService.isPlaying()) {
						// Starts the progress ticker, which reposts itself while playback
						// continues.
						seekBar.postDelayed(progressTicker, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Set the on seek listener event
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
		
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// A user drag seeks the service only while it is on this playlist, but the
						// time label follows the drag either way.
						if (fromUser && (audioService != null)) {
							if (isPlaybackActive()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
		
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
		
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
		
					});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}
	
	/**
	 * Displays a Toast with the specified information.
	 * @param text Text
	 */
	private void showToast(String text) {
		// One Toast is created on first use and reused, with its text replaced on each call; null
		// or empty text shows nothing.
		if ((text != null) && (text.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}
	
	/**
	 * Updates the images for the shuffle indicator with the specified mode.
	 * @param mode Shuffle mode
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			// mode must not be null, since a switch on a null enum throws NullPointerException;
			// SHUFFLE keeps the current drawable and only switches to the active tint.
			switch (mode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * Sets the shuffle mode for this playlist, shows a Toast message and writes the mode to our preferences.
	 * @param shuffleMode Shuffle mode
	 * @param toastText Toast text
	 */
	private void setPlaylistOrder(Playlist.ShuffleMode shuffleMode, String toastText) {
		// Shuffles the screen's playlist, then the service's playlist unless it already shares
		// order with the screen's, so a list held by both is shuffled only once.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		// This local shadows the field; this.playlist below still means the screen's list.
		Playlist playlist = null;
		if (audioService != null) {
			playlist = audioService.getPlaylist();
		}
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean shuffleServiceList = true;
				if (this.playlist != null) {
					shuffleServiceList = !(playlist.sharesOrderWith(this.playlist));
				}
				if (shuffleServiceList) {
					playlist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// The enum name is stored so loadPlaylistMode can read it back with valueOf.
				String modeName = shuffleMode.name();
				editor.putString(PREFS_VALUE_PLAYLIST_MODE, modeName);
				editor.commit();
			}
		}
		if (toastText != null) {
			if (toastText.length() > 0) {
				showToast(toastText);
			}
		}
	}
	
	/**
	 * Updates the images for the repeat indicator with the specified mode.
	 * @param mode Repeat mode
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			// ONE_TRACK and ALL_TRACKS get the active tint, OFF and any other mode the inactive
			// one; only ONE_TRACK swaps to the repeat-one drawable.
			switch (mode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					// Make the image the colorPrimary color
					final int imageColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
					repeatIndicator.setColorFilter(imageColor);
					repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * Sets the repeat mode for this playlist, shows a Toast message and writes the mode to our preferences.
	 * @param repeatMode Repeat mode
	 * @param toastText Toast text
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		// The mode goes to the service, the screen's playlist and preferences, so onClick and
		// onPrepareOptionsMenu read it back through loadRepeatMode.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				String modeName = repeatMode.name();
				editor.putString(PREFS_VALUE_REPEAT_MODE, modeName);
				editor.commit();
			}
		}
		if (toastText != null) {
			if (toastText.length() > 0) {
				showToast(toastText);
			}
		}
	}
	
	/**
	 * Applies the specified colors to our theme.
	 * @param tintColor Tint color, or -1 to take it from the toolbar theme
	 */
	private void applyThemeColors(int tintColor) {
		// With -1 the active tint comes from the toolbar theme's text color, or stays as it was
		// when no toolbar theme is set; any other value is used as given. The inactive tint is
		// then derived from the active one through the toolbar theme, or equals it when there is
		// none.
		if (tintColor == -1) {
			int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
				activeTint = tintColor;
			}
		} else {
			activeTint = tintColor;
		}
		inactiveTint = activeTint;
		int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), activeTint);
		}
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeTint);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(activeTint);
		}
		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(activeTint);
		}
	}
	
	/**
	 * Checks to see whether the audio service is working on this activity's playlist.
	 */
	private boolean isPlaybackActive() {
		// Gate used by the receivers and controls: true only when both the service and the
		// playlist exist and the service is working on the same playlist.
		boolean isPlaybackActive = ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
		return isPlaybackActive;
	}
	
	/**
	 * Updates the Play and Pause buttons.
	 * @param playing Whether the sound is playing
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// Exactly one of play and pause is visible; pause shows only while playing this screen's
		// playlist.
		boolean isPlaying = playing && isPlaybackActive();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Checks to see if the user can store the data as a ringtone, notification sound or alarm sound.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		// Before API 23 there is no runtime check for writing system settings, so it counts as
		// allowed.
		if (Build.VERSION.SDK_INT >= 23) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}
	
	/**
	 * Requests Write Settings permission when needed on this device.
	 */
	private void requestWriteSettingsThenSet(final int requestCode, final int trackIndex) {
		// The pending request survives the trip to the system settings screen; onActivityResult
		// reads it back and retries setTrackAsSound once the permission is granted. Any answer
		// other than OK, or cancelling the dialog, clears it.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		// Ask the user for permission
		String permissionRequest = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.TalriVan.LaguKatholikMadahBakti"));
						startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(permissionRequest, clickListener, cancelListener);
	}
	
	private boolean isDifferentFromLastHtml(String link) {
		// A null link gives false; any other link gives true unless it equals lastBadHtml,
		// including when lastBadHtml is null.
		boolean isDifferent = false;
		if (link != null) {
			isDifferent = (!(link.equals(lastBadHtml)));
		}
		return isDifferent;
	}
	
	static void clearTrackInfoState(Audio349861 a) {
		a.pendingTask = null;
		a.pendingItem = null;
	}
	
	static void resetTrackInfoScroll(Audio349861 a) {
		a.trackInfoScrollY = 0;
	}
	
	/**
	 * Nothing to do here: the showDialog(DIALOG_TRACK_INFO) that follows runs onPrepareDialog,
	 * which fills the dialog from the fields.
	 */
	static void prepareTrackInfoDialog(Audio349861 a) {
	}
	
	/**
	 * Displays the metadata for the specified track along with the track item.
	 * @param item Track item
	 * @param info Metadata
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata info) {
		// Called from the metadata task callbacks; the dialog work is posted to the main thread,
		// where the progress dialog is removed and the info fields are filled before the info
		// dialog is shown.
		pendingTask = null;
		pendingItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				public final void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String shoutcastText = "";
					// With metadata, a non-empty stream title goes under the item title after a
					// blank line, and the status, listener counts and bitrate are joined line by
					// line; a status of 0 shows the offline text.
					if ((info != null) && (info != TrackMetadata.empty())) {
						String lineSeparator = System.getProperty("line.separator");
						trackTitle = info.getStreamTitle();
						if (trackTitle.length() > 0) {
							trackTitle = item.title + lineSeparator + lineSeparator + info.getStreamTitle();
						} else {
							trackTitle = item.title;
						}
						shoutcastText = ((info.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
						shoutcastText += lineSeparator;
						shoutcastText += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
						shoutcastText += lineSeparator;
						shoutcastText += getString(R.string.metadata_peak_listeners, info.peakListeners);
						shoutcastText += lineSeparator;
						shoutcastText += getString(R.string.metadata_max_listeners, info.maxListeners);
						shoutcastText += lineSeparator;
						shoutcastText += getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackTitle = item.title;
					}
					trackShoutcast = shoutcastText;
					// Artist, album and year are blanked, so onPrepareDialog hides those sections.
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					// A freshly filled dialog opens scrolled to the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					String link = item.uri;
					isDifferentFromLastHtml(link);
				}
			});
		}
	}
	
	private void showConfirmDialog(String permissionRequest, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		// OK and Cancel share one listener, which tells them apart by the button code it receives.
		AlertDialog dialog = new AlertDialog.Builder(this)
			.setMessage(permissionRequest)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create();
		dialog.show();
	}
	
	/**
	 * Starts the service that sets the specified track as the system sound of the given type.
	 * @param trackIndex Track index
	 * @param ringtoneType Sound type
	 */
	private void startSetRingtoneService(int trackIndex, int ringtoneType) {
		// Needs mounted external storage; a live stream, or a ringtone on a device without
		// telephony, is refused with a toast before the service is started.
		boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (externalStorageAvailable) {
			AudioItem selectedItem = null;
			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex)) {
					selectedItem = playlist.getItem(trackIndex);
				}
				if (selectedItem != null) {
					if (selectedItem.source.isLive()) {
						String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else if (!(hasTelephony()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
						ringtoneIntent.putExtra("com.TalriVan.LaguKatholikMadahBakti.SetRingtoneService.AUDIO_ITEM", selectedItem);
						// The playlist folder is passed along with the item, since the item's uri
						// is relative to it for asset tracks.
						ringtoneIntent.putExtra("com.TalriVan.LaguKatholikMadahBakti.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						ringtoneIntent.putExtra("com.TalriVan.LaguKatholikMadahBakti.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(ringtoneIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Sets the track as a ringtone, notification sound or alarm sound, asking for the storage permission first when needed.
	 * @param requestCode Request code
	 * @param trackIndex Track index
	 */
	private void setTrackAsSound(int requestCode, int trackIndex) {
		// Without the storage permission, shows a rationale dialog when the system asks for one
		// and otherwise requests it directly; either way the result reaches
		// onRequestPermissionsResult with the same request code and uses pendingTrackIndex.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String permissionRequest = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio349861.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(permissionRequest, clickListener, cancelListener);
				return;
			}
			ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			return;
		}
		// With the permission granted, the request code picks the sound type.
		switch (requestCode) {
			case REQUEST_CODE_SET_RINGTONE:
				startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_CODE_SET_NOTIFICATION_SOUND:
				startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_CODE_SET_ALARM_SOUND:
				startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		// The request was handled here, so nothing stays pending.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
	private boolean hasTelephony() {
		// A device without a phone radio cannot use a ringtone
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only a reported phone type of
		// NONE counts as none.
		boolean hasTelephony = ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
		return hasTelephony;
	}
	
	private void startRefreshSpinner() {
		// When the refresh item does not exist yet, refreshSpinning stays true and
		// onCreateOptionsMenu starts the spinner later; once the item is expanded the flag is
		// cleared.
		refreshSpinning = true;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshSpinning = false;
		}
	}
	
	private void stopRefreshSpinner() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshSpinning = false;
	}
	
	@Override
	public final void onTrackClick(int trackIndex) {
		// A negative index means no row position, so the click is ignored.
		if (trackIndex < 0) {
			return;
		}
		playTrackAt(trackIndex);
		getEventName();
		getActivityTitleForAnalytics();
	}
	
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
		// Each entry's group id selects the action and its item id carries the track index, which
		// onContextItemSelected reads back; the ringtone entry also needs telephony.
		if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_MENU_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(CONTEXT_MENU_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(CONTEXT_MENU_ALARM_SOUND, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(CONTEXT_MENU_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio349861_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		boolean handleWindowColor = false;
		return handleWindowColor;
	}
	
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
		// A primary color of -1 leaves the controls background as it is; the accent color is
		// applied either way, with -1 falling back to the toolbar theme in applyThemeColors.
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(accentColor);
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		String[] classNamesArray = getResources().getStringArray(R.array.activity_000_classes);
		return classNamesArray;
	}
	
	@Override
	protected boolean isDetailActivity() {
		boolean detailActivity = false;
		return detailActivity;
	}
	
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Return from the system write-settings screen: the permission is checked again with
		// canWriteSettings rather than through resultCode, and the pending sound is retried only
		// when both pending values are set.
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
					setTrackAsSound(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				// Forward intent to the Audio service
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent playerIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Playback starts at the playlist's current index, or 0 when there is no
					// playlist.
					int playTrackIndex = 0;
					if (playlist != null) {
						playTrackIndex = playlist.getCurrentIndex();
					}
					playerIntent.putExtra("com.TalriVan.LaguKatholikMadahBakti.extra.TRACK_INDEX", playTrackIndex);
					playerIntent.putExtra("com.TalriVan.LaguKatholikMadahBakti.extra.PLAYER_TYPE", 0);
					startService(playerIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				// Forward intent to the Audio service
				if (audioService != null) {
					Intent playerIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(playerIntent);
				}
			} else if (id == R.id.stop) {
				// Forward intent to the Audio service
				if (audioService != null) {
					Intent playerIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(playerIntent);
				}
			} else if (id == R.id.prev) {
				// When the service is not on this playlist, only the playlist's current index
				// moves and the list is rebound, with no sound.
				if (isPlaybackActive()) {
					Intent playerIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(playerIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlaybackActive()) {
					Intent playerIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(playerIntent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// The toggle works from the mode stored in preferences, not from the playlist
				// object.
				Playlist.ShuffleMode shuffleMode = loadPlaylistMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				// Each click cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The track menu puts the track index in the item id; an item id of -1 goes to the
		// superclass.
		int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		Intent intent = null;
		String message = "";
		switch (groupId) {
			case CONTEXT_MENU_TRACK_INFO:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(trackIndex);
					if (item2 != null) {
						item2.source.isLive();
						// The item is stored and the progress dialog shown; onPrepareDialog then
						// starts the metadata fetch for pendingItem.
						pendingItem = item2;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			case CONTEXT_MENU_RINGTONE:
				if (ringtoneAllowed) {
					// Write-settings permission is checked first, and setTrackAsSound then checks
					// the storage permission.
					if (canWriteSettings()) {
						setTrackAsSound(REQUEST_CODE_SET_RINGTONE, trackIndex);
					} else {
						requestWriteSettingsThenSet(REQUEST_CODE_SET_RINGTONE, trackIndex);
					}
				}
				break;
			case CONTEXT_MENU_NOTIFICATION_SOUND:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						setTrackAsSound(REQUEST_CODE_SET_NOTIFICATION_SOUND, trackIndex);
					} else {
						requestWriteSettingsThenSet(REQUEST_CODE_SET_NOTIFICATION_SOUND, trackIndex);
					}
				}
				break;
			case CONTEXT_MENU_ALARM_SOUND:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						setTrackAsSound(REQUEST_CODE_SET_ALARM_SOUND, trackIndex);
					} else {
						requestWriteSettingsThenSet(REQUEST_CODE_SET_ALARM_SOUND, trackIndex);
					}
				}
				break;
			case CONTEXT_MENU_SHARE:
				if (shareAllowed) {
					AudioItem selectedItem = null;
					if (playlist != null) {
						selectedItem = playlist.getItem(trackIndex);
						if (selectedItem != null) {
							String itemTitle = describeTrack(selectedItem);
							// An empty description falls back to the app name in the listening_to
							// format.
							if (itemTitle.length() == 0) {
								itemTitle = getString(R.string.listening_to, AccentColors.getAppName(this, themeColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, itemTitle);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(trackIndex);
					if ((item2 != null) && item2.isDownloadable() && !(item2.source.isLive())) {
						String link = item2.uri;
						// A bound cache service is called directly; otherwise the DOWNLOAD action
						// is sent with the AUTOPLAY extra, which starts the service.
						if (cacheService != null) {
							cacheService.download(link, false, true);
						} else {
							intent = new Intent("com.TalriVan.LaguKatholikMadahBakti.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.extra.FROM_URI", link);
							intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.extra.AUTOPLAY", true);
							startService(intent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			case CONTEXT_MENU_DOWNLOAD:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(trackIndex);
					if ((item2 != null) && item2.isDownloadable() && !(item2.source.isLive())) {
						String link = item2.uri;
						if (cacheService != null) {
							cacheService.download(link, false, false);
						} else {
							intent = new Intent("com.TalriVan.LaguKatholikMadahBakti.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.extra.FROM_URI", link);
							intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case CONTEXT_MENU_CANCEL_DOWNLOAD:
				if ((playlist != null) && (cacheService != null)) {
					AudioItem item2 = playlist.getItem(trackIndex);
					if (item2 != null) {
						String link = item2.uri;
						cacheService.cancelDownload(link);
					}
				}
				break;
			// Both items play through playTrackAt, whether or not the track is cached.
			case CONTEXT_MENU_PLAY:
			case CONTEXT_MENU_PLAY_CACHED_FILE:
				playTrackAt(trackIndex);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case CONTEXT_MENU_PAUSE_CACHED_FILE:
				if ((audioService != null) && (playlist != null)) {
					// Pause, stop and start over act only when the service is on this playlist and
					// the index is its current track.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						Intent playerIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(playerIntent);
					}
				}
				break;
			case CONTEXT_MENU_STOP_CACHED_FILE:
				if ((audioService != null) && (playlist != null)) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						Intent playerIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(playerIntent);
					}
				}
				break;
			case CONTEXT_MENU_START_OVER_CACHED_FILE:
				if ((audioService != null) && (playlist != null)) {
					boolean handled = false;
					// For the current track, start over seeks to 0 and zeroes the cached progress;
					// for another track only the cached progress is zeroed, which needs the cache
					// service, and the list is rebound when either happened.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getItemKey(trackIndex), 0);
						}
						handled = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getItemKey(trackIndex), 0);
						handled = true;
					}
					if (handled) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case CONTEXT_MENU_DELETE_CACHED_FILE:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(trackIndex);
					if (item2 != null) {
						String link = item2.uri;
						if (cacheService != null) {
							cacheService.deleteItem(link);
						} else {
							// Without a bound cache service, the DELETE action starts the service
							// to remove the cached file.
							intent = new Intent("com.TalriVan.LaguKatholikMadahBakti.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.extra.FROM_URI", link);
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio349861_activity_title);
		// Inflate our custom music controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			View musicControls = stub.inflate();
			if (musicControls == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Add listeners to the buttons
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}
		// Retrieve the audio list and set up the view adapter and layout manager
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// recyclerView is used without a null check here and in several methods, so the layout has
		// to contain R.id.recycler.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (themeColor == -1) {
			themeColor = AccentColors.getDefaultColor(this);
		}
		// Restore savedInstanceState values if available
		boolean gettingTrackInfo;
		if (savedInstanceState != null)
		{
			// gettingTrackInfo starts from the showing flag and also becomes true when a pending
			// item was saved; it only affects the max age used for loading below.
			gettingTrackInfo = savedInstanceState.getBoolean(EXTRA_SHOWING_TRACK_INFO);
			showingTrackInfo = gettingTrackInfo;
			lastBadHtml = savedInstanceState.getString(EXTRA_LAST_BAD_HTML);
			pendingItem = savedInstanceState.getParcelable(EXTRA_GETTING_TRACK_INFO);
			if (pendingItem != null) {
				gettingTrackInfo = true;
			}
			trackTitle = savedInstanceState.getString(EXTRA_TRACK_INFO_TITLE);
			trackAlbum = savedInstanceState.getString(EXTRA_TRACK_INFO_ALBUM);
			trackArtist = savedInstanceState.getString(EXTRA_TRACK_INFO_ARTIST);
			trackYear = savedInstanceState.getString(EXTRA_TRACK_INFO_YEAR);
			trackShoutcast = savedInstanceState.getString(EXTRA_TRACK_INFO_SHOUTCAST);
			trackDescription = savedInstanceState.getString(EXTRA_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(EXTRA_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(EXTRA_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshSpinning = savedInstanceState.getBoolean(EXTRA_START_PROGRESS_WHEN_ACTION_READY);
			refreshNeeded = savedInstanceState.getBoolean(EXTRA_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE);
		} else {
			gettingTrackInfo = false;
		}
		resumePending = false;
		boolean isBusy = Audio349861_PlaylistManager.isLoadingOrExpanding(this);
		if (!isBusy) {
			// Expandable playlists come from the saved file through the manager; all others are
			// built here from the resource arrays and shown at once.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio349861_track_types, R.array.Audio349861_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// Reload the saved playlist unconditionally while track info is being shown or fetched
				boolean userRequested = showingTrackInfo || gettingTrackInfo;
				// Example: a normal create passes 86,400,000 ms, while an open or pending track
				// info dialog passes 0.
				long maxAgeMillis = PLAYLIST_EXPIRATION_INTERVAL;
				if (userRequested) {
					maxAgeMillis = 0;
				}
				loadPlaylistFromFile(maxAgeMillis);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio349861/playlist_822267_633959_349861";
				expander = expander.fromResources(this, R.array.Audio349861_track_files, R.array.Audio349861_track_titles, R.array.Audio349861_track_descriptions, R.array.Audio349861_track_types);
				expander.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;
				expander.shuffleMode = loadPlaylistMode();
				expander.repeatMode = loadRepeatMode();
				String callingClass = getClass().getName();
				expander.activityClassName = callingClass;
				playlist = expander.build();
				refreshTrackList();
			}
		} else {
			// After recreation the saved flags are kept; on a fresh start they are worked out
			// again while the manager is busy.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio349861_track_types, R.array.Audio349861_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Audio349861_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Insert the content ad
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		WindowManager winMgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = winMgr.getDefaultDisplay();
		if (display != null) {
			// The display rotation at creation is kept in lastRotation.
			lastRotation = display.getRotation();
		}
		applyThemeColors(-1);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			// OK or cancel clears showingTrackInfo, so the dialog is no longer saved as showing
			// and onPrepareDialog stops filling it.
			case DIALOG_TRACK_INFO:
				LayoutInflater factory = LayoutInflater.from(this);
				infoDialogView = factory.inflate(R.layout.audio_track_info, null);
				AlertDialog trackInfoDialog = new AlertDialog.Builder(this)
					.setView(infoDialogView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
				return trackInfoDialog;
			case DIALOG_GETTING_TRACK_INFO:
				// Cancelling the progress dialog cancels the running fetch and forgets the item;
				// with no task running it only closes.
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return dialog;
		}
		return super.onCreateDialog(id);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate our custom menu layout resource
		MenuInflater menuInflater = getMenuInflater();
		int menuResId = R.menu.audio_list_options_menu;
		menuInflater.inflate(menuResId, menu);
		// Show the share item only if it is enabled
		if (showShareItem) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
		{
			menu.removeItem(R.id.share);
		}
		// Set up the Refresh action if needed
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshSpinner();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		boolean returnValue = super.onCreateOptionsMenu(menuInflater, menu, false);
		return returnValue;
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels a metadata fetch still running so its callback does not show a dialog for this
		// destroyed activity.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handledOption = false;
		switch (item.getItemId()) {
			// handledOption stays false for the shuffle items, so after the mode is applied the
			// superclass also sees the item.
			case R.id.shuffle_mode_off:
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setPlaylistOrder(shuffleMode, null);
				break;
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setPlaylistOrder(shuffleMode, null);
				break;
			case R.id.repeat_mode_off:
				// The repeat items apply only when a playlist exists.
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handledOption = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handledOption = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handledOption = true;
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent playerIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(playerIntent);
				}
				handledOption = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handledOption = true;
				break;
			// Prefers the prepared service's now-playing text plus a shareable uri; with no
			// prepared service it describes the playlist's current item, and with nothing at all
			// it falls back to the app name.
			case R.id.share:
				{
					String statusText = "";
					if ((audioService != null) && audioService.isPrepared()) {
						String nowPlaying = audioService.getNowPlayingText();
						if ((nowPlaying != null) && (nowPlaying.length() > 0) && !(nowPlaying.equals(getString(R.string.no_track)))) {
							statusText = getString(R.string.listening_to, nowPlaying);
						}
						AudioItem playingItem = audioService.getCurrentItem();
						if ((playingItem != null) && playingItem.hasShareableUri()) {
							if (statusText.length() > 0) {
								statusText += " ";
							}
							statusText += playingItem.uri;
						}
					} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
						AudioItem currentItem = playlist.getCurrentItem();
						statusText = describeTrack(currentItem);
					}
					if (statusText.length() == 0) {
						statusText = getString(R.string.listening_to, AccentColors.getAppName(this, themeColor));
					}
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, statusText);
					startActivity(shareIntent);
				}
				handledOption = true;
				break;
			// The list position is saved first, so the rebuilt list can scroll back to it.
			case R.id.refresh:
				savePlaybackPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handledOption = true;
				break;
			default:
				break;
		}
		if (!handledOption) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Saves the list position each time the screen loses focus; retainingConfig is reset
		// because the next onRetainCustomNonConfigurationInstance sets it again.
		savePlaybackPosition();
		retainingConfig = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			// Each section's heading, divider and text show only when its field is non-empty, and
			// the title falls back to the no-title text.
			if (showingTrackInfo && (infoDialogView != null)) {
				TextView textView = (TextView) infoDialogView.findViewById(R.id.title_text);
				if (textView != null) {
					String message = getString(R.string.track_has_no_title);
					if ((trackTitle != null) && (trackTitle.length() > 0)) {
						message = trackTitle;
					}
					textView.setText(message);
				}
				View artistHeader = infoDialogView.findViewById(R.id.artist_heading);
				View artistDivider = infoDialogView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) infoDialogView.findViewById(R.id.artist_text);
				if ((trackArtist != null) && (trackArtist.length() > 0)) {
					if (artistHeader != null) {
						artistHeader.setVisibility(View.VISIBLE);
					}
					if (artistDivider != null) {
						artistDivider.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeader != null) {
						artistHeader.setVisibility(View.GONE);
					}
					if (artistDivider != null) {
						artistDivider.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeader = infoDialogView.findViewById(R.id.album_heading);
				View albumDivider = infoDialogView.findViewById(R.id.album_line);
				TextView albumText = (TextView) infoDialogView.findViewById(R.id.album_text);
				if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
					if (albumHeader != null) {
						albumHeader.setVisibility(View.VISIBLE);
					}
					if (albumDivider != null) {
						albumDivider.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeader != null) {
						albumHeader.setVisibility(View.GONE);
					}
					if (albumDivider != null) {
						albumDivider.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeader = infoDialogView.findViewById(R.id.year_heading);
				View yearDivider = infoDialogView.findViewById(R.id.year_line);
				TextView yearText = (TextView) infoDialogView.findViewById(R.id.year_text);
				if ((trackYear != null) && (trackYear.length() > 0)) {
					if (yearHeader != null) {
						yearHeader.setVisibility(View.VISIBLE);
					}
					if (yearDivider != null) {
						yearDivider.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeader != null) {
						yearHeader.setVisibility(View.GONE);
					}
					if (yearDivider != null) {
						yearDivider.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeader = infoDialogView.findViewById(R.id.shoutcast_heading);
				View shoutcastDivider = infoDialogView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) infoDialogView.findViewById(R.id.shoutcast_text);
				if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
					if (shoutcastHeader != null) {
						shoutcastHeader.setVisibility(View.VISIBLE);
					}
					if (shoutcastDivider != null) {
						shoutcastDivider.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeader != null) {
						shoutcastHeader.setVisibility(View.GONE);
					}
					if (shoutcastDivider != null) {
						shoutcastDivider.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeader = infoDialogView.findViewById(R.id.description_heading);
				View descriptionDivider = infoDialogView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) infoDialogView.findViewById(R.id.description_text);
				if ((trackDescription != null) && (trackDescription.length() > 0)) {
					if (descriptionHeader != null) {
						descriptionHeader.setVisibility(View.VISIBLE);
					}
					if (descriptionDivider != null) {
						descriptionDivider.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// Set the position of the scrollview to its last location
						final ScrollView scrollView = (ScrollView) infoDialogView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeader != null) {
						descriptionHeader.setVisibility(View.GONE);
					}
					if (descriptionDivider != null) {
						descriptionDivider.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Runs each time the progress dialog is shown, including after recreation, so the
			// fetch restarts for the saved pendingItem.
			final AudioItem item = pendingItem;
			if (item != null) {
				String link = item.uri;
				boolean isLive = item.source.isLive();
				if (isLive) { // Get the stream metadata
					// A live link equal to lastBadHtml skips the stream fetch and shows the info
					// with empty metadata.
					if (isDifferentFromLastHtml(link)) {
						pendingItem = item;
						TrackInfoCallback listener = new TrackInfoCallback() {
								@Override
								public final void onTrackInfo(TrackMetadata metadata) {
									showTrackInfo(item, metadata);
								}
						};
						StreamMetadataTask task = new StreamMetadataTask(listener);
						pendingTask = task;
						task.execute(new String[] {link});
					} else {
						showTrackInfo(item, TrackMetadata.empty());
					}
				} else {
					pendingItem = item;
					TrackInfoCallback listener = new TrackInfoCallback() {
							@Override
							public final void onTrackInfo(TrackMetadata metadata) {
								showTrackInfo(item, metadata);
							}
						};
					if (item.isAsset()) { // Get metadata from the asset
						AssetMetadataTask task = new AssetMetadataTask(listener);
						pendingTask = task;
						try {
							String filename = item.uri;
							// A dialog restored before the playlist arrives uses the screen's own folder.
							String folder = (playlist != null) ? playlist.folder : "Audio349861/playlist_822267_633959_349861";
							String filenamePath = filename;
							if (folder != null) {
								if (!("".equals(folder))) {
									filenamePath = folder + "/" + filename;
								}
							}
							AssetFileDescriptor afd = getAssets().openFd(filenamePath);
							AssetFileDescriptor[] params = {
								afd};
							task.execute(params);
						} catch (IOException e) {
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (mainHandler != null) {
								mainHandler.post(new Runnable() {
										public final void run() {
											showTrackInfo(item, TrackMetadata.empty());
										}
									});
							}
						}
					} else { // Get metadata from the file
						FileMetadataTask task = new FileMetadataTask(listener);
						pendingTask = task;
						task.execute(new String[] {link});
					}
				}
			} else {
				// With no pending item, for instance a dialog restored without one, the progress
				// dialog is removed through a posted runnable.
				if (mainHandler != null) {
					mainHandler.post(new Runnable() {
							public final void run() {
								Audio349861.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
				}
			}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Check the appropriate shuffle and repeat mode
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode shuffleMode = loadPlaylistMode();
				int shuffleModeMenuItemResId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = submenu.findItem(shuffleModeMenuItemResId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				int repeatModeMenuItemResId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						repeatModeMenuItemResId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatModeMenuItemResId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				item = submenu.findItem(repeatModeMenuItemResId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The codes match those passed to requestPermissions in setTrackAsSound, and the track
		// comes from pendingTrackIndex; the pending pair is cleared whatever the outcome.
		switch (requestCode) {
			case REQUEST_CODE_SET_RINGTONE:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_CODE_SET_NOTIFICATION_SOUND:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_CODE_SET_ALARM_SOUND:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// When the stopped screen comes back with an expandable playlist, it expands again if the
		// manager last expanded, or reloads the saved file with a 24-hour max age if it last
		// saved; other statuses do nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Audio349861_PlaylistManager.loadStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				final long MAX_AGE_MILLIS = 24 * 60 * 60 * 1000;
				loadPlaylistFromFile(MAX_AGE_MILLIS);
			}
		}
	}

	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause sets the
		// flag back to false.
		retainingConfig = (true);
		Object object = super.onRetainCustomNonConfigurationInstance();
		return object;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// pendingItem is saved so onPrepareDialog can restart the fetch after recreation.
		if (pendingItem != null) {
			outState.putParcelable(EXTRA_GETTING_TRACK_INFO, pendingItem);
		}
		outState.putString(EXTRA_LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(EXTRA_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the live dialog; when it is not showing, the key is not
		// written and onCreate reads 0.
		if (showingTrackInfo && (infoDialogView != null)) {
			View innerView = infoDialogView.findViewById(R.id.scrollview);
			if (innerView != null) {
				trackInfoScrollY = innerView.getScrollY();
				outState.putInt(EXTRA_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(EXTRA_TRACK_INFO_TITLE, trackTitle);
		outState.putString(EXTRA_TRACK_INFO_ALBUM, trackAlbum);
		outState.putString(EXTRA_TRACK_INFO_ARTIST, trackArtist);
		outState.putString(EXTRA_TRACK_INFO_YEAR, trackYear);
		outState.putString(EXTRA_TRACK_INFO_SHOUTCAST, trackShoutcast);
		outState.putString(EXTRA_TRACK_INFO_DESCRIPTION, trackDescription);
		outState.putBoolean(EXTRA_START_PROGRESS_WHEN_ACTION_READY, refreshSpinning);
		outState.putBoolean(EXTRA_NEED_REFRESH_ACTION, refreshNeeded);
		outState.putBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(EXTRA_STATUS_TEXT, statusText);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Bind to the Audio service
		playerType = PodcastPreferences.getPlayerType(this);
		// Binding is skipped while a bind is already requested, so onStart and playTrackAt do not
		// bind twice before the connection arrives.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent startServiceIntent = new Intent("com.TalriVan.LaguKatholikMadahBakti.audio.action.START", null, this, AudioService.class);
			startServiceIntent.putExtra("com.TalriVan.LaguKatholikMadahBakti.extra.PLAYER_TYPE", 0);
			bindService(startServiceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent("com.TalriVan.LaguKatholikMadahBakti.AudioCache.action.START",
					null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered once per start and set back to null in onStop, so a later
		// start registers it again.
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.TalriVan.LaguKatholikMadahBakti.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.TalriVan.LaguKatholikMadahBakti.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.TalriVan.LaguKatholikMadahBakti.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.TalriVan.LaguKatholikMadahBakti.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.TalriVan.LaguKatholikMadahBakti.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			// Register the broadcast receiver
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				this.registerReceiver(audioReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.TalriVan.LaguKatholikMadahBakti.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.TalriVan.LaguKatholikMadahBakti.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			// Register the broadcast receiver
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				this.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.TalriVan.LaguKatholikMadahBakti.Audio349861.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.TalriVan.LaguKatholikMadahBakti.Audio349861.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.TalriVan.LaguKatholikMadahBakti.Audio349861.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.TalriVan.LaguKatholikMadahBakti.Audio349861.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.TalriVan.LaguKatholikMadahBakti.Audio349861.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			// Register the broadcast receiver
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				this.registerReceiver(playlistReceiver, intentFilter);
			}
		}
		// Refreshes the controls at once; with no service bound yet, the seek bar is disabled
		// until playerConnection refreshes it again.
		refreshPlaybackControls();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// The playlist is saved only when the manager is not already saving or expanding.
		if (playlistExpandable && !Audio349861_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		// Cancelling lets the sync task stop at its next isCancelled check and keeps onPostExecute
		// from rebinding the list.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinds when a bind was only requested too, since bindService was already called for it.
		if (serviceBound || serviceBindRequested)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioReceiver != null)
		{
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Both views are found again on next use by setTrackTitle, refreshPlaybackControls and the
		// Stopped handler.
		titleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
}

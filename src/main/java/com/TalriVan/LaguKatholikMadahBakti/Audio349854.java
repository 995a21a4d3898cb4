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
import android.graphics.drawable.Drawable;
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

public class Audio349854 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.TrackClickListener,
		PlaylistAdapter.TrackContextMenuListener {
	private static boolean debugEnabled = true;
	/**
	 * Shared by every instance and consulted only by isParentReachable.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Registered in onStart and unregistered in onStop, so it reacts to playback broadcasts only
	 * while the screen is started; it handles state, position, now-playing text and error actions.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();


			//== PLAY SELECTED AUDIO(s) ==
			if (!isPlayingThisPlaylist()) {
				// With no bound service, or with the service holding another playlist, every
				// action is dropped here, error broadcasts included, so another screen's playback
				// never changes these controls.
				return; // check whether playing THIS playlist or not
			}
			//== END PLAY SELECTED AUDIO(s) ==


			if ("com.TalriVan.LaguKatholikMadahBakti.broadcast.STATE_CHANGED".equals(action)) {
				AudioService.PlaybackState state = null;
				// The extra carries the name of a PlaybackState constant, which valueOf turns back
				// into the enum value.
				String stateStr = intent.getStringExtra("com.TalriVan.LaguKatholikMadahBakti.extra.STATE");
				int playerType = intent.getIntExtra("com.TalriVan.LaguKatholikMadahBakti.extra.PLAYER_TYPE", 0);
				state = AudioService.PlaybackState.valueOf(stateStr);
				if (state != null) {
					switch (state) {
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText()); // default message until we get meta data
							}
							// Inside this case the argument is always true, so the pause button
							// shows while the track prepares, provided the service holds this
							// playlist.
							updatePlayControls(state == AudioService.PlaybackState.Preparing); // show/hide play controls as appropriate
							// Stopping the blinker and forcing the time visible undoes any hidden
							// phase left over from a paused blink.
							if (progressBlinker != null && currentTimeView != null) {
								progressBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);        // default before we get duration
							}
							setCurrentTime("0:00");    // default before we get duration
							break;

						case Stopped:
							// onStop sets seekBar to null, so a stop broadcast after a restart
							// looks the view up again before resetting it.
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");    // default before we get duration
							updatePlayControls(false);    // show/hide play controls as appropriate
							if (progressBlinker != null && currentTimeView != null) {
								progressBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							// Reset the track title only when it is set and differs from "No Track".
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;

						case Playing:
							// updateSeekBar sets the maximum and current position from the service
							// and schedules the once-a-second progress update.
							updateSeekBar();
							updatePlayControls(true);    // show/hide play controls as appropriate
							if (progressBlinker != null && currentTimeView != null) {
								progressBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;

						case Paused:
							updatePlayControls(false);    // show/hide play controls as appropriate
							if (progressBlinker != null) {
								// While paused the current time label flashes instead of
								// advancing.
								progressBlinker.start();
							}
							break;
					}
				}
				// Every row is redrawn after any state broadcast, so the list can reflect the new
				// playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.TalriVan.LaguKatholikMadahBakti.broadcast.POSITION_CHANGED".equals(action)) {
				int seekPos = 0;
				if (seekBar != null) {
					// The position extra defaults to 0 when absent; when seekBar is null the
					// broadcast is ignored, time label included.
					seekPos = intent.getIntExtra("com.TalriVan.LaguKatholikMadahBakti.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setCurrentTime(TimeFormatter.format(seekPos));
				}
			} else if ("com.TalriVan.LaguKatholikMadahBakti.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				String trackTitle = intent.getStringExtra("com.TalriVan.LaguKatholikMadahBakti.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes the no_track string; a real text is blanked
				// only when the service is stopped and the shown title is neither null nor
				// no_track, e.g. text "Song A" with state Stopped and status "Song B" shows "".
				if (trackTitle == null || trackTitle.length() == 0) {
					trackTitle = getString(R.string.no_track);
				} else {
					// 1. Reset only when the service state is "Stopped".
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						// 2. Reset only when the current track title is set and differs from "No Track".
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							trackTitle = "";
						}
					}
				}
				setTrackTitle(trackTitle);

			} else if ("com.TalriVan.LaguKatholikMadahBakti.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.TalriVan.LaguKatholikMadahBakti.broadcast.ERROR".equals(action)) {
				// Only an error that carries a message changes the title; an error without the
				// extra leaves the title as it was.
				String errorMessage = null;
				if (intent.hasExtra("com.TalriVan.LaguKatholikMadahBakti.extra.ERROR_MESSAGE")) {
					errorMessage = intent.getStringExtra("com.TalriVan.LaguKatholikMadahBakti.extra.ERROR_MESSAGE");
				}
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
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
	 * Receives the replies of Audio349854_PlaylistManager to the LOAD, EXPAND and SAVE requests
	 * this screen sends, and replaces the shown playlist with the manager's current one.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.TalriVan.LaguKatholikMadahBakti.Audio349854.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// shouldPlay ends true only when the service exists and holds no playlist or this
				// same playlist; for example a service playing another screen's list gives false,
				// so that playback is not disturbed.
				boolean shouldPlay = true;
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
					shouldPlay = false;
				}
				// Modes are read from preferences before the swap so the stored choices, not
				// whatever the loaded object carries, end up on the new playlist.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Audio349854_PlaylistManager.getCurrentPlaylist();

				if (loaded != null) {
					// Keep repeat mode and shuffle mode when replacing.
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Syncing runs before the list redraw so the service's current track and state
					// are copied onto the new object first.
					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The freshly loaded playlist is written back to the same file through the
					// manager.
					savePlaylist();

					//== PLAY SELECTED AUDIO(s) ==
					if (shouldPlay) {
						// The service receives the new object itself, so later changes made here
						// show up in what it plays.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					// A paused service on this playlist resumes the time-label flashing, as the
					// state broadcast would have done.
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (progressBlinker != null) {
							progressBlinker.start();
						}
					}
					//== END PLAY SELECTED AUDIO(s) ==
				}
			} else if ("com.TalriVan.LaguKatholikMadahBakti.Audio349854.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist, re-create from resources and save.
				expandPlaylist();
			} else if ("com.TalriVan.LaguKatholikMadahBakti.Audio349854.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same replacement as for a loaded playlist, except that nothing is saved here,
				// since the expand request already asked the manager to save afterwards, and the
				// seek bar and blinker are left alone.
				boolean shouldPlay = true;
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
					shouldPlay = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Audio349854_PlaylistManager.getCurrentPlaylist();

				if (loaded != null) {
					// Keep repeat mode and shuffle mode when replacing.
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					//== PLAY SELECTED AUDIO(s) ==
					if (shouldPlay) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					//== END PLAY SELECTED AUDIO(s) ==
				}

				// Ends the refresh progress shown by expandPlaylist through updateRefreshMenu,
				// whether or not a playlist came back.
				hideRefreshMenu();
			} else if ("com.TalriVan.LaguKatholikMadahBakti.Audio349854.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.TalriVan.LaguKatholikMadahBakti.Audio349854.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = null;
				// The status extra holds the name of a PlaylistStatus constant; only a failed
				// expansion has a visible effect, which is hiding the refresh progress.
				if (intent.hasExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.STATUS")) {
					statusName = intent.getStringExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.STATUS");
				}
				PlaylistStatus status = null;
				if (statusName != null) {
					status = PlaylistStatus.valueOf(statusName);
				}
				if (status != null) {
					switch (status) {
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							hideRefreshMenu();
							break;
					}
				}
			}
		}
	}

	/**
	 * Reconciles cache entries with the playlist and with live playback on a background thread,
	 * returning a Boolean that says whether any entry changed; onPostExecute redraws the list only
	 * when it did. host must be set before execute, because every field read goes through it.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio349854 host = null;

		@Override
		protected final Object doInBackground(Object[] params) {
			Boolean changed = new Boolean(false);
			int n = 0;

			// Nothing is checked until both a playlist and a bound cache service exist; the result
			// then stays false.
			if (host.playlist != null && host.cacheService != null) {
				AudioCacheService cacheService = host.cacheService;
				// Storage and download availability are read once per run and used for every item.
				boolean storageAvailable = NetworkState.isStorageAvailable();
				boolean downloadAllowed = NetworkState.isDownloadAllowed();
				if (host.audioService != null) {
					AudioItem currentItem = null;
					boolean isPlayingPlaylist = host.playlist.isSamePlaylist(host.audioService.getPlaylist());
					// When another playlist is playing, isPlayingPlaylist is false, so the
					// current-track checks below never act whatever item is chosen here.
					if (isPlayingPlaylist) {
						currentItem = host.audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}
					n = host.playlist.size();
					// The loop checks for cancellation before each item, so onStop's cancel ends
					// it early.
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem item = host.playlist.getItem(i);
						String itemUri = null;
						CacheItem cacheItem = null;
						CacheItem.CacheItemState cacheItemState = null;
						if (item != null) {
							itemUri = item.uri;
							boolean isCurrentTrack = item.isSameTrack(currentItem);
							if (cacheService.contains(itemUri)) {
								cacheItem = cacheService.getItem(itemUri);
								// A downloaded entry is dropped when storage is unmounted, or when
								// its file has gone missing.
								if (cacheItem.downloaded && !(storageAvailable && host.isCachedFilePresent(itemUri))) {
									cacheService.setDownloaded(itemUri, false);
									changed = new Boolean(true);
								}
								cacheItemState = cacheItem.state;
								// Queued downloads resume only while downloads are allowed. Live
								// streams and items that are not downloadable are skipped.
								if (downloadAllowed && cacheItemState == CacheItem.CacheItemState.QUEUED) {
									// The download call resumes only queued downloadable items;
									// live sources are never downloaded.
									if (item.isDownloadable() && !item.source.isLive()) {
										host.cacheService.download(item.uri, false, false); // resume any unfinished download
									}
								} else if (cacheItemState == CacheItem.CacheItemState.PLAYING || cacheItemState == CacheItem.CacheItemState.STREAMING) {
									// An entry left in PLAYING or STREAMING is reset to STOPPED
									// unless it is the current track of this playlist, e.g. a
									// track that played before the app closed.
									if (!isPlayingPlaylist || !isCurrentTrack) {
										cacheService.setStatus(itemUri, CacheItem.CacheItemState.STOPPED); // fix stuck state
										changed = new Boolean(true);
									}
								}
							}
							// playing state always overrides other states
							if (isPlayingPlaylist && isCurrentTrack) {
								// The current track is marked STREAMING or PLAYING according to
								// the service, or PAUSED; a stopped service leaves its entry as
								// the checks above set it.
								if (host.audioService.isPlaying()) {
									if (host.audioService.isStreaming()) {
										cacheService.setStatus(itemUri, CacheItem.CacheItemState.STREAMING);
										changed = new Boolean(true);
									} else {
										cacheService.setStatus(itemUri, CacheItem.CacheItemState.PLAYING);
										changed = new Boolean(true);
									}
								} else if (host.audioService.isPaused()) {
									cacheService.setStatus(itemUri, CacheItem.CacheItemState.PAUSED);
									changed = new Boolean(true);
								}
							}
						}
					}
				} else {
					// Without a bound player only the downloaded flags are checked, since playback
					// state cannot be known.
					n = host.playlist.size();
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem item = host.playlist.getItem(i);
						String itemUri = null;
						if (item != null) {
							itemUri = item.uri;
							if (cacheService.contains(itemUri) && cacheService.getItem(itemUri).downloaded
									&& !(storageAvailable && host.isCachedFilePresent(itemUri))) {
								cacheService.setDownloaded(itemUri, false);
								changed = new Boolean(true);
							}
						}
					}
				}
			} else if (host.playlist != null) {
				AudioCacheService cacheService = host.cacheService;
			}
			return changed;
		}

		@Override
		protected final void onPostExecute(Object result) {
			// A cancelled task drops its result, so a stopped screen is not redrawn.
			if (!isCancelled()) {
				if (((Boolean)result).booleanValue() == true) {
					if (host.recyclerView != null) {
						RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * Holds the last toolbar colour reported by onToolbarSwatchReady, also used as the controls'
	 * background.
	 */
	private int toolbarColor;

	// player state
	private String statusText; // last user friendly generic progress or status message
	/**
	 * The shown playlist; it may be replaced by the manager's loaded object or by the service's
	 * own instance when both hold the same playlist.
	 */
	private Playlist playlist;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheSyncTask cacheTask;
	private boolean cacheBound;
	private AudioCacheStore audioCacheStore;

	/**
	 * The track info fields are filled by showTrackInfo or restored from the saved bundle, and
	 * onPrepareDialog reads them into the dialog view.
	 */
	View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * pendingItem is the item whose details are being fetched and pendingTask the running fetch;
	 * both are cleared when the result arrives, the fetch fails or the progress dialog is
	 * cancelled.
	 */
	AudioItem pendingItem;
	TrackInfoTask pendingTask;
	/**
	 * A live stream URL equal to this is not fetched again for stream details; the value is saved
	 * and restored across recreation.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable; // expander defined
	// refresh dialog
	private boolean refreshPending; // pending start after expansion and load from file
	// config change optimization
	private boolean configRetained;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	// refresh progress action item
	private MenuItem refreshMenuItem;
	private boolean progressPending;
	private boolean refreshNeeded; // expander defined, we have refresh menu item
	// track info dialog
	boolean showingTrackInfo;
	/**
	 * -1 means the accent colour has not been resolved yet; onCreate fills it once.
	 */
	int defaultAccent = -1;
	// pending permission request
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	// player type
	private PlayerType playerType = PlayerType.STREAM;
	// seek bar and time display
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	// other stuff
	private Toast toast = null;
	/**
	 * Defaults used until applyTheme derives the colours from the toolbar theme or a swatch.
	 */
	private int tintColor = 0xdfffffff; // color to tint all media controls based upon toolbar theme
	private int indicatorTint = 0xdfffffff; // color to tint all indicator controls based upon toolbar theme
	/**
	 * serviceStarting marks a bind that has been requested but not yet connected; onStop unbinds
	 * when either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	/**
	 * These flags decide which context menu entries exist and whether the matching actions run.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareMenu = true;
	private boolean blinkOn = false;
	/**
	 * Created with the activity, so runnables posted to it run on the main thread, which lets
	 * background callbacks touch dialogs and views.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;


	/**
	 * Builds the share text for one item: the title with album, artist and year in brackets when
	 * present, then the URI when shareable, e.g. title "Ave", no album, artist "X", year "1990"
	 * gives "Ave (X, 1990)". Without a title only the URI is used, and the result always goes
	 * through the listening_to format.
	 */
	private String describeItem(AudioItem item) {
		StringBuilder sb = new StringBuilder();

		// title
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist; // composer or author
				String year = item.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					sb.append(title).append(" (");
					if (hasAlbum) {
						sb.append(album);
						if (hasArtist) {
							sb.append(", ").append(artist);
						}
						if (hasYear) {
							sb.append(", ").append(year);
						}
					} else if (hasArtist) {
						sb.append(artist);
						if (hasYear) {
							sb.append(", ").append(year);
						}
					} else if (hasYear) {
							sb.append(year);
					}
					sb.append(")");
				} else {
					sb.append(title);
				}
				if (item.hasShareableUri()) {
					if (sb.length() > 0) {
						sb.append(" ");
					}
					sb.append(item.uri);
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					sb.append(item.uri);
				}
			}
		}

		return getString(R.string.listening_to, sb.toString());
	}

	/**
	 * Stores the request before checking storage permission so the later callbacks know what to
	 * finish; with permission already granted it sets the sound at once and clears the pending
	 * values, otherwise the answer arrives in onRequestPermissionsResult.
	 */
	private void requestStorageForTrack(int requestCode, int trackIndex) {
		// check permissions
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		int hasPermission = ContextCompat.checkSelfPermission(Audio349854.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (hasPermission != PackageManager.PERMISSION_GRANTED) {
			boolean shouldExplain = ActivityCompat.shouldShowRequestPermissionRationale(Audio349854.this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE);
			// The rationale dialog asks the system for permission only on OK; Cancel, any other
			// button or dismissal clears the pending request.
			if (shouldExplain) {
				DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio349854.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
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
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				showPermissionDialog(getString(R.string.file_save_permission_request), okListener, cancelListener);
				return; // wait for onRequestPermissionResult()
			}
			ActivityCompat.requestPermissions(Audio349854.this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			return;
		}
		// Request codes 1, 2 and 3 match the context menu group ids for ringtone, notification and
		// alarm.
		switch (requestCode) {
			case 1: // ringtone
				setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2: // notification
				setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3: // alarm
				setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager service to read the saved playlist file, passing the allowed file
	 * age in milliseconds; the outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast.
	 */
	private void loadPlaylistFile(long maxAgeFileMillis) {
		Intent intent = new Intent("com.TalriVan.LaguKatholikMadahBakti.Audio349854.PlaylistManager.action.LOAD",
				null, this, Audio349854_PlaylistManager.class);
		intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.FILENAME", "Audio349854_playlist.json");
		intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeFileMillis);
		startService(intent);
	}

	/**
	 * Receives a metadata result, clears the pending fetch, then on the main thread closes the
	 * progress dialog, fills the track info fields and shows dialog 2, whose content
	 * onPrepareDialog sets from those fields. Artist, album and year are emptied, so their
	 * sections stay hidden.
	 */
	void showTrackInfo(final AudioItem item,
	                           final TrackMetadata metadata) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3); // progress dialog

					// shoutcast info
					String infoText = "";
					if (metadata != null && metadata != TrackMetadata.empty()) {
						String nl = System.getProperty("line.separator");
						// With a stream title the heading becomes the item title, a blank line and
						// the stream title; otherwise only the item title.
						trackInfoTitle = metadata.getStreamTitle().length() > 0 ?
								item.title + nl + nl + metadata.getStreamTitle() : item.title; // add stream title at start
						// A non-zero status picks the online text; listener counts and bitrate
						// follow on separate lines.
						infoText = getString(metadata.status != 0 ?
									R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
								getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + nl +
								getString(R.string.metadata_peak_listeners, metadata.peakListeners) + nl +
								getString(R.string.metadata_max_listeners, metadata.maxListeners) + nl +
								getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = infoText;
					// id3 info
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2); // track info

					shouldLoadTrackInfo(item.uri);
				}
			});
		}
	}

	/**
	 * Applies the mode to this playlist and to the service's playlist, shuffling the service copy
	 * only when it does not share order with the one just shuffled, so a shared order is not
	 * shuffled twice. The mode name is stored under PLAYLIST_MODE, which getShuffleMode reads
	 * back, and a non-empty message is shown as a toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
	                            String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist svcPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (svcPlaylist != null) {
			svcPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
					(playlist != null ? !svcPlaylist.sharesOrderWith(playlist) : true)) {
				svcPlaylist.shuffle();
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = preferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * SEQUENTIAL restores the shuffle drawable with the dimmer indicator tint; SHUFFLE keeps the
	 * current drawable and applies the active tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode wanted) {
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		int color = 0;
		if (shuffleButton != null) {
			switch (wanted) {
				case SEQUENTIAL:
					Drawable sequentialDrawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					shuffleButton.setImageDrawable(sequentialDrawable);
					color = indicatorTint; // indicator tint
					shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					color = tintColor; // active tint
					shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					break;

				default:
					Drawable def = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					shuffleButton.setImageDrawable(def);
					color = indicatorTint; // indicator tint
					shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets the mode on the service, on this playlist, on the icon and under REPEAT_MODE in
	 * preferences, where getRepeatMode reads it back; a non-empty message becomes a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode,
	                           String message) {
		// update everywhere
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = preferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF shows the repeat drawable dimmed, ONE_TRACK the repeat-one drawable in the active tint
	 * and ALL_TRACKS the repeat drawable in the active tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode wanted) {
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			int color = tintColor;
			switch (wanted) {
				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = indicatorTint; // indicator tint
					repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = tintColor; // active tint
					repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = ThemeUtils.resolveColor(Audio349854.this,
							R.attr.colorPrimary);
					repeatButton.setColorFilter(color);
					color = tintColor; // active tint
					repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = indicatorTint; // indicator tint
					repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument;
	 * dismissing the dialog reaches the cancel listener instead.
	 */
	private void showPermissionDialog(String rationale,
	                                  DialogInterface.OnClickListener onClickListener,
	                                  DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(rationale)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
		}

	/**
	 * Pause shows and play hides only when isPlaying is true and the service holds this playlist;
	 * in every other case the reverse, so another screen's playback shows a play button here.
	 */
	private void updatePlayControls(boolean isPlaying) {
		final boolean playingThisList = (isPlaying && isPlayingThisPlaylist());
		// play
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingThisList) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		// pause
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingThisList) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False for a null URL or for the URL recorded in lastBadHtml.
	 */
	private boolean shouldLoadTrackInfo(String url) {
		return url != null && ! url.equals(lastBadHtml);
	}

	/**
	 * True only with a bound cache service, a non-empty URI and an existing file at the cache
	 * path; CacheSyncTask calls it from its background thread.
	 */
	private boolean isCachedFilePresent(String uri) {
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getFilePath(uri)).exists();
	}

	void clearPendingTrackInfo() {
		pendingTask = null;
		pendingItem = null;
	}

	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/**
	 * Refills the track info dialog from the fields while it is showing. A dialog that is not
	 * showing picks the values up when it is shown.
	 */
	void updateTrackInfoDialog() {
		if (trackInfoView != null && trackInfoView.isShown()) {
			showDialog(2);
		}
	}

	/**
	 * Hands the loaded playlist to the service while keeping the service's position. A service
	 * playlist that differs from the field playlist and is not the same playlist makes it return
	 * untouched; otherwise the current index is kept when it still points at the playing item, or
	 * found again in the loaded list by item and then by URI, e.g. an item at index 4 that moved
	 * to 2 gives index 2. The service's state is copied before the handover.
	 */
	private void syncServicePlaylist(Playlist loaded) {
		if (audioService != null && loaded != null) {
			Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null) {
				Playlist.validate();
				if (!svcPlaylist.isEqualTo(playlist)) {
					if (!svcPlaylist.isSamePlaylist(loaded)) {
						return;
					}
					int index = svcPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = loaded.indexOf(current);
							if (index == -1) {
								index = loaded.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					if (loaded.isValidIndex(index)) {
						loaded.setCurrentIndex(index);
					}
				}
				loaded.state = audioService.getState();
			}
			audioService.setPlaylist(loaded);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Stores the pending request, then explains why and opens the system screen that grants
	 * permission to modify settings for this package; the result returns to onActivityResult with
	 * request code 50.
	 */
	private void requestWriteSettings(final int requestCode,
	                                  final int trackIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		String rationale = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						permissionIntent.setData(Uri.parse("package:com.TalriVan.LaguKatholikMadahBakti"));
						startActivityForResult(permissionIntent, 50 /*WRITE_SETTINGS_REQUEST_CODE*/);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		showPermissionDialog(rationale, onClickListener, onCancelListener);
	}

	/**
	 * One toast is reused, so a new message replaces the text of the existing toast instead of
	 * creating another; empty messages are ignored.
	 */
	private void showToast(String str) {
		if (str != null && str.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(str);
				toast.show();
			}
		}
	}

	/**
	 * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
	 * the item is not a live stream and, for a ringtone, that the device has a phone; only then
	 * does SetRingtoneService receive the item, the playlist folder and the sound type. Each
	 * failed check shows a long toast and stops.
	 */
	private void setTrackAsSound(final int trackIndex,
	                             int type) {
		String state = Environment.getExternalStorageState();
		if (android.os.Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (item.source.isLive()) {
						String message = getString(R.string.unable_to_set_live_stream,
								labelForType(type));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						return;
					}
					// hasPhone is true when no TelephonyManager is available, so only a device
					// that reports no phone type is refused.
					if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String message = getString(R.string.unable_to_set_no_external_storage,
					labelForType(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTime(String totalTimeStr) {
		// check total_time field
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTimeStr);
		}
	}

	/**
	 * A colour of -1 takes the text colour of the toolbar theme, or leaves tintColor unchanged
	 * when no theme attribute resolves; any other value becomes the tint. The shuffle and repeat
	 * indicators get a dimmer inactive variant computed from the toolbar theme, and both colours
	 * are applied to every control found.
	 */
	private void applyTheme(int currentColor) {
		ImageView imageView;
		TextView textView;
		if (currentColor == -1) { // no color given, use toolbar theme
			int toolbarTheme = ThemeUtils.resolveResourceId(Audio349854.this,
					R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				currentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(Audio349854.this,
						toolbarTheme));
				tintColor = currentColor; // use tinted color scheme
			}
		} else {
			tintColor = currentColor; // use custom color scheme
		}
		indicatorTint = tintColor;
		// for indicator controls (shuffle and repeat)
		int toolbarTheme = ThemeUtils.resolveResourceId(Audio349854.this,
				R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			indicatorTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(Audio349854.this,
					toolbarTheme), tintColor);
		}
		// now apply info colors
		imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(indicatorTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(indicatorTint, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}
	}

	private void setCurrentTime(String currentTimeStr) {
		// check current_time field
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTimeStr);
		}
	}

	/**
	 * Sets the current index on the playlist, reads the item from the adapter and, only with a
	 * service present, hands the playlist over, turns auto-resume off and sends the play action
	 * with the track index. An unbound screen also binds with the same intent; a bound one
	 * refreshes the seek bar at once.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
		AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoResume(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.extra.TRACK_INDEX", index);
				startService(intent);
				// Clearing the cached view makes updateSeekBar, which sets the title only when
				// titleView is null, show the new track's text on its next run.
				titleView = null;
				if (!serviceBound) {
					serviceStarting = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar(); // update seek bar
				}
			}
		}
	}

	private void setTrackTitle(String title) {
		// statusText keeps the value even when the view is missing; it is saved in the bundle and
		// compared against no_track by the receivers.
		statusText = title;
		// check track_title field
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	// analytics event name; the result is not used
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Only the three RingtoneManager types used by the context menu are accepted; any other value
	 * throws.
	 */
	private String labelForType(int type) {
		int resId;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * Gives the manager a playlist built from the default folder with the current shuffle and
	 * repeat modes, then asks it to expand the track resource arrays and save the result to the
	 * playlist file; the reply is a PLAYLIST_EXPANDED broadcast. The refresh progress shows until
	 * hideRefreshMenu runs.
	 */
	private void expandPlaylist() {
			Intent intent = new Intent("com.TalriVan.LaguKatholikMadahBakti.Audio349854.PlaylistManager.action.EXPAND",
					null, getApplicationContext(), Audio349854_PlaylistManager.class);
			Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
			expander.path = "Audio349854/playlist_822267_633959_349854"; // default
			expander.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;
			expander.shuffleMode = getShuffleMode();
			expander.repeatMode = getRepeatMode();
			expander.activityClassName = getClass().getName();
			Audio349854_PlaylistManager.setCurrentPlaylist(expander.build());
			intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.FILES_RES_ID", R.array.Audio349854_track_files);
			intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio349854_track_titles);
			intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio349854_track_descriptions);
			intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio349854_track_types);
			intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.FILENAME", "Audio349854_playlist.json");
			intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			updateRefreshMenu();
		}

	/**
	 * Creates the adapter the first time and afterwards only swaps its playlist, then scrolls to
	 * the row saved by savePlaybackState. A pending start plays track 0 when the service is
	 * stopped, or paused on another list; paused on this list leaves it paused.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this,
					this, playlist, R.layout.audio_list_row_audio349854);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// retain scrolling position
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		// start playing if a start is pending
		if (refreshPending && playlist != null && audioService != null) {
			boolean shouldPlay = false;
			boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped()) {
				shouldPlay = true;
			} else if (audioService.isPaused() && !playingThisList) {
				// only play if not already playing this list
				shouldPlay = true;
			}
			if (shouldPlay) {
				playTrack(0);
			}
			refreshPending = false;
		}
	}

	/**
	 * A named preferences file holds the shuffle and repeat modes, separate from the activity's
	 * own getPreferences file used for scroll position and player state.
	 */
	private SharedPreferences preferences() {
		return getSharedPreferences("com.TalriVan.LaguKatholikMadahBakti.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Reads the stored name, defaulting to OFF, so with preferences available the result is never
	 * null; the fallback to the playlist, the service or OFF applies only when no preferences
	 * object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		String repeatText = null;
		SharedPreferences prefs = preferences();
		if (prefs != null) {
			repeatText = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatText);
		}
		if (repeatMode == null) {
			repeatMode = (playlist != null) ? playlist.repeatMode :
					(audioService != null) ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		String shuffleText = null;
		SharedPreferences prefs = preferences();
		if (prefs != null) {
			shuffleText = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleText);
		}
		if (shuffleMode == null) {
			shuffleMode = (playlist != null) ? playlist.shuffleMode :
					(audioService != null) ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, plus the playlist's state name and
	 * current index; runs from onPause and before a refresh.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstPosition == RecyclerView.NO_POSITION) {
				firstPosition = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstPosition);
					if (playlist != null) {
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when a service is bound, a playlist exists and the service's playlist is the same
	 * one.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Below Android 6.0 (API 23) the permission to write system settings is granted at install, so
	 * the check answers true.
	 */
	private boolean canWriteSettings() {
		boolean result = true; // assume yes
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	private boolean hasPhone() {
		TelephonyManager phone = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (phone == null || phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Expanding the refresh action view shows progress; before the menu exists the request is
	 * remembered in progressPending and applied in onCreateOptionsMenu.
	 */
	private void updateRefreshMenu() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	private void hideRefreshMenu() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}

	/**
	 * Looks the seek bar up again on every call because onStop clears the field. It is disabled
	 * unless this playlist is the service's; when prepared, its maximum is the duration and a
	 * position or duration of -1 shows as 0:00. A progress update is posted one second later while
	 * playing, and the listener is replaced on each call.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		if (audioService == null || !isPlayingThisPlaylist()) {
			seekBar.setEnabled(false);
			return;
		}
		seekBar.setEnabled(true);
		// check duration to set track length
		if (audioService.isPrepared()) {
			seekBar.setMax(audioService.getDuration());
			// set title
			if (titleView == null) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			// set current time
			int currentPos = audioService.getPosition();
			if (currentPos != -1) {
				seekBar.setProgress(currentPos);
				setCurrentTime(TimeFormatter.format(currentPos));
			} else {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}
			// set total time
			int duration = audioService.getDuration();
			if (duration != -1) {
				setTotalTime(TimeFormatter.format(duration));
			} else {
				setTotalTime("0:00");
			}
			// update position every second while playing
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressRunnable, 1000);
			}
		} else {
			seekBar.setProgress(0);
		}
		// change track
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar,
					int progress, boolean fromUser) {
				// Only user drags act; the service seeks only when it plays this playlist, while
				// the time label follows the drag either way.
				if (fromUser && audioService != null) {
					if (isPlayingThisPlaylist()) {
						audioService.seekTo(progress);
					}
					setCurrentTime(TimeFormatter.format(progress));
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// user started drag, ignore
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// user stopped drag, ignore
			}
		});
		boolean isPlaying = audioService.isPlaying();
		updatePlayControls(isPlaying);
	}

	/**
	 * The manager reads the playlist from its current slot, so it is set before the SAVE request;
	 * completion returns as PLAYLIST_SAVED.
	 */
	private void savePlaylist() {
			Intent intent = new Intent("com.TalriVan.LaguKatholikMadahBakti.Audio349854.PlaylistManager.action.SAVE",
					null, this, Audio349854_PlaylistManager.class);
			intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.FILENAME", "Audio349854_playlist.json");
			Audio349854_PlaylistManager.setCurrentPlaylist(playlist);
			startService(intent);
	}

	/**
	 * On connect, an empty service receives this playlist, while a service already holding the
	 * same playlist has its instance adopted by this screen and the adapter, so both work on one
	 * object. A pending refresh then starts track 0, and the indicators are redrawn from
	 * preferences.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			updateSeekBar(); // update seek bar
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				if (progressBlinker != null) {
					progressBlinker.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist svcPlaylist = audioService.getPlaylist();
				if (svcPlaylist == null || svcPlaylist.size() == 0) { // attach to service
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
				} else { // get from service
					if (playlist.isSamePlaylist(svcPlaylist)) {
						playlist = svcPlaylist;
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							((PlaylistAdapter) adapter).setPlaylist(svcPlaylist);
						}
					}
				}
				if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * On connect the cache service is asked to save to this screen's cache file and a new
	 * CacheSyncTask starts, with its host set before execute because the background work reads
	 * everything through it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			cacheService.requestSave("Audio349854_cache.dat");
			cacheTask = new CacheSyncTask();
			cacheTask.host = Audio349854.this;
			cacheTask.execute();
		}

		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			audioCacheStore = null;
		}
	};

	@Override
	public final void onTrackClick(int trackIndex) {
		// A negative index means no row, so nothing plays.
		if (trackIndex < 0) {
			return;
		}
		playTrack(trackIndex);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's group id names the action and its item id carries the track index, which
	 * onContextItemSelected reads back. Group 6 (track info) appears only for a real item and
	 * group 1 (ringtone) only on a device with a phone.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
		if (playlist != null) {
			if (playlist.isValidIndex(trackIndex)) {
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneEnabled && hasPhone()) {
					menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationEnabled) {
					menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled) {
					menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled) {
					menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio349854_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Asks the shared checker whether a parent screen can be reached for this screen's style
	 * string.
	 */
	@Override
	protected boolean isParentReachable() {
		boolean result = parentChecker.isReachable(this, "material");
		return result;
	}

	@Override
	protected boolean isToolbarEnabled () {
		return true;
	}

	/**
	 * Code 50 is the return from the settings screen opened by requestWriteSettings: with
	 * permission now granted the pending request continues into the storage check, otherwise it is
	 * dropped. Every result is also passed to the base class.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50: // WRITE_SETTINGS_REQUEST_CODE:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
						requestStorageForTrack(pendingRequestCode, pendingTrackIndex);
					}
				} else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play starts the playlist's current index, or 0 without a playlist, through the service.
	 * Previous and next go through the service only while it plays this playlist; otherwise they
	 * just move this list's selection and redraw it.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		switch (view.getId()) {
			case R.id.play:
				//----- PLAY SELECTED AUDIO(s) -----
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
				//----- END PLAY SELECTED AUDIO(s) -----
				break;

			case R.id.pause:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.prev:
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio349854.this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
				break;

			case R.id.next:
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio349854.this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
				break;

			case R.id.indicator_shuffle:
				// change to opposite state
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
				break;

			case R.id.indicator_repeat:
				// change to next state
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its
				// own toast.
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
				}
				break;
		}
	}

	/**
	 * The group id selects the action and the item id is the track index, so an item id of -1 goes
	 * to the base class; handled groups return true even when their checks stop them.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track index set in onCreateTrackContextMenu.
		int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			case 1: // ringtone
				// Setting a system sound needs permission to modify settings first and storage
				// second; without the first, requestWriteSettings runs and the storage step
				// follows from onActivityResult.
				if (ringtoneEnabled) {
					boolean hasPermission = canWriteSettings();
					if (hasPermission) {
						requestStorageForTrack(1, trackIndex);
					}
					else {
						requestWriteSettings(1, trackIndex);
					}
				}
				break;

			case 2: // notification
				if (notificationEnabled) {
					boolean hasPermission = canWriteSettings();
					if (hasPermission) {
						requestStorageForTrack(2, trackIndex);
					}
					else {
						requestWriteSettings(2, trackIndex);
					}
				}
				break;

			case 3: // alarm
				if (alarmEnabled) {
					boolean hasPermission = canWriteSettings();
					if (hasPermission) {
						requestStorageForTrack(3, trackIndex);
					}
					else {
						requestWriteSettings(3, trackIndex);
					}
				}
				break;

			case 4:
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						// The share text comes from describeItem and goes out as a plain-text send
						// intent; a missing item or playlist shows an error toast instead.
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							String label = describeItem(audioItem);
							if (label.length() == 0) {
								label = getString(R.string.listening_to,
										AccentColors.getAppName(
												Audio349854.this,
												defaultAccent));
							}
							intent = new Intent(
									android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(
									android.content.Intent.EXTRA_TEXT,
									label);
						} else {
							Toast.makeText(Audio349854.this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(Audio349854.this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

			case 6: // track info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						audioItem.source.isLive();
						// fetch metadata
						pendingItem = audioItem;
						// Showing dialog 3 triggers onPrepareDialog, which starts the metadata
						// fetch for pendingItem.
						showDialog(3);
					}
				}
				break;

			case 11: // download and play
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					// Live sources and items that cannot be downloaded are ignored; with a bound
					// cache service the download is requested directly, otherwise through a
					// DOWNLOAD intent with autoplay on.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
						if (cacheService != null) {
							cacheService.download(audioItem.uri, false, true);
						} else {
							Intent intent = new Intent("com.TalriVan.LaguKatholikMadahBakti.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.extra.AUTOPLAY", true);
							startService(intent);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;

			case 12: // download
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
						if (cacheService != null) {
							cacheService.download(audioItem.uri, false, false);
						}
						else {
							Intent intent = new Intent("com.TalriVan.LaguKatholikMadahBakti.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.extra.AUTOPLAY", false);
							startService(intent);
						}
						return true;
					}
				}
				break;

			case 13: // cancel download
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				break;

			case 14: // play cached
			case 15: // play uncached
				playTrack(trackIndex);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;

			case 16: // pause cached
				//----- PLAY SELECTED AUDIO(s) -----
				if (audioService != null && playlist != null) {
					boolean isThis = playlist.isSamePlaylist(audioService.getPlaylist());
					if (isThis) {
						boolean isCurrent = playlist.isCurrentIndex(trackIndex);
						if (isCurrent) {
							audioService.startIndex = 0;
							audioService.setAutoResume(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
							return true;
						}
					}
				}
				//----- END PLAY SELECTED AUDIO(s) -----
				break;

			case 17: // stop cached
				//----- PLAY SELECTED AUDIO(s) -----
				if (audioService != null && playlist != null) {
					boolean isThis = playlist.isSamePlaylist(audioService.getPlaylist());
					if (isThis) {
						boolean isCurrent = playlist.isCurrentIndex(trackIndex);
						if (isCurrent) {
							audioService.startIndex = 0;
							audioService.setAutoResume(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
							return true;
						}
					}
				}
				//----- END PLAY SELECTED AUDIO(s) -----
				break;

			case 18: // delete cached
				// Resets the saved progress of the item's key to 0 in the cache service; for the
				// current track of this playlist the service also seeks to 0. The list is redrawn
				// when anything was reset.
				boolean requestRefresh = false;
				//----- PLAY SELECTED AUDIO(s) -----
				if (audioService != null && playlist != null) {
					boolean isThisCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(trackIndex);
					if (isThisCurrent) {
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getItemKey(trackIndex), 0);
						}
						requestRefresh = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getItemKey(trackIndex), 0);
						requestRefresh = true;
					}
					if (requestRefresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;

			case 19: // hide cached
				// Removes the item's cache entry, through the bound service or a DELETE intent
				// when the service is not bound.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteItem(audioItem.uri);
							return true;
						} else {
							Intent intent = new Intent("com.TalriVan.LaguKatholikMadahBakti.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.extra.FROM_URI", audioItem.uri);
							startService(intent);
							return true;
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
		// title
		setToolbarTitle(R.string.Audio349854_activity_title);
		// build dynamic buttons
		ViewStub playerStub = (ViewStub)findViewById(R.id.music_controls);
		// The controls live in the stub's layout, so it is inflated before any button lookup
		// below; an inflated id of -1 (View.NO_ID) keeps the root's id from its own layout.
		if (playerStub != null) {
			playerStub.setLayoutResource(R.layout.music_controls);
			playerStub.setInflatedId(-1);
			View playerFrame = playerStub.inflate();
			if (playerFrame == null) {
				playerStub.setVisibility(View.GONE);
			}
		}
		// play button
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		// pause button
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		// prev button
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		// next button
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		// shuffle indicator
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		// repeat indicator
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}
		// recycler view
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// set up layout stuff
		if (defaultAccent == -1) {
			defaultAccent = AccentColors.getDefaultColor(this);
		}

		// trackInfoRestored is true when the info dialog was showing or a fetch was still running
		// when the state was saved.
		boolean trackInfoRestored = false;
		if (savedInstanceState != null) {
			trackInfoRestored = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoRestored;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				trackInfoRestored = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The restored title is shown again before any playback broadcast arrives.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		refreshPending = false;
		// While the manager is busy loading, its result arrives by broadcast; otherwise an
		// expandable playlist is loaded from the saved file, accepted up to 86400000 ms (24 hours)
		// old, or with 0 when track info is being restored, and a plain playlist is built straight
		// from the resource arrays.
		if (!Audio349854_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio349854_track_types,
					R.array.Audio349854_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				loadPlaylistFile(!showingTrackInfo && !trackInfoRestored ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio349854/playlist_822267_633959_349854"; // default
				Playlist.PlaylistExpander builder = expander.fromResources(this,
						R.array.Audio349854_track_files,
						R.array.Audio349854_track_titles,
						R.array.Audio349854_track_descriptions,
						R.array.Audio349854_track_types);
				builder.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.activityClassName = getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio349854_track_types,
						R.array.Audio349854_track_files);
				// Only a fresh start recomputes expandability; a recreation keeps the restored
				// flags.
				refreshNeeded = playlistExpandable;
			}
			if (Audio349854_PlaylistManager.isExpanding(this)) {
				updateRefreshMenu();
			}
		}

		// Routes the volume keys to the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 derives the tints from the toolbar theme until a swatch colour arrives.
		applyTheme(-1);
	}

	/**
	 * Dialog 2 shows track info in a custom view kept in trackInfoView, and closing it with OK or
	 * by cancelling clears showingTrackInfo. Dialog 3 is an indeterminate progress dialog;
	 * cancelling it stops the pending fetch and removes the dialog so it is built fresh next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2: // track info
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();

			case 3: // metadata progress
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;

			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareMenu) {
			// locate share MenuItem
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item stays only for an expandable playlist; a progress request made before
		// the menu existed is applied now.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				updateRefreshMenu();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// ad container
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
	}

	/**
	 * Cancelling the fetch here stops a finished task from calling back into a destroyed screen's
	 * dialogs.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean handled;
		switch (itemId) {
			case R.id.refresh:
				// The scroll position is saved first so refreshList can return to it when the
				// expanded playlist arrives.
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.share:
				String label = "";
				// A prepared service supplies the now-playing text, unless it is empty or
				// no_track, followed by the current item's shareable URI; otherwise the playlist's
				// current item is described, and an empty label falls back to the app name.
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						label = getString(R.string.listening_to, title);
					}
					AudioItem nowPlaying = audioService.getCurrentItem();
					if (nowPlaying != null && nowPlaying.hasShareableUri()) {
						if (label.length() > 0) {
							label += " "; // space separates from title
						}
						label += nowPlaying.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					label = describeItem(playlist.getCurrentItem());
				}
				if (label.length() == 0) {
					label = getString(R.string.listening_to,
							AccentColors.getAppName(
									Audio349854.this,
									defaultAccent));
				}
				Intent intent = new Intent(
						android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(
						android.content.Intent.EXTRA_TEXT,
						label);
				startActivity(intent);
				handled = true;
				break;

			case R.id.goto_current_track:
				Toast.makeText(Audio349854.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				// The shuffle items report false, so the base class also receives them after the
				// mode has been set.
				handled = false;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			// Repeat items count as handled only when a playlist exists; without one the mode is
			// still stored but the base class also receives the item.
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				} else {
					handled = false;
				}
				break;

			default:
				handled = false;
				break;
		}

		if (handled) {
			return true;
		}
		else {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving on pause means the scroll row and current track survive even if the process ends
		// while in the background.
		savePlaybackState();
		configRetained = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			// Fills the info view from the track info fields each time dialog 2 is shown, hiding
			// the heading, rule and text of every empty section; the title falls back to the
			// track_has_no_title string.
			case 2: // metadata
				if (showingTrackInfo) {
					if (trackInfoView != null) {
						TextView textView;
						View viewBlock;
						// title
						textView = (TextView)trackInfoView.findViewById(R.id.title_text);
						if (textView != null) {
							textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
									trackInfoTitle : getString(R.string.track_has_no_title));
						}
						final boolean hasArtist = trackInfoArtist != null && trackInfoArtist.length() > 0;
						final boolean hasAlbum = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
						final boolean hasYear = trackInfoYear != null && trackInfoYear.length() > 0;
						final boolean hasShoutcast = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
						// artist
						viewBlock = trackInfoView.findViewById(R.id.artist_heading);
						View hr = trackInfoView.findViewById(R.id.artist_line);
						textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
						if (hasArtist) {
							if (viewBlock != null) {
								viewBlock.setVisibility(View.VISIBLE);
							}
							if (hr != null) {
								hr.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackInfoArtist);
								textView.setVisibility(View.VISIBLE);
							}
						} else {
							if (viewBlock != null) {
								viewBlock.setVisibility(View.GONE);
							}
							if (hr != null) {
								hr.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}
						// album
						viewBlock = trackInfoView.findViewById(R.id.album_heading);
						hr = trackInfoView.findViewById(R.id.album_line);
						textView = (TextView)trackInfoView.findViewById(R.id.album_text);
						if (hasAlbum) {
							if (viewBlock != null) {
								viewBlock.setVisibility(View.VISIBLE);
							}
							if (hr != null) {
								hr.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackInfoAlbum);
								textView.setVisibility(View.VISIBLE);
							}
						} else {
							if (viewBlock != null) {
								viewBlock.setVisibility(View.GONE);
							}
							if (hr != null) {
								hr.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}
						// year
						viewBlock = trackInfoView.findViewById(R.id.year_heading);
						hr = trackInfoView.findViewById(R.id.year_line);
						textView = (TextView)trackInfoView.findViewById(R.id.year_text);
						if (hasYear) {
							if (viewBlock != null) {
								viewBlock.setVisibility(View.VISIBLE);
							}
							if (hr != null) {
								hr.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackInfoYear);
								textView.setVisibility(View.VISIBLE);
							}
						} else {
							if (viewBlock != null) {
								viewBlock.setVisibility(View.GONE);
							}
							if (hr != null) {
								hr.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}
						// shoutcast
						viewBlock = trackInfoView.findViewById(R.id.shoutcast_heading);
						hr = trackInfoView.findViewById(R.id.shoutcast_line);
						textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
						if (hasShoutcast) {
							if (viewBlock != null) {
								viewBlock.setVisibility(View.VISIBLE);
							}
							if (hr != null) {
								hr.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackInfoShoutcast);
								textView.setVisibility(View.VISIBLE);
							}
						} else {
							if (viewBlock != null) {
								viewBlock.setVisibility(View.GONE);
							}
							if (hr != null) {
								hr.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}
						// description
						viewBlock = trackInfoView.findViewById(R.id.description_heading);
						hr = trackInfoView.findViewById(R.id.description_line);
						textView = (TextView)trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
							if (viewBlock != null) {
								viewBlock.setVisibility(View.VISIBLE);
							}
							if (hr != null) {
								hr.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackInfoDescription);
								textView.setVisibility(View.VISIBLE);
								// restore description scrolling position
								final ScrollView scrollbleText = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
								if (scrollbleText != null) {
									// The scroll is posted so it runs after the new text has been
									// laid out, otherwise the saved offset could exceed the
									// current content height.
									scrollbleText.post(new Runnable() {
										@Override
										public void run() {
											scrollbleText.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						} else {
							if (viewBlock != null) {
								viewBlock.setVisibility(View.GONE);
							}
							if (hr != null) {
								hr.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}
					}
				}
				break;

			case 3: // metadata progress
				// Chooses the fetch by source: a live stream uses StreamMetadataTask unless its
				// URL is in lastBadHtml, which gives empty details at once; an asset uses
				// AssetMetadataTask on a descriptor opened inside the playlist folder; anything
				// else uses FileMetadataTask. Each reports through the callback to showTrackInfo.
				if (pendingItem != null) {
					final AudioItem item = pendingItem;
					if (item.source.isLive()) {
						if (shouldLoadTrackInfo(item.uri)) {
							pendingItem = item;
							final Audio349854 owner = this;
							TrackInfoCallback listener = new TrackInfoCallback() {
								@Override
								public void onTrackInfo(
										final TrackMetadata metadata) {
									owner.showTrackInfo(item, metadata);
								}
							};
							StreamMetadataTask task = new StreamMetadataTask(listener);
							pendingTask = task;
							task.execute(new String[]{item.uri});
						} else {
							showTrackInfo(item, TrackMetadata.empty());
						}
					} else {
						pendingItem = item;
						final Audio349854 owner = this;
						final TrackInfoCallback listener = new TrackInfoCallback() {
							@Override
							public void onTrackInfo(
									final TrackMetadata metadata) {
								owner.showTrackInfo(item, metadata);
							}
						};
						if (item.isAsset()) {
							AssetMetadataTask task = new AssetMetadataTask(listener);
							pendingTask = task;
							try {
								String fileUri = item.uri;
								// A dialog restored before the playlist arrives uses the screen's own folder.
								String audioPath = (playlist != null) ? playlist.folder : "Audio349854/playlist_822267_633959_349854";
								if (audioPath != null && !"".equals(audioPath)) {
									// For example folder
									// "Audio349854/playlist_822267_633959_349854" and URI "a.mp3"
									// open the asset at the folder path followed by "/a.mp3".
									fileUri = audioPath + "/" + fileUri;
								}
								AssetFileDescriptor fd = getAssets().openFd(fileUri);
								task.execute(new AssetFileDescriptor[]{fd});
							} catch (IOException e) {
								// An asset that cannot be opened clears the pending fetch, closes
								// the progress dialog and reports the URI as not supported.
								e.printStackTrace();
								pendingTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3); // progress dialog
											showToast(getString(R.string.error_not_supported, item.uri));
										}
									});
								}
							}
						} else {
							FileMetadataTask task = new FileMetadataTask(listener);
							pendingTask = task;
							task.execute(new String[]{item.uri});
						}
					}
				} else {
					// With no pending item, e.g. a progress dialog restored without one, the
					// dialog is closed on the next main-thread turn.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3); // progress dialog
							}
						});
					}
				}
				break;
		}
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes, so the menu shows
	 * the current choice each time it opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// check current shuffle mode
		MenuItem menuItem;
		MenuItem subItem;
		menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				subItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		// check current repeat mode
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				int subItemResId;
				switch (getRepeatMode()) {
					default:
					case OFF: subItemResId = R.id.repeat_mode_off; break;
					case ONE_TRACK: subItemResId = R.id.repeat_mode_single; break;
					case ALL_TRACKS: subItemResId = R.id.repeat_mode_all; break;
				}
				subItem = subMenu.findItem(subItemResId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 set the sound for the pending track only when storage permission was granted;
	 * the pending request is cleared afterwards in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 1: // ringtone
			if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2: // notification
			if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3: // alarm
			if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Only an expandable playlist is reconsidered: a last status of EXPANDED expands again, SAVED
	 * reloads the file if it is at most 24 hours old, and any other status leaves the playlist
	 * alone.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio349854_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFile(86400000L);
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
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys that onCreate reads back; the scroll offset of the info text is captured
	 * from the live view only while the dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (pendingItem != null) { // getting track metadata
			bundle.putParcelable("GettingTrackInfo", pendingItem);
		}
		// track info
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			// track info scrolling
			View scrollbleText = trackInfoView.findViewById(R.id.scrollview);
			if (scrollbleText != null) {
				trackInfoScrollY = scrollbleText.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		// refresh menu
		bundle.putBoolean("StartProgressWhenActionReady", progressPending);
		bundle.putBoolean("NeedRefreshAction", refreshNeeded);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	/**
	 * Binds the player with a START intent unless a bind is already done or requested, binds the
	 * cache service, and registers each receiver once, since onStop clears them. The final seek
	 * bar update disables the bar until the service connects.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent intent = new Intent("com.TalriVan.LaguKatholikMadahBakti.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.extra.PLAYER_TYPE", 0);

			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent("com.TalriVan.LaguKatholikMadahBakti.AudioCache.action.START",
					null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.TalriVan.LaguKatholikMadahBakti.broadcast.STATE_CHANGED");
			filter.addAction("com.TalriVan.LaguKatholikMadahBakti.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.TalriVan.LaguKatholikMadahBakti.broadcast.POSITION_CHANGED");
			filter.addAction("com.TalriVan.LaguKatholikMadahBakti.broadcast.TRACK_CHANGED");
			filter.addAction("com.TalriVan.LaguKatholikMadahBakti.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.TalriVan.LaguKatholikMadahBakti.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.TalriVan.LaguKatholikMadahBakti.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.TalriVan.LaguKatholikMadahBakti.Audio349854.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.TalriVan.LaguKatholikMadahBakti.Audio349854.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.TalriVan.LaguKatholikMadahBakti.Audio349854.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.TalriVan.LaguKatholikMadahBakti.Audio349854.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.TalriVan.LaguKatholikMadahBakti.Audio349854.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		updateSeekBar();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving, then cancels the cache
	 * task, unbinds both services and unregisters the receivers. The cached title and seek bar
	 * views are dropped so they are looked up again after a restart.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// save the playlist unless a save is already running
		if (playlistExpandable && (!Audio349854_PlaylistManager.isSaving(this))) {
			savePlaylist();
		}
		// clean up
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound || serviceStarting) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// clean up resources
		titleView = null;
		seekBar = null;
		hideRefreshMenu();
	}

	@Override
	protected void onToolbarSwatchReady (int color,
	                                  int bodyColor) {
		// -1 is the default swatch, so the controls keep their background; the body colour still
		// goes to applyTheme, where -1 means the toolbar theme.
		if (color != -1) { // skip default
			toolbarColor = color;
			LinearLayout mediaControls = (LinearLayout)findViewById(R.id.music_controls);
			if (mediaControls != null) {
				mediaControls.setBackgroundColor(toolbarColor);
			}
		}
		applyTheme(bodyColor);
	}

	// update progress bar
	private Runnable progressRunnable = new Runnable() {
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}
				// check again in a sec
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	/**
	 * Each run flips the time label between visible and invisible, and nothing changes while the
	 * label has not been found.
	 */
	private BlinkController progressBlinker = new BlinkController(new Runnable() {
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Provides the audio_main layout as this screen's content.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
}

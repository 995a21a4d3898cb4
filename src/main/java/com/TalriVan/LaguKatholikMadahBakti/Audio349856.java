/*
 * Shows one playlist of audio tracks in a RecyclerView and controls their playback by binding to
 * AudioService and sending it play, pause, previous, next and stop intents. The shown list comes
 * either straight from resource arrays or from Audio349856_PlaylistManager, whose load and expand
 * broadcasts replace the `playlist` field and hand it to the service with syncTracking. The
 * service's own broadcasts drive the seek bar, time texts, play/pause buttons and title, but only
 * while isPlayingThisPlaylist() holds. Binding to AudioCacheService starts a CacheSyncTask that
 * reconciles each item's cache state with the files and the player. onStart binds the services and
 * registers the receivers, and onStop undoes all of it, so each of them is live only between those
 * two calls.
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
import android.graphics.Color;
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

import com.TalriVan.LaguKatholikMadahBakti.AudioService.PlaybackState;
import com.TalriVan.LaguKatholikMadahBakti.CacheItem.CacheItemState;
import com.TalriVan.LaguKatholikMadahBakti.Playlist.AdvanceReason;
import com.TalriVan.LaguKatholikMadahBakti.Playlist.PlaylistExpandMode;
import com.TalriVan.LaguKatholikMadahBakti.Playlist.PlaylistExpander;
import com.TalriVan.LaguKatholikMadahBakti.Playlist.RepeatMode;
import com.TalriVan.LaguKatholikMadahBakti.Playlist.ShuffleMode;
import com.TalriVan.LaguKatholikMadahBakti.PlaylistAdapter.TrackClickListener;
import com.TalriVan.LaguKatholikMadahBakti.PlaylistAdapter.TrackContextMenuListener;

import java.io.File;
import java.io.IOException;

/**
 * Shows the tracks of a playlist and controls their playback through {@link AudioService}.
 */
public class Audio349856 extends AndromoActivity implements View.OnClickListener, TrackClickListener, TrackContextMenuListener {
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	private boolean needRefreshAction;	// Whether the options menu offers the refresh action.
	private boolean playlistExpandable; // true if the playlist has to be expanded by the playlist manager.
	/**
	 * When true, the refresh animation was requested before the refresh menu item existed;
	 * onCreateOptionsMenu starts it once the item is found, and the flag is also carried through
	 * saved instance state.
	 */
	private boolean progressStartPending;
	/**
	 * When set, the first track is played once data and the service are both ready;
	 * onServiceConnected and refreshList each consume and clear it.
	 */
	private boolean pendingRefresh;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheSyncTask cacheTask;
	/**
	 * The item whose metadata is being fetched for the track info dialog; it is saved as the
	 * "GettingTrackInfo" parcelable so a recreated activity knows a fetch was under way and loads
	 * the playlist with a zero maximum age.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	int trackInfoScrollY;
	/**
	 * Texts that onPrepareDialog puts into the track info dialog; an empty or null value hides
	 * that section, and all of them survive recreation through onSaveInstanceState.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	boolean showingTrackInfo;
	/**
	 * The list on screen; it can be replaced by the service's own instance in onServiceConnected
	 * or by the manager's instance in PlaylistManagerReceiver, so code that keeps a reference to
	 * it must not assume it stays the same object.
	 */
	private Playlist playlist;

	private ImageButton playButton;	// Button to start play.
	private ImageButton pauseButton; // Button to pause play.
	private SeekBar seekBar;
	private TextView currentTimeView, totalTimeView;
	private TextView titleView;
	private String statusText;
	private View trackInfoView;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private AudioCacheStore cacheStore;
	private static boolean isFirstRun = true;

	/**
	 * -1 means not yet chosen; onCreate fills it with the default accent colour, and the share
	 * actions pass it to AccentColors.getAppName for the fallback text.
	 */
	int accentColor = -1;
	private int toolbarColor;
	private MenuItem refreshMenuItem;

	/**
	 * Both are -1 when no request is pending; they carry the ringtone type and track index across
	 * the permission dialog or the system settings page, and every path that ends a request sets
	 * them back to -1.
	 */
	private int pendingPermissionType = -1, pendingItemIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Always returns "audio_event", the lower-cased "Audio" plus the suffix.
	 */
	private static String getEventName() { return "Audio".toLowerCase() + "_event"; }

	private static ParentChecker parentResolver = new ParentChecker(); // A helper for setting up the parent and up-navigation for this activity.

	private Toast toast = null;

	/**
	 * Both begin as white with its alpha byte masked down to 0xdf; applyThemeColors replaces them
	 * with colours taken from the toolbar theme or the toolbar swatch.
	 */
	private int activeColor = Color.WHITE & 0xdfffffff, inactiveColor = Color.WHITE & 0xdfffffff;

	/**
	 * serviceBindPending is set before bindService so a second onStart or playTrackAt does not
	 * bind twice; onStop unbinds when either flag is set and clears both.
	 */
	private boolean serviceBound = false, serviceBindPending = false;
	private boolean cacheBound;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareItemVisible = true;

	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	/**
	 * Cleared on each pause and set only by onRetainCustomNonConfigurationInstance.
	 */
	private boolean retainedForConfigChange;
	/**
	 * -1 until onCreate reads the display's rotation.
	 */
	private int displayRotation = -1;

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is a ServiceBinder whose serviceRef yields the running AudioService
			// instance.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			// While paused the time text keeps a steady visibility, so the blinker started by
			// other states is stopped here.
			if (audioService.getState() == PlaybackState.Paused) {
				if (blinker != null) blinker.stop();
			}
			// Either adopt the service's list or give it ours: if the service holds a non-empty
			// playlist that is the same as ours, this activity switches to that very instance; if
			// the service has none or an empty one, it receives ours.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Use the service's instance if it is playing this playlist.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// From here the activity and the service share one Playlist object, so
						// index changes made by either are seen by both, and the adapter is
						// switched to it too.
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
						if (adapter != null) adapter.setPlaylist(servicePlaylist);
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
				}
				// A refresh that waited for the service starts the first track now that the
				// service is here.
				if (pendingRefresh) {
					playTrackAt(0);
					pendingRefresh = false;
				}
			}
			// The indicators are repainted from the stored modes because applyThemeColors paints
			// both with the inactive colour regardless of mode.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			// Gives the cache service the file name it saves its cache data under.
			cacheService.requestSave("Audio349856_cache.dat");
			// A fresh sync task runs on every connection; onStop cancels it, and doInBackground
			// checks isCancelled on each loop step.
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio349856.this;
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Losing the cache service also drops cacheStore.
			cacheStore = null;
		}
	};

	// Toggles the visibility of the current time text.
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	private Runnable progressUpdater = new Runnable() {
		// Re-posts itself every 1000 ms only while the service is playing, so the updates stop on
		// their own once playback pauses or stops; updateSeekBar starts it again.
		public void run() {
			if (audioService != null && seekBar != null) {
				int position = audioService.getPosition();
				// A position of -1 means none is known; the bar still receives -1, and the text
				// shows 0:00.
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Dispatches on the clicked view's id; every branch that needs the service does nothing while
	 * audioService is null.
	 */
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Set the playlist and play from the current item of the displayed list.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Plays from the displayed list's current index, or from 0 when there is no
					// list; player type 0 is sent every time.
					int itemIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					i.putExtra("com.TalriVan.LaguKatholikMadahBakti.extra.TRACK_INDEX", itemIndex);
					i.putExtra("com.TalriVan.LaguKatholikMadahBakti.extra.PLAYER_TYPE", 0);
					startService(i);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the service is playing another list, or none, previous and next only move
				// the displayed list's current index and redraw the rows; nothing starts playing.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.advance(AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between the two modes, and the toast text names the new state.
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, one step per click.
				RepeatMode mode = getRepeatMode();
				switch (mode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break; 
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break; 
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break; 
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
		}
	}

	/**
	 * Builds the share text for one item: title first, then artist, album and year in parentheses,
	 * joined by ", ", then the uri if it is shareable. For title "T", artist "A", no album and
	 * year "Y" the inner text is "T (A, Y)". Without a title the uri alone is used, and the result
	 * is always passed through the listening_to format string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				text = title;
				String artist = item.artist, album = item.album, year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0, hasAlbum = album != null && album.length() > 0, hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					text += " (";
					if (hasArtist) {
						text += artist;
						if (hasAlbum) {
							text += ", " + album;
						}
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasAlbum) {
						text += album;
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasYear) {
						text += year;
					}
					text += ")";
				}
				if (item.hasShareableUri()) {
					if (text.length() > 0) text += " ";
					text += item.uri;
				}
			} else {
				String url = item.uri;	// Show the uri when a title isn't available.
				if (url != null && url.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	private void requestStoragePermissionThenSet(final int type, final int itemIndex) {
		// The type and index are stored first because the dialog buttons, onActivityResult and
		// onRequestPermissionsResult read them back instead of taking parameters.
		pendingPermissionType = type;
		pendingItemIndex = itemIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Permission isn't granted yet.

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user, after which we will try again to get permission.
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Try again to obtain permission.
							ActivityCompat.requestPermissions(Audio349856.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							// Don't ask again.
							pendingPermissionType = -1;
							pendingItemIndex = -1;
							break;
						}
					}};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						// Don't ask again.
						pendingPermissionType = -1;
						pendingItemIndex = -1;
					}};
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, listener, cancelListener);
			} else {
				// No explanation needed; request permission. The result is passed to onRequestPermissionsResult(int, String[], int[]).
				ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		} else {
			// We already have permission. Go ahead and save.
			switch (type) {
			case SET_RINGTONE_PERMISSIONS_REQUEST_RINGTONE:
				setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case SET_RINGTONE_PERMISSIONS_REQUEST_NOTIFICATION:
				setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case SET_RINGTONE_PERMISSIONS_REQUEST_ALARM:
				setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			// Reset these.
			pendingPermissionType = -1;
			pendingItemIndex = -1;
		}
	}

	// Handles the state, position, now playing text, track change and error broadcasts of the audio service.
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Ensure we're listening to *this* list.
			if (!isPlayingThisPlaylist()) return;

			if ("com.TalriVan.LaguKatholikMadahBakti.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.TalriVan.LaguKatholikMadahBakti.extra.STATE");
				// The PLAYER_TYPE extra is read but not used.
				intent.getIntExtra("com.TalriVan.LaguKatholikMadahBakti.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant; valueOf throws otherwise.
				switch (PlaybackState.valueOf(state)) {
				// Playing and Preparing start the blinker and show the time text; Preparing also
				// takes the service's now playing text and resets the bar and time to zero.
				case Playing:
					updateSeekBar();
					updatePlayPauseButtons(true);
					if (blinker != null && currentTimeView != null) {
						blinker.start();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
				case Preparing:
					if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					if (blinker != null && currentTimeView != null) {
						blinker.start();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null) seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					break;
				case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null) blinker.stop();
					break;
				// Stopped resets the bar and time, shows the play button, and clears the title
				// unless it already shows the no_track text.
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null) seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					if (blinker != null && currentTimeView != null) {
						blinker.start();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				default:
					break;
				}
				// Update the index playing in the list.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else if ("com.TalriVan.LaguKatholikMadahBakti.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.TalriVan.LaguKatholikMadahBakti.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.TalriVan.LaguKatholikMadahBakti.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Handle a new status text; this may be empty if the service was restarted.
				String text = intent.getStringExtra("com.TalriVan.LaguKatholikMadahBakti.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track; while the service is stopped, a new text is
				// replaced by an empty one unless no_track is already showing.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						// While stopped, clear the shown text instead of showing the new one.
						text = "";
					}
				}
				setTrackTitle(text);
			} else if ("com.TalriVan.LaguKatholikMadahBakti.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do here.
			} else if ("com.TalriVan.LaguKatholikMadahBakti.broadcast.ERROR".equals(action)) {
				// Let the user know something is wrong.
				String errorMessage = intent.getStringExtra("com.TalriVan.LaguKatholikMadahBakti.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Registered by no code in this class; receives nothing and does nothing.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Do nothing.
		}
	}

	/**
	 * Listens for the ringtone service's success and error broadcasts but takes no action on
	 * either.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.TalriVan.LaguKatholikMadahBakti.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do here.
			} else if ("com.TalriVan.LaguKatholikMadahBakti.SetRingtoneService.ERROR".equals(action)) {
				// Nothing to do here.
			}
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// The same listener serves OK and Cancel, so it has to tell them apart by the button code
		// in which.
		new android.support.v7.app.AlertDialog.Builder(this).
		setMessage(message).
		setPositiveButton(android.R.string.ok, listener).
		setNegativeButton(android.R.string.cancel, listener).
		setOnCancelListener(cancelListener).
		create().show();
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist if it is no older than maxAge
	 * milliseconds; PlaylistManagerReceiver, registered in onStart, handles the PLAYLIST_LOADED
	 * and PLAYLIST_NOT_LOADED broadcasts.
	 */
	private void loadPlaylist(long maxAge) {
		Intent i = new Intent("com.TalriVan.LaguKatholikMadahBakti.Audio349856.PlaylistManager.action.LOAD", null, this, Audio349856_PlaylistManager.class);
		i.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.FILENAME", "Audio349856_playlist.json");
		i.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(i);
	}

	private void updatePlayPauseButtons(boolean playing) {
		// A playing flag counts only while the service plays this list, so exactly one of play and
		// pause is visible and a foreign list always shows play.
		playing = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// True if the cache service has a local file for the given uri.
	private boolean isCachedFileAvailable(String uri) {
		// Checks the disk on each call; a null or empty uri, or an unbound cache service, gives
		// false.
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
	}

	/**
	 * Keeps track of the HTML page accessed by a task that looks for track metadata.
	 * @param html the url used to access the page.
	 * @return true if the html is not null and does not equal the last html that caused a bad request response; otherwise, return false.
	 */
	private boolean hasNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}
	volatile String lastBadHtml;

	/**
	 * A newColor of -1 means the active colour comes from the toolbar theme's text colour, and if
	 * the theme can't be resolved the previous activeColor stays. The inactive colour is derived
	 * from the active one; the shuffle and repeat indicators get the inactive colour, and every
	 * other control gets the active one.
	 */
	private void applyThemeColors(int newColor) {
		if (newColor == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			activeColor = newColor;
		}
		// Change the play/pause buttons and the status text.
		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
		}
		ImageView iv;
		iv = (ImageView)findViewById(R.id.play);
		if (iv != null) iv.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		iv = (ImageView)findViewById(R.id.pause);
		if (iv != null) iv.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) textView.setTextColor(activeColor);
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) textView.setTextColor(activeColor);
		iv = (ImageView)findViewById(R.id.prev);
		if (iv != null) iv.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		iv = (ImageView)findViewById(R.id.next);
		if (iv != null) iv.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		iv = (ImageView)findViewById(R.id.indicator_shuffle);
		if (iv != null) iv.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
		iv = (ImageView)findViewById(R.id.indicator_repeat);
		if (iv != null) iv.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) textView.setTextColor(activeColor);
	}

	private void playTrackAt(int itemIndex) {
		// The index is stored even when the adapter or item is missing, and without a bound
		// service nothing else happens.
		if (playlist != null) playlist.setCurrentIndex(itemIndex);
		PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(itemIndex) : null;
		if (item == null) return;
		if (audioService != null) {
			// Set the playlist and play the selected item.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.extra.TRACK_INDEX", itemIndex);
			startService(intent);
			// Clearing titleView makes updateSeekBar fetch the now playing text again, because it
			// does that only while titleView is null.
			titleView = null;	// Cause the title view to be reinitialized.
			// When the service is not bound yet, the same play intent is also used to bind it, and
			// onServiceConnected then updates the seek bar.
			if (!serviceBound) {
				serviceBindPending = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
	 * other value.
	 */
	private String getRingtoneTypeName(int type) {
		int resID;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			resID = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resID = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resID = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resID);
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid index, a non-live source, and
	 * for the ringtone type a phone radio. Only when all pass is SetRingtoneService started with
	 * the item, the playlist's folder and the type; each failure shows its own toast.
	 */
	private void setAsRingtone(int itemIndex, int type) {
		// Ensure external storage is available. If it isn't, display an error.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null; 
				if (item != null) {
					if (item.source.isLive()) {
						String typeName = getRingtoneTypeName(type);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String typeName = getRingtoneTypeName(type);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The adapter is created once and later only given the new playlist, which keeps the
	 * RecyclerView's adapter instance.
	 */
	private void refreshList() {
		if (playlistView == null) {
			return;
		}
		if (playlistView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio349856);
			playlistView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}
		
		// Scroll to the last visible item before the list was shown last, if any.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		// If we were waiting to refresh and got some data, start playing the first track.
		if (pendingRefresh && playlist != null && audioService != null) {
			boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
				playTrackAt(0);
			}
			pendingRefresh = false;
		}
	}

	/**
	 * Holds REPEAT_MODE and PLAYLIST_MODE; it is shared by name, apart from the activity's own
	 * file that stores the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.TalriVan.LaguKatholikMadahBakti.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * With prefs present the stored name, or OFF by default, is always used, and the playlist and
	 * service are consulted only if prefs is null; a stored name that isn't a RepeatMode constant
	 * makes valueOf throw.
	 */
	private RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		RepeatMode mode = prefs != null ? RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name())) : null;
		if (mode == null) {
			if (playlist != null) return playlist.repeatMode;
			if (audioService != null) return audioService.getRepeatMode();
			mode = RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * The mode goes to the service, the shown list and the stored preference, and commit() writes
	 * it synchronously before the toast.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		// Update the service with the mode. (The service may be playing a different list than the one we're showing right now.)
		if (audioService != null) audioService.setRepeatMode(mode);
		if (playlist != null) playlist.repeatMode = mode;
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * A single Toast is reused, so quick toggles replace the shown text instead of queuing new
	 * toasts.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * ONE_TRACK and ALL_TRACKS end with the active colour and OFF with the inactive one; the
	 * repeat-one icon is what tells ONE_TRACK apart from ALL_TRACKS.
	 */
	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView image = (ImageView)findViewById(R.id.indicator_repeat);
		if (image != null) {
			int color;
			switch (mode) {
			case OFF:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = inactiveColor;
				break;
			case ONE_TRACK:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = activeColor;
				break;
			case ALL_TRACKS:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = activeColor;
				break;
			default:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = inactiveColor;
				image.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
				return;
			}
			image.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Same lookup as getRepeatMode, with SEQUENTIAL as the default and fallback.
	 */
	private ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		ShuffleMode mode = prefs != null ? ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name())) : null;
		if (mode == null) {
			if (playlist != null) return playlist.shuffleMode;
			if (audioService != null) return audioService.getShuffleMode();
			mode = ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * The shown list is reshuffled when shuffle is turned on; the service's list is reshuffled
	 * only if it doesn't already share its order with the shown one, so a shared list is not
	 * shuffled twice.
	 */
	private void setPlaylistMode(ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		// Update the service's playlist with the mode.
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				boolean isSame = playlist != null ? servicePlaylist.sharesOrderWith(playlist) : false;
				if (!isSame) servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * SHUFFLE keeps whatever icon is set and only switches to the active colour.
	 */
	private void updateShuffleIndicator(ShuffleMode mode) {
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			int color;
			switch (mode) {
			case SEQUENTIAL:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				break;
			case SHUFFLE:
				color = activeColor;
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				indicator.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
				return;
			}
			indicator.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Codes 1 to 3 serve as pendingPermissionType values and as permission request codes; 50
	 * identifies the return from the write settings page.
	 */
	private static final int SET_RINGTONE_PERMISSIONS_REQUEST_RINGTONE = 1;
	private static final int SET_RINGTONE_PERMISSIONS_REQUEST_NOTIFICATION = 2;
	private static final int SET_RINGTONE_PERMISSIONS_REQUEST_ALARM = 3;
	private static final int SET_TURN_ON_WRITE_SETTINGS_STATE = 50;

	/**
	 * Shows a confirmation; OK opens the system page for managing this package's write settings
	 * permission, and the answer comes back in onActivityResult with code 50.
	 */
	private void requestWriteSettingsPermission(final int type, final int itemIndex) {
		pendingPermissionType = type;
		pendingItemIndex = itemIndex;
		// "Write settings" permission can't be granted programmatically; the user has to be taken to a special settings page.
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.TalriVan.LaguKatholikMadahBakti"));
					startActivityForResult(intent, SET_TURN_ON_WRITE_SETTINGS_STATE);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					// Don't ask again.
					pendingPermissionType = -1;
					pendingItemIndex = -1;
					break;
				}
			}};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				// Don't ask again.
				pendingPermissionType = -1;
				pendingItemIndex = -1;
			}};

			showConfirmDialog(message, listener, cancelListener);
	}

	// Handles the return from the "write system settings" page.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// If write settings is now allowed, the stored request moves on to the storage permission
		// step; otherwise it is dropped.
		if (requestCode == SET_TURN_ON_WRITE_SETTINGS_STATE) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingItemIndex != -1) {
					requestStoragePermissionThenSet(pendingPermissionType, pendingItemIndex);
				}
			} else {
				pendingPermissionType = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Write settings must be granted by the user on API 23 and later; below that it is treated as
	 * granted.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Gives true when no TelephonyManager is returned or the phone type is not NONE; a device
	 * without a phone radio gets false, which hides the ringtone entry and refuses the ringtone
	 * type.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * The animation is the refresh item's expanded action view; before onCreateOptionsMenu has
	 * found the item, the start is deferred through progressStartPending.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressStartPending = false;
		} else {
			progressStartPending = true;
		}
	}

	private void stopRefreshAnimation() {
		// Stop the animation.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressStartPending = false;
	}

	private boolean isPlayingThisPlaylist() {
		// This compares against the service's list with isSamePlaylist. It is false whenever the service
		// or the playlist is missing.
		return audioService != null && playlist != null ? playlist.isSamePlaylist(audioService.getPlaylist()) : false;
	}

	/**
	 * The seek bar is looked up again each call and enabled only while the service plays this
	 * list. When the player is prepared it gets the duration as its maximum and the current
	 * position, the total time is shown, and progressUpdater starts if playing; a new change
	 * listener is installed each time.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					if (titleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only while this list is still the one playing;
						// the time text follows the drag in both cases.
						if (fromUser && audioService != null) {
							// Seek only if the service is playing this playlist.
							if (isPlayingThisPlaylist()){
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
					public void onStartTrackingTouch(SeekBar seekBar) {
						// Nothing to do here.
					}

					public void onStopTrackingTouch(SeekBar seekBar) {
						// Nothing to do here.
					}

				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	// Hands the loaded playlist to the audio service, keeping the service's current track selected.
	private void syncTracking(Playlist newPlaylist) {
		// Nothing happens while the service or the new list is missing; with no list in the
		// service, the new list is simply handed over.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.validate();
				// If the service's list matches the loaded one, its index needs no repair; if it
				// is an unrelated list, the method returns and the service keeps it.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is reused when the item there is still its current item;
					// otherwise the current item is searched in the new list by item and then by
					// uri. For example, a current item no longer at index 4 but found at 7 by uri
					// gives index 7, and an item not found gives -1, which leaves the new list's
					// index as it was.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The loaded list takes over the service's playback state before it replaces the
				// service's list.
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Synchronizes the cache states of the playlist's items with the cache files and the audio service.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by cacheConnection before execute; the task reads the activity's playlist and
		 * services through it.
		 */
		Audio349856 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean result = false;
			// Runs only with a playlist and a bound cache service; the result is true when any
			// cache state was changed, which makes onPostExecute redraw the rows.
			if (playlist != null && activity.cacheService != null) {
				boolean storageAvailable = NetworkState.isStorageAvailable();
				boolean downloadAllowed = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean isSame = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// currentItem is AudioItem.empty() when the service plays another list, and
					// isCurrentTrack is only acted on together with isSame.
					AudioItem currentItem = isSame ? activity.audioService.getCurrentItem() : AudioItem.empty();
					// Match any items in the list to cached items, and update their state.
					int plSize = activity.playlist.size();
					// isCancelled is checked on each step so onStop's cancel ends the loop early.
					for (int i = 0; i < plSize && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;
						String uri = item.uri;
						boolean isCurrentTrack = item.isSameTrack(currentItem);
						if (activity.cacheService.contains(uri)) {
							CacheItem cacheItem = activity.cacheService.getItem(uri);
							// Reset the downloaded state if the cached file isn't available.
							if (cacheItem.downloaded && !(storageAvailable && activity.isCachedFileAvailable(uri))) {
								activity.cacheService.setDownloaded(uri, false);
								result = true;
							}
							CacheItemState state = cacheItem.state;
							// When allowed, queued items are asked to download again, but live and
							// non-downloadable items are skipped.
							if (downloadAllowed && state == CacheItemState.QUEUED) {
								if (item.isDownloadable() && !item.source.isLive()) {
									activity.cacheService.download(item.uri, false, false);
								}
							} else if ((state == CacheItemState.PLAYING || state == CacheItemState.STREAMING) && (!isSame || !isCurrentTrack)) {
								activity.cacheService.setStatus(uri, CacheItemState.STOPPED);
								result = true;
							} 
						}
						// The current track's state mirrors the player: STREAMING or PLAYING while
						// playing, PAUSED while paused, and unchanged when stopped.
						if (isSame && isCurrentTrack) {
							if (activity.audioService.isPlaying()) {
								activity.cacheService.setStatus(uri, activity.audioService.isStreaming() ? CacheItemState.STREAMING : CacheItemState.PLAYING);
								result = true;
							} else if (activity.audioService.isPaused()) {
								activity.cacheService.setStatus(uri, CacheItemState.PAUSED);
								result = true;
							}
						}
					}
				} else {
					// Without the audio service only the downloaded flags are checked against the
					// files.
					int plSize = activity.playlist.size();
					for (int i = 0; i < plSize && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;
						String uri = item.uri;
						if (activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).downloaded && !(storageAvailable && activity.isCachedFileAvailable(uri))) {
							activity.cacheService.setDownloaded(uri, false);
							result = true;
						}
					}
				}
			}
			return new Boolean(result);
		}

		@Override
		protected final void onCancelled() {
			// Do nothing.
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean isUpdated = (Boolean)result;
			// The rows are redrawn only when the task finished uncancelled and changed something.
			if (!isCancelled() && isUpdated) {
				if (activity.playlistView != null) {
					RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Called when the activity is first created. This is where you should do all of your normal static set up: create views, bind data to lists, etc. This method is passed a Bundle
	 * object containing the activity's previous state, if that state was captured.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Be sure to call the super class.
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio349856_activity_title);

		// The controls layout is inflated into the stub; with NO_ID the inflated view keeps the id
		// from its own layout.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View stubView = stub.inflate();
			if (stubView == null) stub.setVisibility(View.GONE);
		}
		// Now set up click handling.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null) button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.next);
		if (button != null) button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null) button.setOnClickListener(this);

		// Create a RecyclerView as a container for the playlist.
		playlistView = (RecyclerView)findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);

		// Use a linear layout manager.
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = AccentColors.getDefaultColor(this);
		}

		// These locals shadow the field and hold the restored state for the playlist age decision
		// below.
		boolean showingTrackInfo = false, gettingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			// Restore the HTML that caused a bad request response.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) gettingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);
			progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");	// Whether the refresh animation has to be shown once the action is ready.
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		pendingRefresh = false;
		// With no load in progress, an expandable playlist is loaded through the manager, while a
		// plain one is built right here from the resource arrays and shown at once.
		if (!Audio349856_PlaylistManager.isLoading(this)) {
			// Find out whether the playlist has to be loaded by the playlist manager, or can be created right here.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio349856_track_types, R.array.Audio349856_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// If track info is shown or being fetched, load without using a saved playlist.
				long maxAge = !this.showingTrackInfo && !showingTrackInfo && !gettingTrackInfo ? 86400000 : 0;
				loadPlaylist(maxAge);
			} else {
				PlaylistExpander builder = new PlaylistExpander(this);
				// The builder's path is the asset folder that onPrepareDialog also uses when no
				// playlist has arrived yet.
				builder.path = "Audio349856/playlist_822267_633959_349856";
				builder = builder.fromResources(this, R.array.Audio349856_track_files, R.array.Audio349856_track_titles, R.array.Audio349856_track_descriptions, R.array.Audio349856_track_types);
				builder.expandMode = PlaylistExpandMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.activityClassName = this.getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		} else {
			// While a load is already in progress, a fresh start works out whether the list is
			// expandable; after recreation the restored values are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio349856_track_types, R.array.Audio349856_track_files);
				needRefreshAction = playlistExpandable;
			}
			// If we're in the process of expanding a playlist, show the refresh animation.
			if (Audio349856_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys then control the music stream while this screen is shown.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Display advertisements or a similar image, if appropriate.
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Store the current rotation.
		Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyThemeColors to take the colours from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio349856_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentResolver.isReachable(this, "material");
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Fetch new advertisements or a similar image, if appropriate.
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * This overrides the method supplied by AndromoActivity.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		// The list position is saved on every pause so refreshList can scroll back to it.
		super.onPause();

		savePlaylistPosition();

		retainedForConfigChange = false;
	}

	/**
	 * Stores the first fully visible row, with 0 when none is, plus the playlist's state name and
	 * current index; playlist.state must not be null here.
	 */
	private void savePlaylistPosition() {
		// Save the current list position, player state and track index.
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) index = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	// Remembers the status text and shows it in the track title view.
	private void setTrackTitle(String title) {
		// The text is kept in statusText even when no view is found, so onSaveInstanceState can
		// restore it later.
		statusText = title;
		if (titleView == null) titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * This overrides the method supplied by AndromoActivity.
	 */
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) totalTimeView.setText(text);
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Clears the running fetch and its item together so no stale fetch is left.
	 */
	void resetTrackInfo() {
		trackInfoTask = null;
		trackInfoItem = null;
	}

	void updateTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	// The only other panel, the progress dialog 3, is already removed by the caller.
	void hideOtherPanels() {
	}

	/**
	 * May be reached from a metadata task's callback, so the dialog work is posted to the handler,
	 * which belongs to the thread that created the activity.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		// Null out the task, and the item we were getting info for.
		trackInfoTask = null;
		trackInfoItem = null;
		// Now show the track info.
		if (handler != null) handler.post(new Runnable() {
			@Override
			public void run() {
				String title, shoutcast;
				removeDialog(3);
				// Only a metadata object other than the empty one fills the extra block: the
				// stream title after two line separators, then status, listeners, peak, maximum
				// and bitrate, one per line.
				if (metadata != null && metadata != TrackMetadata.empty()) {
					String eol = System.getProperty("line.separator");
					String subtitle = metadata.getStreamTitle();
					if (subtitle.length() > 0) {
						title = item.title + eol + eol + subtitle;
					} else {
						title = item.title;
					}
					shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol;
					shoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + eol;
					shoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + eol;
					shoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners) + eol;
					shoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
				} else {
					// Display just the basics.
					title = item.title;
					shoutcast = "";
				}
				trackInfoTitle = title;
				trackInfoShoutcast = shoutcast;
				// Artist, album and year are cleared so onPrepareDialog hides those sections.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				// Dialog 3, the progress dialog, is removed before dialog 2, the track info, is
				// shown.
				showDialog(2);
				hasNewHtml(item.uri);
			}
		});
	}

	/**
	 * Id 2 is the track info dialog and id 3 the progress dialog shown while metadata is fetched.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 2:
			// Create an instance of our custom view.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
			}).
			setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			})
			.create();
		case 3:
			// This is a ProgressDialog to let the user know we're getting info about the track.
			ProgressDialog progDialog = new ProgressDialog(this);
			progDialog.setMessage(getString(R.string.getting_track_info));

			progDialog.setIndeterminate(true);

			progDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Cancelling stops the running fetch and forgets its item, so its
							// callback never shows the info dialog.
							if (trackInfoTask != null) {
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								trackInfoItem = null;
								removeDialog(3);
							}
						}
					});
			return progDialog;
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Fill in the track info view.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistText != null) artistText.setVisibility(View.GONE);
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (albumText != null) albumText.setVisibility(View.GONE);
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (yearText != null) yearText.setVisibility(View.GONE);
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// Restore the scroll position of the info view.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the new text has been laid
							// out.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null) descriptionText.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			// Start the task that gets the track's metadata.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				// A live stream is queried only when its uri differs from lastBadHtml; otherwise
				// basic info is shown at once with empty metadata.
				if (item.source.isLive()) {
					if (hasNewHtml(item.uri)) {
						trackInfoItem = item;
						TrackInfoCallback completionHandler = new TrackInfoCallback() {
							@Override
							public void onTrackInfo(TrackMetadata metadata) {
								showTrackInfo(item, metadata);
							}
						};
						StreamMetadataTask task = new StreamMetadataTask(completionHandler);
						trackInfoTask = task;
						task.execute(new String[]{ item.uri });
						return;
					}
					showTrackInfo(item, TrackMetadata.empty());
					return;
				}
				trackInfoItem = item;
				TrackInfoCallback completionHandler = new TrackInfoCallback() {
					@Override
					public void onTrackInfo(TrackMetadata metadata) {
						showTrackInfo(item, metadata);
					}
				};
				if (item.isAsset()) {
					AssetMetadataTask task = new AssetMetadataTask(completionHandler);
					trackInfoTask = task;
					try {
						String uri = item.uri;
						// A dialog restored before the playlist arrives uses the screen's own folder.
						String folder = (playlist != null) ? playlist.folder : "Audio349856/playlist_822267_633959_349856";
						// With folder "F" and uri "a.mp3" the asset path is "F/a.mp3"; a null or
						// empty folder leaves the uri alone.
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						task.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									showTrackInfo(item, TrackMetadata.empty());
								}
							});
						}
					}
					return;
				}
				FileMetadataTask task = new FileMetadataTask(completionHandler);
				trackInfoTask = task;
				task.execute(new String[]{ item.uri });
				return;
			}
			// With no item to fetch, the progress dialog is removed in a posted runnable, after
			// this call returns.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	// Called only the first time the options menu is displayed.  To update the menu every time it is displayed, see onPrepareOptionsMenu().
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share action is forced into the toolbar; otherwise it is removed from the menu.
		if (shareItemVisible) {
			// Always show the share item as an action.
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when the playlist can be expanded, and a deferred
		// animation start is carried out once the item exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressStartPending) startRefreshAnimation();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	// Called right before the menu is shown, every time it is shown.
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Ticks the submenu entries that match the stored shuffle and repeat modes each time the
		// menu opens.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				int modeID = getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem modeItem = shuffleMenu.findItem(modeID);
				if (modeItem != null) modeItem.setChecked(true);
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				RepeatMode mode = getRepeatMode();
				int modeID = R.id.repeat_mode_off;
				switch (mode) {
				case ONE_TRACK:
					modeID = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					modeID = R.id.repeat_mode_all;
					break;
				default:
				case OFF:
					break;
				}
				MenuItem modeItem = repeatMenu.findItem(modeID);
				if (modeItem != null) modeItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handle the selection of an Options menu item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.share:
			// Sharing prefers the service's now playing text and shareable uri when its player is
			// prepared, even if it plays another list; otherwise the shown list's current item is
			// used, and the app name is the last fallback.
			String nowPlayingText = "";
			if (audioService != null && audioService.isPrepared()){
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
					nowPlayingText = getString(R.string.listening_to, trackTitle);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.hasShareableUri()) {
					if (nowPlayingText.length() > 0) nowPlayingText += " ";
					nowPlayingText += audioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem audioItem = playlist.getCurrentItem();
				nowPlayingText = buildNowPlayingText(audioItem);
			}
			if (nowPlayingText.length() == 0) {
				nowPlayingText = getString(R.string.listening_to, AccentColors.getAppName(this, accentColor));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
			startActivity(shareIntent);
			break;
		// The repeat entries act only with a playlist; without one the selection is passed on to
		// the superclass.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
			} else {
				result = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
			} else {
				result = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
			} else {
				result = false;
			}
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
			// The shuffle entries change the mode and still return false, so the superclass also
			// handles them.
			result = false;
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(ShuffleMode.SHUFFLE, null);
			result = false;
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.refresh:
			// Freeze the list position, expand the playlist, and add a progress animation.
			savePlaylistPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
		default:
			result = false;
			break;
		}
		if (!result) result = super.onOptionsItemSelected(item);
		return result;
	}

	/**
	 * Hands the manager a new playlist built with the stored modes and the resource array ids,
	 * asks it to save after expanding, and starts the refresh animation; PLAYLIST_EXPANDED, or an
	 * ERROR with ERROR_EXPANDING, stops it.
	 */
	private void expandPlaylist() {
		// Now start updating the lists.
		final Intent intent = new Intent("com.TalriVan.LaguKatholikMadahBakti.Audio349856.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio349856_PlaylistManager.class);

		PlaylistExpander builder = new PlaylistExpander(this);
		builder.path = "Audio349856/playlist_822267_633959_349856";
		builder.expandMode = PlaylistExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.activityClassName = this.getClass().getName();
		Audio349856_PlaylistManager.setCurrentPlaylist(builder.build());
		int filesID = R.array.Audio349856_track_files;
		int titlesID = R.array.Audio349856_track_titles;
		int descriptionsID = R.array.Audio349856_track_descriptions;
		int typesID = R.array.Audio349856_track_types;
		intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.FILES_RES_ID", filesID);
		intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.TITLES_RES_ID", titlesID);
		intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsID);
		intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.TRACK_TYPES_RES_ID", typesID);
		intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.FILENAME", "Audio349856_playlist.json");
		intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * The manager saves whatever playlist it holds, so the current one is handed to it before the
	 * intent is sent.
	 */
	private void savePlaylist() {
		// Fire off an intent to save the current playlist.
		Intent intent = new Intent("com.TalriVan.LaguKatholikMadahBakti.Audio349856.PlaylistManager.action.SAVE", null, this, Audio349856_PlaylistManager.class);
		intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.FILENAME", "Audio349856_playlist.json");
		Audio349856_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can restore the view hierarchy.
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The preferred player type is read on each start.
		playerType = PodcastPreferences.getPlayerType(this);

		// The activity is about to become visible. Bind to the audio service.
		if (!serviceBound && !serviceBindPending) {
			serviceBindPending = true;
			Intent intent = new Intent("com.TalriVan.LaguKatholikMadahBakti.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent("com.TalriVan.LaguKatholikMadahBakti.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Get events about service status, enabling us to update GUI components.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.TalriVan.LaguKatholikMadahBakti.broadcast.STATE_CHANGED");
			filter.addAction("com.TalriVan.LaguKatholikMadahBakti.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.TalriVan.LaguKatholikMadahBakti.broadcast.POSITION_CHANGED");
			filter.addAction("com.TalriVan.LaguKatholikMadahBakti.broadcast.TRACK_CHANGED");
			filter.addAction("com.TalriVan.LaguKatholikMadahBakti.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) this.registerReceiver(audioServiceReceiver, filter);
		}
		// Set up a receiver for set ringtone events.
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.TalriVan.LaguKatholikMadahBakti.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.TalriVan.LaguKatholikMadahBakti.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) this.registerReceiver(ringtoneReceiver, filter);
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.TalriVan.LaguKatholikMadahBakti.Audio349856.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.TalriVan.LaguKatholikMadahBakti.Audio349856.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.TalriVan.LaguKatholikMadahBakti.Audio349856.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.TalriVan.LaguKatholikMadahBakti.Audio349856.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.TalriVan.LaguKatholikMadahBakti.Audio349856.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) this.registerReceiver(playlistReceiver, filter);
		}
		// Brings the seek bar up to date at once in case the service is already bound.
		updateSeekBar();
	}

	/**
	 * Applies the playlist manager's results to the screen and the service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.TalriVan.LaguKatholikMadahBakti.Audio349856.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Hand the playlist to the service, if it isn't playing another list.
				boolean shouldPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// The stored modes are read first and written onto the new instance, so a loaded
				// list never overrides the user's repeat and shuffle choice.
				RepeatMode currentRepeatMode = getRepeatMode();
				ShuffleMode currentShuffleMode = getShuffleMode();
				// Get the new instance of the playlist from the manager.
				Playlist newPlaylist = Audio349856_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					// Keep the saved repeat and shuffle modes.
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					syncTracking(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded list is saved again; the expanded branch below does not call
					// savePlaylist.
					savePlaylist();
					if (shouldPlay) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused) {
						if (blinker != null) blinker.stop();
					}
				}
			} else if ("com.TalriVan.LaguKatholikMadahBakti.Audio349856.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Expand the playlist from the resources.
				expandPlaylist();
			} else if ("com.TalriVan.LaguKatholikMadahBakti.Audio349856.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Hand the playlist to the service, if it isn't playing another list.
				boolean shouldPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				RepeatMode currentRepeatMode = getRepeatMode();
				ShuffleMode currentShuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio349856_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					// Keep the saved repeat and shuffle modes.
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					syncTracking(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (shouldPlay) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.TalriVan.LaguKatholikMadahBakti.Audio349856.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do here.
			} else if ("com.TalriVan.LaguKatholikMadahBakti.Audio349856.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Stop the refresh animation if expanding failed.
				String statusString = intent.getStringExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case SET_RINGTONE_PERMISSIONS_REQUEST_RINGTONE:
		case SET_RINGTONE_PERMISSIONS_REQUEST_NOTIFICATION:
		// Codes 1 to 3 proceed only when the first result is granted, and act on the stored item
		// index.
		case SET_RINGTONE_PERMISSIONS_REQUEST_ALARM: {
			boolean proceed = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
			if (proceed) {
				switch (requestCode) {
				case SET_RINGTONE_PERMISSIONS_REQUEST_RINGTONE:
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case SET_RINGTONE_PERMISSIONS_REQUEST_NOTIFICATION:
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case SET_RINGTONE_PERMISSIONS_REQUEST_ALARM:
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
		}
		break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// Reset these.
		pendingPermissionType = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are restored here: after an expansion the list is expanded
		// again, after a save it is loaded with up to one day of age, and any other status does
		// nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			// Now see whether we need to load the playlist, or re-expand it.
			PlaylistStatus status = Audio349856_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAge = 86400000;
				loadPlaylist(maxAge);
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The running fetch is cancelled so its callback does not act on a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Save the current playlist if it is expandable.
		if (playlistExpandable && !Audio349856_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbind the audio service.
		if (serviceBound || serviceBindPending) {
			this.unbindService(audioConnection);
			serviceBound = false;
			serviceBindPending = false;
		}
		if (cacheBound) {
			this.unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			this.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			this.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			this.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The cached views are dropped so later calls look them up again.
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Be sure the information we need to reinitialize the activity is saved.
		super.onSaveInstanceState(outState);
		// These keys are the same ones onCreate reads back.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read only while the info dialog is showing.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		// A colour of -1 leaves the controls' background as it is; the text colour goes to
		// applyThemeColors, where -1 again means the toolbar theme's colour.
		if (color != -1) {
			toolbarColor = color;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) controls.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(textColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Handles the selection for one track.
	 * @param itemIndex
	 */
	@Override
	public void onTrackClick(int itemIndex) {
		// Negative indexes are ignored.
		if (itemIndex < 0) return;
		playTrackAt(itemIndex);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the context menu for a long touch on a track.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int itemIndex) {
		// Each entry's item id is the track index, and its group id picks the action in
		// onContextItemSelected: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
		if (playlist == null || !playlist.isValidIndex(itemIndex)) return;
		AudioItem item = playlist.getItem(itemIndex);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry also needs a phone radio.
		if (ringtoneMenuEnabled && hasTelephony()) {
			menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationMenuEnabled) menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
		if (alarmMenuEnabled) menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
		if (shareMenuEnabled) menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
	}

	/**
	 * Responds to user selections in the track context menu.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		final int itemID = menuItem.getItemId();
		// An item id of -1 carries no track index and is passed on to the superclass.
		if (itemID != -1) {
			switch (menuItem.getGroupId()) {
			// Groups 1 to 3 first make sure write settings is allowed, then ask for storage
			// permission, and only then set the sound.
			case 1:
				if (ringtoneMenuEnabled) {
					boolean canWrite = canWriteSettings();
					if (canWrite) {
						requestStoragePermissionThenSet(SET_RINGTONE_PERMISSIONS_REQUEST_RINGTONE, itemID);
					} else {
						requestWriteSettingsPermission(SET_RINGTONE_PERMISSIONS_REQUEST_RINGTONE, itemID);
					}
					return true;
				}
				break;
			case 2:
				if (notificationMenuEnabled) {
					boolean canWrite = canWriteSettings();
					if (canWrite) {
						requestStoragePermissionThenSet(SET_RINGTONE_PERMISSIONS_REQUEST_NOTIFICATION, itemID);
					} else {
						requestWriteSettingsPermission(SET_RINGTONE_PERMISSIONS_REQUEST_NOTIFICATION, itemID);
					}
					return true;
				}
				break;
			case 3:
				if (alarmMenuEnabled) {
					boolean canWrite = canWriteSettings();
					if (canWrite) {
						requestStoragePermissionThenSet(SET_RINGTONE_PERMISSIONS_REQUEST_ALARM, itemID);
					} else {
						requestWriteSettingsPermission(SET_RINGTONE_PERMISSIONS_REQUEST_ALARM, itemID);
					}
					return true;
				}
				break;
			case 4:
				// Share the track's now playing text with another app.
				if (shareMenuEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem item = playlist.getItem(itemID);
						if (item != null) {
							String nowPlayingText = buildNowPlayingText(item);
							if (nowPlayingText.length() == 0) {
								nowPlayingText = getString(R.string.listening_to, AccentColors.getAppName(this, accentColor));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
						return true;
					}
				}
				break;
			// Downloads go straight to the bound cache service, or as an intent to
			// AudioCacheService when it isn't bound; 11 plays the file when done, 12 only
			// downloads it.
			case 11:
				// Download this file and play it when done.
				if (playlist != null) {
					AudioItem item = playlist.getItem(itemID);
					if (item != null && item.isDownloadable() && !item.source.isLive()) {
						if (cacheService != null) {
							cacheService.download(item.uri, false, true);
						} else {
							Intent intent = new Intent("com.TalriVan.LaguKatholikMadahBakti.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.extra.FROM_URI", item.uri);
							intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.extra.AUTOPLAY", true);
							startService(intent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			case 12:
				// Download this file without playing it.
				if (playlist != null) {
					AudioItem item = playlist.getItem(itemID);
					if (item != null && item.isDownloadable() && !item.source.isLive()) {
						if (cacheService != null) {
							cacheService.download(item.uri, false, false);
						} else {
							Intent intent = new Intent("com.TalriVan.LaguKatholikMadahBakti.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.extra.FROM_URI", item.uri);
							intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.extra.AUTOPLAY", false);
							startService(intent);
						}
						return true;
					}
				}
				break;
			// Needs the bound cache service; otherwise nothing is cancelled.
			case 13:
				// Cancel queuing or downloading.
				if (playlist != null && cacheService != null) {
					AudioItem item = playlist.getItem(itemID);
					if (item != null) {
						cacheService.cancelDownload(item.uri);
						return true;
					}
				}
				break;
			case 14:
			case 15:
				// Start playing at the given item.
				playTrackAt(itemID);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop apply only to the track the service is playing from this list.
			case 16:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemID)) {
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(serviceIntent);
					return true;
				}
				break;
			case 17:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemID)) {
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
					return true;
				}
				break;
			// Rewinding the playing track seeks to zero and clears its stored progress; any other
			// track only has its stored progress cleared, which needs the cache service.
			case 18:
				// Rewind the item to its start.
				if (audioService != null && playlist != null) {
					boolean success = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemID)) {
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getItemKey(itemID), 0);
						}
						success = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getItemKey(itemID), 0);
						success = true;
					}
					if (success) {
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem item = playlist.getItem(itemID);
					if (item != null) {
						if (cacheService != null) {
							cacheService.deleteItem(item.uri);
						} else {
							Intent intent = new Intent("com.TalriVan.LaguKatholikMadahBakti.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.extra.FROM_URI", item.uri);
							startService(intent);
						}
						return true;
					}
				}
				break;
			// Dialog 3 is shown for the item, and its onPrepareDialog starts the metadata fetch.
			case 6:
				// Show information for this item.
				if (playlist != null) {
					AudioItem item = playlist.getItem(itemID);
					if (item != null) {
						item.source.isLive();
						trackInfoItem = item;
						showDialog(3);
					}
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
			}
			// Every case that breaks out of the switch still reports the selection as handled.
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

}

/*
 * Runs a music-player screen. It lists one playlist in a RecyclerView and controls playback
 * through a bound AudioService, while a bound AudioCacheService tracks downloads and per-track
 * playback state. onStart binds both services and registers three broadcast receivers. The service
 * connections either hand this screen's playlist to the player or adopt the player's copy, and the
 * receivers keep the title, seek bar, play and pause buttons and list rows in step with player and
 * playlist-manager broadcasts. Playlists are built directly from resource arrays or, when
 * expandable, through Audio349864_PlaylistManager load, expand and save requests whose result
 * comes back through a broadcast and a static getCurrentPlaylist hand-off. Shuffle and repeat
 * modes persist in shared preferences and are copied into both the local and the service playlist.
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

/**
 * The activity is its own click listener for the transport buttons and the adapter's listener for
 * row taps and row context menus, so PlaylistAdapter calls back into onTrackClick and
 * onCreateTrackContextMenu.
 */
public class Audio349864 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

    // Storage permission request codes
    private static final int FILE_SAVE_PERMISSION_REQUEST_RINGTONE = 1;
    /**
     * These codes serve two purposes: they are passed to ActivityCompat.requestPermissions, and
     * they are kept in pendingRequestCode. Both setSoundWithPermission and
     * onRequestPermissionsResult map them to a RingtoneManager sound type.
     */
    private static final int FILE_SAVE_PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int FILE_SAVE_PERMISSION_REQUEST_ALARM = 3;

    /**
     * Managed dialog ids for showDialog. onCreateDialog builds each dialog once, and
     * onPrepareDialog refreshes it on every show.
     */
    private static final int AUDIO_INFO_DIALOG_ID = 2;
    private static final int INFO_LOADING_DIALOG_ID = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult matches it and then
     * resumes the sound request stored in pendingRequestCode and pendingItemIndex.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Preference keys under getPrefs(). The stored values are enum constant names, which
     * getShuffleMode and getRepeatMode read back with valueOf.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    private static boolean enabled = true;
    /**
     * A single checker is shared by all instances. isParentReachable asks it about this activity
     * with the "material" argument.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means not resolved yet. onCreate fills it once from AccentColors, and it is later passed
     * to AccentColors.getAppName when share text falls back to the app name.
     */
    int defaultColor = -1;

    /**
     * The last text sent to the title view. It is saved across recreation and checked by the
     * Stopped and now-playing handlers to decide whether to blank the title.
     */
    private String statusText;
    /**
     * -1 in both fields means no ringtone, notification or alarm request is waiting. They are set
     * before any permission dialog so the request can resume after the dialog or the settings
     * screen returns.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is reused, so a new message replaces the text of the one on screen instead of
     * queueing another.
     */
    private Toast toast = null;

    private int toolbarSwatch;
    /**
     * Overwritten by applyColor at the end of onCreate and again whenever onToolbarSwatchReady
     * supplies a text color.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Toggled by each blink tick to alternate the current-time text between shown and hidden.
     */
    private boolean blinkVisible = false;

    // Used by showing track info
    View trackInfoView;
    /**
     * Scroll offset of the info dialog's ScrollView. onSaveInstanceState captures it, and
     * onPrepareDialog reapplies it with a posted scrollTo. It is reset to 0 whenever fresh info is
     * shown.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. It is set by the context-menu choice before the
     * loading dialog is shown and cleared when the fetch ends or is cancelled. It is saved as a
     * Parcelable so a recreated activity restarts the fetch.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task. It is kept so the loading dialog's cancel handler and onDestroy
     * can cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * True while the info dialog is up. The dialog's OK button and cancel listener clear it, so a
     * recreated activity does not reopen a dismissed dialog.
     */
    boolean showingTrackInfo;

    /**
     * The uri of a stream whose server gave no usable details. differsFromLastHtml compares
     * against it so that stream is not queried again. volatile makes a write from any thread
     * visible to the others.
     */
    volatile String lastBadHtml;

    /**
     * This screen's playlist. It may be replaced by the service's copy on connect, or by the
     * playlist manager's result on the loaded and expanded broadcasts.
     */
    private Playlist playlist;
    /**
     * Taken from the binder on connect. It stays null until then and is set back to null in
     * onDestroy.
     */
    private AudioService audioService;

    private boolean serviceBound = false;
    /**
     * serviceBinding is set before bindService so that onStart does not bind again while a
     * connection is pending. onStop unbinds when either flag is set.
     */
    private boolean serviceBinding = false;

    private AudioCacheStore expandTask;
    /**
     * When true, the next service connection or updateList starts the first track and clears the
     * flag.
     */
    private boolean refreshPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retaining;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recycler;
    private ImageButton pauseButton;
    private ImageButton playButton;

    /**
     * The Refresh action item. It is null until onCreateOptionsMenu finds it, and stays null when
     * the menu drops the item.
     */
    private MenuItem refreshItem;
    /**
     * Records a refresh animation requested before the options menu existed. onCreateOptionsMenu
     * starts the animation once refreshItem is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its Refresh item. It is true only when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;

    /**
     * Whether the playlist comes through the playlist manager's load and expand services rather
     * than straight from resource arrays. It controls loading in onCreate, onRestart and onStop.
     */
    private boolean playlistExpandable;

    // Context and options menu switches
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    /**
     * Unlike the context-menu switches above, this flag controls the Share item in the options
     * menu.
     */
    private boolean showShareMenu = true;

    /**
     * The cache reconciliation task started on each cache-service connection. onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Receivers are created and registered in onStart and unregistered and set to null in onStop,
     * so a null field means not registered.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * The no-argument Handler binds to the Looper of the thread that creates the activity, the
     * main thread, so runnables posted through it run on the UI thread.
     */
    private final Handler handler = new Handler();
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * The display rotation read in onCreate. It stays -1 when no display is available.
     */
    private int rotation = -1;

    /**
     * Connection to AudioService. On connect it reconciles this screen's playlist with the one the
     * service holds, then refreshes the seek bar and the mode indicators.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries the service in its serviceRef. Every later audioService call
            // depends on this assignment.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Runs now that audioService is set, so the bar is enabled if the service is already
            // on this playlist.
            updateSeekBar();

            // A service that is already paused makes the time text blink, matching what the Paused
            // broadcast does.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A non-empty service playlist that matches ours replaces the local object, so
                // list and service share one current index. A non-empty playlist that does not
                // match is left in the service unchanged.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Use the service's copy of our playlist
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                } else {
                    // The service has no playlist yet, give it ours
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }

                // Deferred start of the first track, requested through refreshPending before the
                // service was connected.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // Runs last so the shuffle and repeat icons reflect the modes after the playlist
            // hand-off above.
            updateIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. Each connection saves the cache under this screen's file
     * name and starts a new CacheSyncTask to bring cache entries in line with the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.requestSave("Audio349864_cache.dat");
            // A new task is created each time because an AsyncTask can execute only once.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.audio = Audio349864.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Cleared together with cacheBound when the cache service drops.
            expandTask = null;
        }
    };

    /**
     * Makes the current-time text blink while playback is paused. startBlinking and stopBlinking
     * drive the timer, and stopBlinking forces the text visible again.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                // blinkVisible starts false, so the first tick hides the time, the second shows
                // it, the third hides it again, and so on.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while playing, moving the bar and the time text. It reposts
     * itself only while isPlaying() is true, so the loop ends on its own when playback pauses or
     * stops.
     */
    private Runnable seekRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int currentPos = audioService.getPosition();
                String currentTimeString;

                // -1 from getPosition() means no position is known. The raw -1 still goes
                // to the seek bar, which clamps it to the bar's minimum, and the time text falls
                // back to 0:00.
                if (currentPos != -1) {
                    seekBar.setProgress(currentPos);
                    currentTimeString = TimeFormatter.format(currentPos);

                } else {
                    seekBar.setProgress(currentPos);
                    currentTimeString = "0:00";
                }

                setCurrentTime(currentTimeString);

                if (audioService.isPlaying()) {
                    // The delay is in milliseconds, so the position and time text refresh every
                    // second.
                    seekBar.postDelayed(seekRunnable, 1000);
                }
            }
        }
    };

    /**
     * Tapping a row plays the track at that adapter position.
     */
    @Override
    public final void onTrackClick(int adapterPosition) {
        // A negative position has no row behind it, so the tap is ignored.
        if (adapterPosition < 0) {
            return;
        }

        playTrack(adapterPosition);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each item's id carries the row position and its group id carries the action, which
     * onContextItemSelected switches on: 6 is track info, 1 ringtone, 2 notification sound, 3
     * alarm sound and 4 share. Out-of-range positions produce no menu entries.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {
                // The info entry is offered only when there is an item to describe. A null item
                // gets the generic header instead.
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);

            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs a phone radio. hasPhoneRadio also returns true when no
            // TelephonyManager is available.
            if (showRingtoneOption && hasPhoneRadio()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (showNotificationOption) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmOption) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareOption) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio349864_activity_title);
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
        // The allowed parent activity class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * On return from the system write-settings screen, the stored request goes straight on to the
     * storage-permission step if writing is now allowed. Otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both pending values must still be set. A request cancelled from the confirm
                // dialog reset them to -1.
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the music-control buttons by view id. Playback commands go to the service as
     * startService intents built from the service's own action strings.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            // Play hands the service this playlist and starts it at the playlist's current index,
            // or at 0 when there is no playlist. Nothing happens before the service is connected.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    int trackIndex = 0;

                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }

                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    serviceIntent.putExtra("com.TalriVan.LaguKatholikMadahBakti.extra.TRACK_INDEX", trackIndex);
                    // The player-type extra is sent as 0 here and in onStart.
                    serviceIntent.putExtra("com.TalriVan.LaguKatholikMadahBakti.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

            } else if (id == R.id.prev) {
                // When the service is playing this playlist, the service moves to the previous
                // track. Otherwise only the local cursor moves, and the list is redrawn to mark
                // the new current row.
                if (isPlayingPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);

                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.next) {
                // Mirrors the previous button. Without service playback, the playlist cursor
                // advances with reason MANUAL.
                if (isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);

                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.indicator_shuffle) {
                // SEQUENTIAL turns shuffle on. Any other mode turns it back to SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));

                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                // Each tap steps the repeat mode through a cycle: OFF to ONE_TRACK, ONE_TRACK to
                // ALL_TRACKS, and ALL_TRACKS back to OFF, with a toast naming the new mode.
                Playlist.RepeatMode currentMode = getRepeatMode();

                switch (currentMode) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;

                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;

                    default:
                        return;
                }
            }
        }
    }

    /**
     * Handles context-menu choices by group id. For each group the item id is used as the playlist
     * index, matching how onCreateTrackContextMenu passes the row position as the id. Groups with
     * no case here go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // An item id of -1 carries no position, so such items are left to super.
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (showRingtoneOption) {
                        // With WRITE_SETTINGS allowed (always true below API 23), the request goes
                        // to the storage-permission step. Otherwise the user is first sent to the
                        // system screen, and onActivityResult resumes the request.
                        if (canWriteSettings()) {
                            setSoundWithPermission(FILE_SAVE_PERMISSION_REQUEST_RINGTONE, itemId);

                        } else {
                            requestWriteSettings(FILE_SAVE_PERMISSION_REQUEST_RINGTONE, itemId);
                        }
                    }
                    break;

                case 2:
                    if (showNotificationOption) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(FILE_SAVE_PERMISSION_REQUEST_NOTIFICATION, itemId);

                        } else {
                            requestWriteSettings(FILE_SAVE_PERMISSION_REQUEST_NOTIFICATION, itemId);
                        }
                    }
                    break;

                case 3:
                    if (showAlarmOption) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(FILE_SAVE_PERMISSION_REQUEST_ALARM, itemId);

                        } else {
                            requestWriteSettings(FILE_SAVE_PERMISSION_REQUEST_ALARM, itemId);
                        }
                    }
                    break;

                // Shares one row as plain text built by formatTrackText. For example, a title of
                // "Ave" with album "X" becomes the listening_to string filled with "Ave (X)".
                case 4:
                    if (showShareOption) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);

                            if (audioItem != null) {
                                String trackText = formatTrackText(audioItem);
                                String shareText = trackText;

                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AccentColors.getAppName(this, defaultColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);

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

                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null) {
                            // Store the pending item so we can use it in the
                            // dialog prepare callback
                            pendingItem = audioItem;
                            // showDialog builds the loading dialog once through onCreateDialog,
                            // then calls onPrepareDialog on each show, and that is where the
                            // metadata fetch starts.
                            showDialog(INFO_LOADING_DIALOG_ID);
                        }
                    }
                    break;

                // Downloads the track and plays it when done. Live streams and items that are not
                // downloadable are skipped. The call goes straight to the bound cache service, or
                // as an intent that starts the service when it is not bound.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            boolean autoPlay = true;

                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, autoPlay);

                            } else {
                                Intent cacheIntent = new Intent("com.TalriVan.LaguKatholikMadahBakti.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.TalriVan.LaguKatholikMadahBakti.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.TalriVan.LaguKatholikMadahBakti.extra.AUTOPLAY", autoPlay);
                                startService(cacheIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                // Same download path as group 11, but with autoplay off, so the file is only
                // cached.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            boolean autoPlay = false;

                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, autoPlay);

                            } else {
                                Intent cacheIntent = new Intent("com.TalriVan.LaguKatholikMadahBakti.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.TalriVan.LaguKatholikMadahBakti.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.TalriVan.LaguKatholikMadahBakti.extra.AUTOPLAY", autoPlay);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service. There is no intent fallback here.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Both groups play the chosen row through playTrack.
                case 14:
                case 15:
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pauses only when the row is the current track of the playlist the service holds.
                // Rows from other playlists are ignored.
                case 16:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;

                // Restarts a track from the beginning. For the current service track, playback
                // seeks to 0 and any saved progress is zeroed. For other rows, only the saved
                // progress in the cache is zeroed. The list redraws only when one of these
                // happened.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean notify = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            notify = true;
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemKey(itemId), 0);
                            }

                        } else if (cacheService != null) {
                            notify = true;
                            cacheService.setProgress(playlist.getItemKey(itemId), 0);
                        }

                        if (notify) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the track's cached file, using the bound service when available and
                // otherwise an intent with the DELETE action.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);

                            } else {
                                Intent cacheIntent = new Intent("com.TalriVan.LaguKatholikMadahBakti.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.TalriVan.LaguKatholikMadahBakti.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            // Every handled group reports the selection as consumed, even when a guard above
            // skipped all work.
            return true;

        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Builds the screen: it inflates the music controls, wires the buttons, sets up the list,
     * restores saved dialog and refresh state, and starts or defers playlist loading according to
     * playlistExpandable and the playlist manager's current activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio349864_activity_title);

        // The controls are inflated into a ViewStub. setInflatedId(-1) passes View.NO_ID, so the
        // inflated root keeps whatever id the music_controls layout gives it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only when still null. updatePlayButtons looks them up the same
        // way later.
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

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recycler = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells the RecyclerView that changes to its rows do not change its own
        // dimensions, so adapter updates skip a relayout of the list itself.
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = AccentColors.getDefaultColor(this);
        }

        boolean restoringTrackInfo;

        // Restores state written by onSaveInstanceState. The keys must match that method exactly,
        // including "LastBad7Html".
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // A fetch that was in progress counts as restoring track info. This forces the maxAge
            // of 0 below, so a stored playlist is accepted at any age while the dialog is rebuilt.
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }

            // Track info
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // The saved status text is put back into the title view before any broadcast arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        } else {
            restoringTrackInfo = false;
        }

        refreshPending = false;

        // If the playlist manager is already loading or expanding, the playlist arrives through a
        // broadcast from that run. Otherwise the source is decided here.
        if (!Audio349864_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio349864_track_types, R.array.Audio349864_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Load a saved playlist of any age while track info is being shown
                long maxAge = !showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;
                // For example, a fresh launch asks for a stored playlist no older than 86400000
                // ms, which is 24 hours. A restore with the info dialog open passes 0.
                loadPlaylistService(maxAge);

            } else {
                // A playlist that is not expandable is built synchronously from the resource
                // arrays, with the saved shuffle and repeat modes, and attached to the list at
                // once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio349864/playlist_822267_633959_349864";
                builder = builder.fromResources(this, R.array.Audio349864_track_files, R.array.Audio349864_track_titles, R.array.Audio349864_track_descriptions, R.array.Audio349864_track_types);
                builder.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;

                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();

                builder.activityClassName = getClass().getName();
                playlist = builder.build();
                updateList();
            }

        } else {
            // Only a fresh start recomputes the flags. A restored activity keeps the values read
            // from the bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio349864_track_types, R.array.Audio349864_track_files);
            }

            // The manager is still expanding, so the refresh spinner runs until the
            // PLAYLIST_EXPANDED or error broadcast stops it.
            if (Audio349864_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Allow adjusting device volume using the volume controls
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAd = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The content ad is loaded into its container here, and again in onDelayedAdLoad.
        AdManager.loadContentAd(this, contentAd);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyColor take the text color from the toolbar theme before any swatch is
        // known.
        applyColor(-1);
    }

    /**
     * Builds the managed dialogs. The info dialog's view is kept in trackInfoView because
     * onPrepareDialog fills it and onSaveInstanceState reads its scroll offset.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog retVal;

        switch (id) {
            case AUDIO_INFO_DIALOG_ID:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                retVal = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            // An indeterminate progress dialog is shown while metadata loads. Cancelling it
            // cancels the running task and removes the dialog, so the next showDialog builds a new
            // one.
            case INFO_LOADING_DIALOG_ID:
                ProgressDialog retrievingTrackDialog = new ProgressDialog(this);
                retrievingTrackDialog.setMessage(getString(R.string.getting_track_info));
                retrievingTrackDialog.setIndeterminate(true);

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // The cancel has effect only while a task is running. Without a task the
                        // dialog is cancelled but not removed.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(INFO_LOADING_DIALOG_ID);
                        }
                    }
                };

                retrievingTrackDialog.setOnCancelListener(cancelListener);
                retVal = retrievingTrackDialog;
                break;

            default:
                retVal = super.onCreateDialog(id);
                break;
        }

        return retVal;
    }

    /**
     * Inflates the options menu. This is the first point where refreshItem can be found, so a
     * refresh animation requested earlier through startProgressWhenReady starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareMenu) {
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

        // Only expandable playlists keep the Refresh action. Otherwise the item is removed and
        // refreshItem cleared, so the refresh animation methods do nothing.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshAnimation();
            }

        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAd = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAd);
    }

    /**
     * Cancels any metadata fetch and drops the service reference after the base class tears down.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;
    }

    /**
     * Handles option-menu items. handled stays false for unknown ids and for the shuffle items, so
     * those are also passed to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This item only reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding, so updateList can scroll back
                // once the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(newMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newMode, null);
                    handled = true;
                }
                break;

            // The share text comes first from the service's now-playing text and shareable uri.
            // Without a prepared service it comes from the local playlist's current item, and
            // failing both from the app name. For example, now-playing "Song" with shareable uri
            // "a.mp3" gives the listening_to string for "Song" followed by " a.mp3".
            case R.id.share:
                String shareText = "";

                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();

                    // The no_track text is not worth sharing, so it leaves shareText empty.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += currentItem.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = formatTrackText(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AccentColors.getAppName(this, defaultColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(newMode, null);
                break;

            case R.id.shuffle_mode_on:
                newMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(newMode, null);
                break;

            // Stop is sent only when the service is connected, yet the item is reported handled
            // either way.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            default:
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;

            } else {
                return false;
            }
        }

        return true;
    }

    /**
     * Saves the first fully visible row, the playback state and the current track on every pause,
     * so updateList can restore the scroll later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        retaining = false;
    }

    /**
     * Fills a managed dialog just before it shows. The info dialog gets its text sections. The
     * loading dialog starts the metadata fetch suited to the pending item: a stream query, an
     * asset read or a file read.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == AUDIO_INFO_DIALOG_ID) {
            // Returns early when no info is meant to show or the view is not built yet, leaving
            // the dialog's previous contents.
            if (!showingTrackInfo) {
                return;
            }

            if (trackInfoView == null) {
                return;
            }

            TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);

            if (view != null) {
                // An empty or null title falls back to the track_has_no_title string.
                String titleTxt = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                view.setText(titleTxt);
            }

            // Each section has a heading, a divider line and a text view. All three show when the
            // text is non-empty and all three are hidden otherwise. The same pattern repeats for
            // album, year, stream stats and description.
            View separator = trackInfoView.findViewById(R.id.artist_heading);
            View separator2 = trackInfoView.findViewById(R.id.artist_line);
            TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (separator != null) {
                    separator.setVisibility(View.VISIBLE);
                }

                if (separator2 != null) {
                    separator2.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }

            } else {
                if (separator != null) {
                    separator.setVisibility(View.GONE);
                }

                if (separator2 != null) {
                    separator2.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            separator = trackInfoView.findViewById(R.id.album_heading);
            separator2 = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);

            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (separator != null) {
                    separator.setVisibility(View.VISIBLE);
                }

                if (separator2 != null) {
                    separator2.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }

            } else {
                if (separator != null) {
                    separator.setVisibility(View.GONE);
                }

                if (separator2 != null) {
                    separator2.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            separator = trackInfoView.findViewById(R.id.year_heading);
            separator2 = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);

            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (separator != null) {
                    separator.setVisibility(View.VISIBLE);
                }

                if (separator2 != null) {
                    separator2.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }

            } else {
                if (separator != null) {
                    separator.setVisibility(View.GONE);
                }

                if (separator2 != null) {
                    separator2.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            separator = trackInfoView.findViewById(R.id.shoutcast_heading);
            separator2 = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

            // This section holds the stream statistics from setTrackInfo. Asset and file tracks
            // set it to "", so it stays hidden for them.
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (separator != null) {
                    separator.setVisibility(View.VISIBLE);
                }

                if (separator2 != null) {
                    separator2.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }

            } else {
                if (separator != null) {
                    separator.setVisibility(View.GONE);
                }

                if (separator2 != null) {
                    separator2.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            separator = trackInfoView.findViewById(R.id.description_heading);
            separator2 = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);

            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (separator != null) {
                    separator.setVisibility(View.VISIBLE);
                }

                if (separator2 != null) {
                    separator2.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    // The scroll is posted so it runs after the new text is laid out. Scrolling
                    // earlier would be clamped to the old content height.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                    if (scrollView != null) {
                        Runnable runnable = new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        };
                        scrollView.post(runnable);
                    }

                    return;
                }

            } else {
                if (separator != null) {
                    separator.setVisibility(View.GONE);
                }

                if (separator2 != null) {
                    separator2.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

        } else if (id == INFO_LOADING_DIALOG_ID) {
            // Starts the fetch for the pending item. Each path sets infoTask so the cancel handler
            // and onDestroy can stop it, and each result reaches the UI thread through a handler
            // post.
            final AudioItem trackItem = pendingItem;

            if (trackItem != null) {
                // Live streams are queried for server statistics unless the uri equals
                // lastBadHtml.
                if (trackItem.source.isLive()) {
                    // Only query the stream server when the URL is not known to be bad
                    if (differsFromLastHtml(trackItem.uri)) {
                        pendingItem = trackItem;

                        // The listener shows the result and keeps a URL whose server sent no
                        // usable stats, so the check above skips it next time.
                        StreamMetadataTask.DownloadListener listener = new Audio349864DownloadListener(this, trackItem);

                        StreamMetadataTask task = new StreamMetadataTask(listener);
                        infoTask = task;
                        // Stream details are fetched by StreamMetadataTask. Its result reaches
                        // showTrackInfo, which posts to the UI thread.
                        task.execute(new String[]{trackItem.uri});
                        return;
                    }

                    // A uri already known to return nothing skips the network and shows only the
                    // title and description, because setTrackInfo treats the shared empty result
                    // as no details.
                    showTrackInfo(trackItem, TrackMetadata.empty());
                    return;
                }

                pendingItem = trackItem;

                // Shared callback for the asset and file tasks. It clears the pending state and
                // posts to the UI thread, where it replaces the loading dialog with the info
                // dialog.
                TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override
                    public final void onTrackInfo(final TrackMetadata metadata) {
                        infoTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(INFO_LOADING_DIALOG_ID);
                                    // The metadata title wins when present. Otherwise the playlist
                                    // item's title is used.
                                    trackInfoTitle = metadata.title != null && metadata.title.length() > 0 ? metadata.title : trackItem.title;
                                    trackInfoAlbum = metadata.album;
                                    trackInfoArtist = metadata.artist;
                                    trackInfoYear = metadata.year;
                                    // Asset and file tracks have no stream statistics, so that
                                    // section stays hidden.
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = trackItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(AUDIO_INFO_DIALOG_ID);
                                }
                            });
                        }
                    }
                };

                // Asset tracks are opened through AssetManager.openFd and read by
                // AssetMetadataTask.
                if (trackItem.isAsset()) {
                    AssetMetadataTask infoLoadTask = new AssetMetadataTask(listener);
                    infoTask = infoLoadTask;

                    try {
                        String assetFilename;

                        String fileName = trackItem.uri;
                        // Asset tracks are stored under the playlist folder when one is set.
                        // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3".
                        // A dialog restored before the playlist arrives uses the screen's own folder.
                        String audioDirectory = (playlist != null) ? playlist.folder : "Audio349864/playlist_822267_633959_349864";

                        // An empty or null folder means the uri is already the asset path.
                        if (audioDirectory != null && !"".equals(audioDirectory)) {
                            assetFilename = audioDirectory + "/" + fileName;

                        } else {
                            assetFilename = fileName;
                        }

                        // openFd throws IOException when the asset is missing or cannot be opened
                        // as a file descriptor, which leads to the catch below.
                        infoLoadTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFilename)});
                        return;

                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            Runnable runnable = new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(trackItem, null);
                                }
                            };
                            handler.post(runnable);
                        }

                        return;
                    }
                }

                // Tracks that are neither streams nor assets are read by FileMetadataTask from their
                // URI.
                FileMetadataTask loader = new FileMetadataTask(listener);
                infoTask = loader;
                loader.execute(new String[]{trackItem.uri});
                return;
            }

            // With no pending item the fetch cannot start. The loading dialog is removed in a
            // posted runnable so it closes after the current show finishes.
            if (handler != null) {
                Runnable runnable = new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(INFO_LOADING_DIALOG_ID);
                    }
                };
                handler.post(runnable);
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes before the menu
     * opens. Any shuffle mode other than SEQUENTIAL counts as on.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);

        if (shuffleModeMenu != null) {
            SubMenu shuffleSubmenu = shuffleModeMenu.getSubMenu();

            if (shuffleSubmenu != null) {
                int id = R.id.shuffle_mode_off;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_on;
                }

                MenuItem shuffleModeItem = shuffleSubmenu.findItem(id);

                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);

        if (repeatModeMenu != null) {
            SubMenu repeatSubmenu = repeatModeMenu.getSubMenu();

            if (repeatSubmenu != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    default:
                        break;
                }

                MenuItem repeatModeItem = repeatSubmenu.findItem(id);

                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Resumes a sound request after the storage-permission prompt. An empty grantResults array,
     * which a cancelled prompt can produce, counts as denied. The pending values are cleared
     * afterwards whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case FILE_SAVE_PERMISSION_REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case FILE_SAVE_PERMISSION_REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case FILE_SAVE_PERMISSION_REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * When the screen returns from the background with an expandable playlist, the ad is
     * refreshed. A playlist the manager reports as EXPANDED is expanded again, and a SAVED one is
     * reloaded if no older than 24 hours. Other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio349864_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400000L;
                loadPlaylistService(maxAge);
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

    /**
     * Marks that the activity is being recreated with retained state.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the state that onCreate reads back. The dialog's scroll offset is captured only while
     * the info dialog is showing and its view exists.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            // The item must be a Parcelable for putParcelable. onCreate restarts the fetch from
            // it.
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);

            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services, registers the three receivers and refreshes the seek bar each time the
     * screen becomes visible. onStop undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Both flags are checked so a bind started by playTrack or an earlier onStart is not
        // repeated.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent startIntent = new Intent("com.TalriVan.LaguKatholikMadahBakti.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.TalriVan.LaguKatholikMadahBakti.extra.PLAYER_TYPE", 0);

            // BIND_AUTO_CREATE creates the service if needed. The START action only affects later
            // onStartCommand calls, since binding alone does not deliver it.
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            bindService(new Intent("com.TalriVan.LaguKatholikMadahBakti.AudioCache.action.START",
                    null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Add receivers
        if (audioReceiver == null) {
            // Player broadcasts carry the default category, which the filter must list to match
            // them.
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
            IntentFilter filter = new IntentFilter("com.TalriVan.LaguKatholikMadahBakti.Audio349864.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.TalriVan.LaguKatholikMadahBakti.Audio349864.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.TalriVan.LaguKatholikMadahBakti.Audio349864.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.TalriVan.LaguKatholikMadahBakti.Audio349864.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.TalriVan.LaguKatholikMadahBakti.Audio349864.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Check and start the seek bar, if needed, and configure its listener
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the sync task, unbinds both services and unregisters the receivers while the
     * activity is still attached.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio349864_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistState();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Clearing these views makes the next updateSeekBar look them up again and, because
        // titleView is null, reload the now-playing title.
        titleView = null;
        seekBar = null;

        // Stops the spinner and clears startProgressWhenReady, so a restart does not resume a
        // stale animation.
        stopRefreshAnimation();
    }

    /**
     * A toolbar color of -1 means no swatch, and the controls keep their background. The text
     * color is always passed to applyColor.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        if (toolbarColor != -1) {
            toolbarSwatch = toolbarColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarSwatch);
            }
        }

        applyColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Lower-casing "Audio" gives "audio", so the result is "audio_event".
     */
    static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display-name string. Any other type throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getSoundTypeName(int type) {
        int resourceId;

        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resourceId);
    }

    /**
     * Fills the info fields for a stream. With real details, the title gets the stream title
     * appended after a blank line, and the stats section lists status, listeners and bitrate.
     * Without details, the title is the item's and the stats section is empty so it stays hidden.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata result) {
        String line;

        // TrackMetadata.empty() is compared by reference. The shared empty result or null means
        // no server details were found.
        if (result != null && result != TrackMetadata.empty()) {
            String nl = System.getProperty("line.separator");

            // For example, item title "Radio" with stream title "Morning" becomes "Radio", two
            // line separators, then "Morning". An empty stream title leaves just "Radio".
            trackInfoTitle = result.getStreamTitle().length() > 0 ? item.title + nl + nl + result.getStreamTitle() : item.title;

            StringBuilder sb = new StringBuilder();
            // Any non-zero status is reported as online, and 0 as offline.
            sb.append(getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
            sb.append(nl);
            sb.append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners));
            sb.append(nl);
            sb.append(getString(R.string.metadata_peak_listeners, result.peakListeners));
            sb.append(nl);
            sb.append(getString(R.string.metadata_max_listeners, result.maxListeners));
            sb.append(nl);
            sb.append(getString(R.string.metadata_bitrate, result.bitrate));
            line = sb.toString();

        } else {
            trackInfoTitle = item.title;
            line = "";
        }

        trackInfoShoutcast = line;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    void clearPendingTrackInfo() {
        infoTask = null;
        pendingItem = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    void refreshControls() {
    }

    /**
     * Delivers a fetch result to the info dialog. The pending state is cleared at once on the
     * calling thread, and the dialog swap is posted so it runs on the UI thread even when the
     * caller is a background listener.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata result) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            Runnable runnable = new Runnable() {
                @Override
                public final void run() {
                    removeDialog(INFO_LOADING_DIALOG_ID);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(AUDIO_INFO_DIALOG_ID);
                    differsFromLastHtml(item.uri);
                }
            };

            handler.post(runnable);
        }
    }

    /**
     * True when the uri is non-null and not the last uri recorded as giving no stream details. For
     * example, with lastBadHtml null, "a" gives true. A null uri always gives false, so such
     * streams are never queried.
     */
    private boolean differsFromLastHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * True only when the cache service is bound, the uri is non-empty and the file at the cache's
     * path for that uri exists on disk.
     */
    private boolean isCached(String uri) {
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Builds share text: the title, then the album, artist and year present, comma-separated in
     * parentheses, then the uri when it is shareable. For example, title "Ave", album "X" and year
     * "1990" give "Ave (X, 1990)". An item with no title uses its uri. The result is always
     * wrapped in the listening_to string.
     */
    private String formatTrackText(AudioItem audioItem) {
        String text = "";

        if (audioItem != null) {
            String title = audioItem.title;

            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    text = title + " (";

                    if (hasAlbum) {
                        text += album;

                        if (hasArtist) {
                            text += ", " + artist;
                        }

                        if (hasYear) {
                            text += ", " + year;
                        }

                    } else if (hasArtist) {
                        text += artist;

                        if (hasYear) {
                            text += ", " + year;
                        }

                    } else if (hasYear) {
                        text += year;
                    }

                    text += ")";

                } else {
                    text = title;
                }

                if (audioItem.hasShareableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += audioItem.uri;
                }

            } else {
                String url = audioItem.uri;

                if (url != null && url.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Devices without a TelephonyManager are treated as having a phone radio. Only PHONE_TYPE_NONE
     * counts as no radio.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True when the service is connected and holds a playlist matching this one. Service controls
     * and broadcast handling are gated on this.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Saves the scroll row into the activity's own preferences, separate from the mode preferences
     * in getPrefs. commit writes synchronously, so the value is stored before onPause returns.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();

            // -1 means no row is fully visible, for example an empty list, so the list restores to
            // the top.
            if (position == -1) {
                position = 0;
            }

            // Save list position
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);

            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();

                if (editor != null) {
                    editor.putInt("listIndex", position);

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
     * Second step of a sound request: it makes sure WRITE_EXTERNAL_STORAGE is granted, then starts
     * setSound. When Android asks for a rationale, a confirm dialog comes first. The grant result
     * arrives later in onRequestPermissionsResult.
     */
    private void setSoundWithPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                // pendingRequestCode is used as the request code so
                                // onRequestPermissionsResult can tell which sound type was asked
                                // for.
                                ActivityCompat.requestPermissions(Audio349864.this, permissions, pendingRequestCode);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };

                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, listener, cancelListener);
                return;
            }

            String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            ActivityCompat.requestPermissions(this, permissions, requestCode);

        } else {
            // Permission is already held, so the sound is set at once and the pending values are
            // cleared.
            switch (requestCode) {
                case FILE_SAVE_PERMISSION_REQUEST_RINGTONE:
                    setSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case FILE_SAVE_PERMISSION_REQUEST_NOTIFICATION:
                    setSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case FILE_SAVE_PERMISSION_REQUEST_ALARM:
                    setSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Applies a shuffle mode to the local and service playlists, updates the icon, stores the mode
     * name and shows the optional message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            // The service copy is shuffled only when it does not already share its order with the
            // local playlist, so a playlist shuffled just above is not shuffled a second time.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.sharesOrderWith(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // Save the new state
        SharedPreferences settings = getPrefs();

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Asks the playlist manager to expand and then save the playlist. The builder is placed in the
     * manager's static slot before the intent goes out, and the result returns through the
     * PLAYLIST_EXPANDED broadcast, which stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.TalriVan.LaguKatholikMadahBakti.Audio349864.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio349864_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio349864/playlist_822267_633959_349864";

        builder.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();

        builder.activityClassName = getClass().getName();

        Audio349864_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.FILES_RES_ID", R.array.Audio349864_track_files);
        expandIntent.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio349864_track_titles);
        expandIntent.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio349864_track_descriptions);
        expandIntent.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio349864_track_types);
        expandIntent.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.FILENAME", "Audio349864_playlist.json");
        expandIntent.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        startRefreshAnimation();
    }

    /**
     * Both buttons use the same click listener, which tells them apart by the which argument. Back
     * or an outside touch goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Asks the manager to load the stored playlist file when it is no older than maxAgeMillis. The
     * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an
     * expansion.
     */
    private void loadPlaylistService(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.TalriVan.LaguKatholikMadahBakti.Audio349864.PlaylistManager.action.LOAD", null, this,
                Audio349864_PlaylistManager.class);
        loadIntent.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.FILENAME", "Audio349864_playlist.json");
        loadIntent.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Attaches the current playlist to the list. The adapter is created on first use and has its
     * playlist swapped afterwards. The list then scrolls to the row saved by saveListPosition.
     */
    private void updateList() {
        if (recycler == null) {
            return;
        }

        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio349864));

        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore scroll position
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);

        if (settings != null) {
            int position = settings.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        // A pending refresh starts the first track only when the service is stopped, or paused on
        // a different playlist. A paused copy of this same playlist keeps its place.
        if (refreshPending && playlist != null && audioService != null) {
            // Start from the first track if the service is stopped, or paused
            // on another playlist
            boolean same = playlist.isSamePlaylist(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                playTrack(0);
            }

            refreshPending = false;
        }
    }

    /**
     * Plays a track by index. The local playlist's current index is set first, so the list marks
     * the row even when the service is not connected yet.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem audioItem = null;

        if (adapter != null) {
            audioItem = adapter.getItem(trackIndex);
        }

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.TalriVan.LaguKatholikMadahBakti.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);

            // So updateSeekBar() will refresh the track title
            titleView = null;

            // Without a bound service, the same play intent is used to bind, so the connection
            // callback can reconcile playlists once it arrives.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);

            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Preferences file shared by the shuffle and repeat modes, separate from the activity-private
     * file that holds list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.TalriVan.LaguKatholikMadahBakti.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF when none is stored. valueOf throws
     * IllegalArgumentException for a stored name that matches no constant. The playlist and
     * service fallbacks apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        // Restore the state
        SharedPreferences settings = getPrefs();

        if (settings != null) {
            String modeString = settings.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeString);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;

            } else if (audioService != null) {
                mode = audioService.getRepeatMode();

            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same pattern as getRepeatMode, for the shuffle mode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        // Restore the state
        SharedPreferences settings = getPrefs();

        if (settings != null) {
            String modeString = settings.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeString);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;

            } else if (audioService != null) {
                mode = audioService.getShuffleMode();

            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Settings.System.canWrite exists from API 23. Below it, writing settings needs no runtime
     * grant, so the result is true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * First step of a sound request when settings cannot be written. After confirmation it opens
     * the system write-settings screen for this package, and onActivityResult continues from the
     * stored pending values.
     */
    private void requestWriteSettings(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent permissionIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        permissionIntent.setData(Uri.parse("package:com.TalriVan.LaguKatholikMadahBakti"));
                        startActivityForResult(permissionIntent, REQUEST_WRITE_SETTINGS);
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, okListener, cancelListener);
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping playback in place. If the
     * service's playlist is the same list but not equal to ours, the loaded copy's current index
     * is pointed at the service's current track. Either way the loaded copy takes the service's
     * playback state.
     */
    private void syncServicePlaylist(Playlist loaded) {
        if (audioService != null && loaded != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.validate();

                // Playlist.validate() runs first so that the isEqualTo() and
                // isSamePlaylist() checks below compare on a fresh basis.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service playlist that is a different list entirely is left alone, and the
                    // loaded copy is not given to the service.
                    if (!servicePlaylist.isSamePlaylist(loaded)) {
                        return;
                    }

                    // Find the current track in the loaded playlist, first by
                    // the service's playlist index
                    int index = servicePlaylist.getCurrentIndex();

                    // Tries three ways to locate the current track in turn: the service playlist's
                    // index when it still points at the service's current item, then the item
                    // itself in the loaded list, then the item's uri. For example, if the service
                    // is on index 4 but that slot holds another item, and the current item sits at
                    // 7 in the loaded list, index becomes 7.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        // Then by the current track itself, or by its file name
                        AudioItem audioItem = audioService.getCurrentItem();

                        if (audioItem != null) {
                            index = loaded.indexOf(audioItem);

                            if (index == -1) {
                                index = loaded.indexOfUri(audioItem.uri);
                            }

                        } else {
                            index = -1;
                        }
                    }

                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }

                // Take over the service's playback state
                loaded.state = audioService.getState();
            }

            audioService.setPlaylist(loaded);
            audioService.startIndex = 0;
        }
    }

    /**
     * Saves the playlist through the manager. The playlist goes in the static slot because the
     * SAVE intent carries only the file name.
     */
    private void savePlaylistState() {
        Intent saveIntent = new Intent("com.TalriVan.LaguKatholikMadahBakti.Audio349864.PlaylistManager.action.SAVE", null, this,
                Audio349864_PlaylistManager.class);
        saveIntent.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.FILENAME", "Audio349864_playlist.json");
        Audio349864_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void setCurrentTime(String currentTimeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    /**
     * Applies a repeat mode to the service and the local playlist, updates the icon, stores the
     * mode name and shows the optional message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        // Save the new state
        SharedPreferences settings = getPrefs();

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sends one track to SetRingtoneService as the given sound type. It refuses, with a toast,
     * when external storage is not mounted, there is no playlist, the index is invalid, the track
     * is a live stream, or a ringtone is asked for on a device without a phone radio.
     */
    private void setSound(int position, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    if (!item.source.isLive()) {
                        // Ringtones can't be set on devices without a phone radio
                        if (hasPhoneRadio() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.TalriVan.LaguKatholikMadahBakti.SetRingtoneService.AUDIO_ITEM", item);
                            // The folder goes with the item so the service can locate asset tracks
                            // the same way the info lookup does.
                            ringtoneIntent.putExtra("com.TalriVan.LaguKatholikMadahBakti.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.TalriVan.LaguKatholikMadahBakti.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(ringtoneIntent);

                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                    .show();
                        }

                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }

                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * statusText is recorded even when no title view exists, so it can be saved and restored
     * later.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    /**
     * Empty or null text shows nothing. The shared Toast is created on first use.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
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
     * Expands the Refresh action view to show progress. Without the menu item, it only sets
     * startProgressWhenReady so onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        boolean deferredAnimation = true;

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            deferredAnimation = false;
        }

        // Without a menu item yet, start once the options menu is created
        startProgressWhenReady = deferredAnimation;
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Does nothing until currentTimeView has been looked up, so blinking can only be stopped after
     * the time text has been set once.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts the bar and the time text back to zero, as the Stopped broadcast handler requires.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * Both icons reflect the stored modes, not the playlist objects.
     */
    private void updateIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * SHUFFLE tints the icon in the active color. SEQUENTIAL and any other mode get the shuffle
     * icon in the inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        int color = inactiveColor;
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shows exactly one of play and pause. Playing counts only when the service is on this
     * playlist, so another playlist's playback leaves Play visible here.
     */
    private void updatePlayButtons(boolean playing) {
        playing = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);

            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);

            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both in the active
     * color. OFF shows the plain icon in the inactive color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        int color = inactiveColor;
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            switch (mode) {
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the control colors. A mainColor of -1 means take the text color from the toolbar theme,
     * and any other value is used directly. The inactive color is derived from the active one when
     * the toolbar theme resolves, and otherwise equals it.
     */
    private void applyColor(int mainColor) {
        if (mainColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            // With -1 and no toolbar theme, activeColor keeps its previous value.
            if (toolbarTheme != 0) {
                mainColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                activeColor = mainColor;
            }

        } else {
            activeColor = mainColor;
        }

        // Shuffle and repeat start inactive here. updateShuffleIndicator and updateRepeatIndicator
        // switch them to the active color by mode.
        inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);

        if (playImage != null) {
            playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);

        if (pauseImage != null) {
            pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView status = (TextView) findViewById(R.id.track_title);

        if (status != null) {
            status.setTextColor(activeColor);
        }

        TextView currentTimeStatus = (TextView) findViewById(R.id.time_current);

        if (currentTimeStatus != null) {
            currentTimeStatus.setTextColor(activeColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);

        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);

        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeStatus = (TextView) findViewById(R.id.time_total);

        if (totalTimeStatus != null) {
            totalTimeStatus.setTextColor(activeColor);
        }
    }

    /**
     * Syncs the seek bar with the service: it is disabled unless the service is on this playlist.
     * When prepared, the bar gets the duration as its maximum, the current position and the times,
     * the polling loop starts while playing, and a listener is installed that seeks on user drags.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService == null || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);

            } else {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    String currentTimeString, totalTimeString;
                    int currentPos;
                    // The bar's maximum is the track duration in the same units as
                    // getPosition(), so progress maps one to one onto the seek position.
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // Show the title if it's not present
                    if (titleView == null) {
                        String status = audioService.getNowPlayingText();
                        setTrackTitle(status);
                    }

                    // A position of -1 means unknown, so the bar and the text both start at zero.
                    if ((currentPos = audioService.getPosition()) != -1) {
                        seekBar.setProgress(currentPos);
                        currentTimeString = TimeFormatter.format(currentPos);

                    } else {
                        seekBar.setProgress(0);
                        currentTimeString = "0:00";
                    }

                    setCurrentTime(currentTimeString);

                    if ((duration = audioService.getDuration()) != -1) {
                        totalTimeString = TimeFormatter.format(duration);

                    } else {
                        totalTimeString = "0:00";
                    }

                    setTotalTime(totalTimeString);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekRunnable, 1000);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, so progress set by the polling loop or by
                        // broadcasts does not feed back into the service. The time text follows
                        // the drag even when the service is on another playlist.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                };

                seekBar.setOnSeekBarChangeListener(listener);
                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Reconciles AudioCacheService entries with the playlist in the background. It clears
     * downloaded flags for files missing from disk, restarts queued downloads when allowed, and
     * marks the current service track as playing, streaming or paused. The result is Boolean true
     * when any entry changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio349864 audio;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean anythingChanged = false;
            Playlist list = audio.playlist;

            if (list != null && audio.cacheService != null) {
                // Both conditions are read once per run, so a change during the loop is seen on
                // the next run.
                boolean storageAvailable = NetworkState.isStorageAvailable();
                boolean networkConnected = NetworkState.isDownloadAllowed();

                if (audio.audioService != null) {
                    boolean samePlaylist = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
                    // Off this playlist, the current item is AudioItem.empty(), and samePlaylist
                    // also gates the state marking below.
                    AudioItem currentItem = samePlaylist ? audio.audioService.getCurrentItem() : AudioItem.empty();

                    int size = audio.playlist.size();

                    for (int count = 0; count < size && !isCancelled(); count++) {
                        AudioItem audioItem = audio.playlist.getItem(count);

                        if (audioItem != null) {
                            String streamUrl = audioItem.uri;
                            boolean isSameTrack = audioItem.isSameTrack(currentItem);

                            if (audio.cacheService.contains(streamUrl)) {
                                CacheItem item = audio.cacheService.getItem(streamUrl);

                                // Downloaded files that went missing are no longer downloaded
                                if (item.downloaded && !(storageAvailable && audio.isCached(streamUrl))) {
                                    audio.cacheService.setDownloaded(streamUrl, false);
                                    anythingChanged = true;
                                }

                                CacheItem.CacheItemState state = item.state;

                                // A queued entry starts downloading once downloads are allowed,
                                // unless the track is live or not downloadable.
                                if (networkConnected && state == CacheItem.CacheItemState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                                        audio.cacheService.download(audioItem.uri, false, false);
                                    }

                                } else if ((state == CacheItem.CacheItemState.PLAYING
                                        || state == CacheItem.CacheItemState.STREAMING) && (!samePlaylist || !isSameTrack)) {
                                    audio.cacheService.setStatus(streamUrl, CacheItem.CacheItemState.STOPPED);
                                    anythingChanged = true;
                                }
                            }

                            if (samePlaylist && isSameTrack) {
                                CacheItem.CacheItemState newState;

                                if (audio.audioService.isPlaying()) {
                                    if (audio.audioService.isStreaming()) {
                                        newState = CacheItem.CacheItemState.STREAMING;

                                    } else {
                                        newState = CacheItem.CacheItemState.PLAYING;
                                    }

                                } else {
                                    // A current track that is neither playing nor paused keeps
                                    // whatever state its cache entry already has.
                                    if (!audio.audioService.isPaused()) {
                                        continue;
                                    }

                                    newState = CacheItem.CacheItemState.PAUSED;
                                }

                                audio.cacheService.setStatus(streamUrl, newState);
                                anythingChanged = true;
                            }
                        }
                    }

                } else {
                    // With no player connected, only the downloaded flags are checked against
                    // files on disk.
                    int size = audio.playlist.size();

                    for (int count = 0; count < size && !isCancelled(); count++) {
                        AudioItem audioItem = audio.playlist.getItem(count);

                        if (audioItem != null) {
                            String streamUrl = audioItem.uri;

                            if (audio.cacheService.contains(streamUrl) && audio.cacheService.getItem(streamUrl).downloaded
                                    && !(storageAvailable && audio.isCached(streamUrl))) {
                                audio.cacheService.setDownloaded(streamUrl, false);
                                anythingChanged = true;
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(anythingChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread, and redraws the list only when an entry changed and the task was
         * not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed.booleanValue() && audio.recycler != null) {
                RecyclerView.Adapter adapter = audio.recycler.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors player broadcasts into the controls: state changes switch buttons, blinking and the
     * title, position changes move the bar, and now-playing text and error messages go to the
     * title. Broadcasts are ignored unless the service is on this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                // This broadcast is not for this activity
                return;
            }

            if ("com.TalriVan.LaguKatholikMadahBakti.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.TalriVan.LaguKatholikMadahBakti.extra.STATE");
                intent.getIntExtra("com.TalriVan.LaguKatholikMadahBakti.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant. valueOf throws for a null or
                // unknown name.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Preparing:
                        if (audioService != null) {
                            String nowPlayingText = audioService.getNowPlayingText();
                            setTrackTitle(nowPlayingText);
                        }

                        updatePlayButtons(true);
                        // Preparing resets the bar and the time to zero and shows Pause before
                        // playback actually begins.
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayButtons(false);
                        stopBlinking();

                        // When playback stops, the title is blanked unless it is the no_track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    case Playing:
                        updateSeekBar();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows, since the current row's look depends on
                // playback state.
                RecyclerView.Adapter adapter = recycler.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.TalriVan.LaguKatholikMadahBakti.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The new position maps directly onto the bar, whose maximum was set to the
                    // duration in updateSeekBar.
                    int newPos = intent.getIntExtra("com.TalriVan.LaguKatholikMadahBakti.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPos);
                    setCurrentTime(TimeFormatter.format(newPos));
                }

            } else if ("com.TalriVan.LaguKatholikMadahBakti.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.TalriVan.LaguKatholikMadahBakti.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no_track string. Non-empty text is blanked while the
                // service is stopped and the title shows something other than no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);

                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }

                setTrackTitle(text);

            } else if (!"com.TalriVan.LaguKatholikMadahBakti.broadcast.TRACK_CHANGED".equals(action)
                    && "com.TalriVan.LaguKatholikMadahBakti.broadcast.ERROR".equals(action)) {
                String messageText = intent.getStringExtra("com.TalriVan.LaguKatholikMadahBakti.extra.ERROR_MESSAGE");

                if (messageText != null) {
                    setTrackTitle(messageText);
                }
            }
        }
    }

    /**
     * Receives playlist-manager results. A loaded or expanded playlist is taken from the manager's
     * static slot, given the stored modes, reconciled with the service and shown. A playlist that
     * was not loaded triggers an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean attachToService = true;

            if ("com.TalriVan.LaguKatholikMadahBakti.Audio349864.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // && binds tighter than ||, so the playlist is not attached when the service is
                // absent, or when the service already holds a playlist that is a different list. A
                // service with no playlist gets this one.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    attachToService = false;
                }

                // Keep the modes chosen in this activity
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist passed = Audio349864_PlaylistManager.getCurrentPlaylist();

                if (passed != null) {
                    playlist = passed;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Sync runs before updateList, so a loaded copy whose current index was moved
                    // to the service's track draws that row as current.
                    syncServicePlaylist(playlist);
                    updateList();
                    updateIndicators();
                    // The loaded playlist is saved again so the stored file carries the stored
                    // modes and synced index.
                    savePlaylistState();

                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }

                return;
            }

            if ("com.TalriVan.LaguKatholikMadahBakti.Audio349864.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable stored playlist, so the playlist is expanded from its sources.
                expandPlaylist();
                return;
            }

            if ("com.TalriVan.LaguKatholikMadahBakti.Audio349864.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    attachToService = false;
                }

                // Keep the modes chosen in this activity
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist passed = Audio349864_PlaylistManager.getCurrentPlaylist();

                if (passed != null) {
                    playlist = passed;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    updateList();
                    updateIndicators();

                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The refresh animation should be stopped in all cases
                stopRefreshAnimation();
                return;
            }

            // Only ERROR broadcasts reach the switch. Of the error statuses, only ERROR_EXPANDING
            // changes anything here, stopping the refresh spinner.
            if (!"com.TalriVan.LaguKatholikMadahBakti.Audio349864.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.TalriVan.LaguKatholikMadahBakti.Audio349864.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;

                        default:
                            return;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.TalriVan.LaguKatholikMadahBakti.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.TalriVan.LaguKatholikMadahBakti.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}

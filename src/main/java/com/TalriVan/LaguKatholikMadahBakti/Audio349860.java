/*
 * Runs an audio playlist screen that binds to a playback service and a cache service and mirrors
 * playback in a seek bar, time labels, play/pause buttons and shuffle/repeat indicators. The
 * playlist is either built at once from resource arrays or loaded and expanded by a playlist
 * manager service that answers through broadcasts caught by PlaylistManagerReceiver. Service state
 * reaches the screen through AudioServiceReceiver and a one-second polling runnable. Binding and
 * receiver registration happen in onStart and are undone in onStop, so code touching audioService
 * or cacheService checks for null. Shuffle and repeat modes persist in shared preferences and are
 * reapplied to every playlist that arrives.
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

public class Audio349860 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance of this screen; isParentReachable hands it this activity and the
     * "material" argument and returns its answer unchanged.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Last toolbar swatch color received in onToolbarSwatchReady, also painted behind the music
     * controls bar.
     */
    private int toolbarColor;
    /**
     * Text last shown in the track title. setTrackTitle keeps it even when the view is missing, it
     * is saved and restored with instance state, and the Stopped handling compares it with the
     * no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Obtained in onServiceConnected and cleared only in onDestroy, so it is null before the first
     * bind completes; every caller checks it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * True between cacheConnection's connect callback and onStop or a disconnect; onStart binds
     * again only while it is false.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart registers
     * only when the field is null and onStop unregisters and nulls it.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Background pass started when the cache service connects; onStop cancels it and drops the
     * reference.
     */
    private PlaylistCacheTask cacheTask;
    /**
     * Inflated by onCreateDialog for the track info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info description, saved on rotation and reapplied after layout
     * in onPrepareDialog; showTrackInfo resets it to 0 for each new track.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are what the track info dialog shows; setTrackInfo fills them and
     * instance state carries them across recreation so the dialog can be refilled without fetching
     * again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose metadata is being fetched; non-null only while the "getting track info" dialog
     * is pending. It is saved as a parcelable, so a recreated screen with this set restarts the
     * fetch when the dialog is prepared again.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata task, kept so cancelling the progress dialog or destroying the screen can
     * cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Volatile; isNewHtml compares a live item's uri with it, and a live item whose uri equals
     * this value skips the stream fetch and shows empty metadata. It survives recreation under the
     * "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * Whether the track arrays need the playlist manager to expand them; decides between the
     * manager path and the direct build in onCreate, and gates saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshList starts track 0; onCreate sets it
     * false.
     */
    private boolean pendingTrackRestore;
    /**
     * Set true when a configuration-change instance is retained and false again in onPause.
     */
    private boolean retaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Remembers a refresh spinner request made before the refresh menu item existed, so
     * onCreateOptionsMenu can replay it; it is also saved with instance state.
     */
    private boolean startProgress;
    /**
     * Whether the refresh menu item is kept at all; onCreateOptionsMenu removes it when false.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog is open; OK and cancel clear it, and it survives recreation
     * so the dialog is refilled.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheStore cacheStore;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet chosen; onCreate replaces it with the default accent color, which the share
     * fallback passes when fetching the app name.
     */
    int accentColor = -1;
    /**
     * requestCode and pendingIndex hold a ringtone, notification or alarm request across
     * permission dialogs: the type (1 to 3) and the playlist position. -1 in either means no
     * request is pending.
     */
    private int requestCode = -1;
    private int pendingIndex = -1;
    /**
     * Overwritten in onStart with the player type stored in PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * -1 is 0xffffffff, so masking gives 0xdfffffff, white at alpha 0xdf (223 of 255). Both colors
     * keep this only until applyTheme derives them from the toolbar theme in onCreate.
     */
    private int activeColor = -1 & 0xdfffffff;
    private int inactiveColor = -1 & 0xdfffffff;
    /**
     * serviceBound is set by the connect callback; serviceBinding marks a bind call still awaiting
     * its callback, so onStart does not bind a second time and onStop unbinds in either case.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Option switches read when building the context menu and handling its choices; shareOption
     * instead decides whether the toolbar share action stays.
     */
    private boolean ringtoneOption = true;
    private boolean notificationOption = true;
    private boolean alarmOption = true;
    private boolean shareContextOption = true;
    private boolean shareOption = true;
    /**
     * Visibility the next blink tick applies to the current-time label, flipped after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, so it posts onto the main thread; track info
     * callbacks use it to touch dialogs from task results.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Managed dialog ids: 2 is the filled track info dialog, 3 the indeterminate progress shown
     * while metadata is fetched.
     */
    private static final int TRACKINFO_DIALOG_ID = 2;
    private static final int CALLING_TRACKINFO_DIALOG_ID = 3;
    /**
     * Codes 1 to 3 serve both as the sound type passed to checkAndSetSound and as the permission
     * request code returned to onRequestPermissionsResult; 50 tags the system write-settings
     * screen in onActivityResult.
     */
    private static final int REQUEST_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_ALARM_PERMISSION = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Context menu group ids. The group selects the action in onContextItemSelected and the item
     * id carries the track position; the track menu built here adds only the track info, ringtone,
     * notification, alarm and share groups.
     */
    private static final int TRACKINFO_GROUP = 6;
    private static final int DOWNLOAD_AND_PLAY_GROUP = 11;
    private static final int DOWNLOAD_GROUP = 12;
    private static final int CANCEL_DOWNLOAD_GROUP = 13;
    private static final int PLAY_GROUP = 14;
    private static final int STREAM_GROUP = 15;
    private static final int PAUSE_GROUP = 16;
    private static final int STOP_GROUP = 17;
    private static final int REWIND_GROUP = 18;
    private static final int DELETE_GROUP = 19;
    private static final int RINGTONE_GROUP = 1;
    private static final int NOTIFICATION_GROUP = 2;
    private static final int ALARM_GROUP = 3;
    private static final int SHARE_GROUP = 4;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio349860_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates entirely to the shared parentChecker with this activity and the "material"
        // argument.
        return parentChecker.isReachable(this, "material");
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        // After binding, refreshes playback UI, starts blinking if this list is paused, reconciles
        // playlists with the service, and updates indicators.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through a reference held in serviceRef, which is read
            // and cast here.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlayback();
            isLoggingEnabled();
            // A service that is already paused on this screen's list when the screen binds starts
            // the blinking time display right away, as the Paused broadcast would.
            if (isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // Reconciles the two lists: a non-empty service list that is the same playlist
            // replaces the local object so index and state match the service, and an empty service
            // list receives the local one; a different non-empty list is left alone.
            if (playlist != null && audioService != null) {
                Playlist current = audioService.getPlaylist();
                if (current != null && current.size() != 0) {
                    if (playlist.isSamePlaylist(current)) {
                        playlist = current;
                        audioService.startIndex = 0;
                        audioService.setAutoResume(isCacheEnabled());
                        isCacheEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            // The adapter must see the service's object too, or rows would show
                            // the discarded local copy's current index.
                            adapter.setPlaylist(current);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(isCacheEnabled());
                }
                isCacheEnabled();
                // Starts track 0 only after the service is available and both lists are
                // reconciled; the flag is then cleared so it fires once.
                if (pendingTrackRestore) {
                    playTrack(0);
                    pendingTrackRestore = false;
                }
            }
            // The saved-mode lookups run after the bind so the indicators reflect the stored modes
            // even if the screen was built before the service connected.
            updateShuffleIndicator(savedShuffleMode());
            updateRepeatIndicator(savedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Builds the "listening to" share text. Example: title "Gloria", artist "Choir", no album,
     * year "1999" gives "Gloria (Choir, 1999)", followed by a space and the uri when the item has
     * a shareable uri. No title falls back to the bare uri; a null item or one with neither yields
     * an empty argument, still wrapped by the listening_to string.
     */
    private String describe(AudioItem audioItem) {
        String title = "";
        if (audioItem != null) {
            String itemTitle = audioItem.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String itemArtist = audioItem.artist;
                String itemAlbum = audioItem.album;
                String itemYear = audioItem.year;
                boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
                boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
                boolean hasYear = itemYear != null && itemYear.length() > 0;
                String contextBuffer = itemTitle;
                // The parenthesis is opened only when at least one of artist, album or year is
                // present, and commas go only between present parts, so "Gloria (1999)" never gets
                // a stray comma.
                if (hasArtist || hasAlbum || hasYear) {
                    contextBuffer += " (";
                    if (hasArtist) {
                        contextBuffer += itemArtist;
                        if (hasAlbum) {
                            contextBuffer += ", " + itemAlbum;
                        }
                        if (hasYear) {
                            contextBuffer += ", " + itemYear;
                        }
                    } else {
                        if (hasAlbum) {
                            contextBuffer += itemAlbum;
                            if (hasYear) {
                                contextBuffer += ", " + itemYear;
                            }
                        } else {
                            if (hasYear) {
                                contextBuffer += itemYear;
                            }
                        }
                    }
                    contextBuffer += ")";
                }
                if (audioItem.hasShareableUri()) {
                    // contextBuffer holds at least the non-empty title here, so a space always
                    // separates it from the uri.
                    title = (contextBuffer.length() > 0 ? contextBuffer + " " : contextBuffer) + audioItem.uri;
                } else {
                    title = contextBuffer;
                }
            } else {
                String path = audioItem.uri;
                if (path != null && path.length() > 0) {
                    title = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // On connect, asks the cache service to save under this screen's cache file name, then
        // starts the background pass that reconciles cache records with the playlist.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.requestSave("Audio349860_cache.dat");
            isCacheEnabled();
            cacheTask = new PlaylistCacheTask();
            // The task reads the activity's fields from its background thread, so the reference
            // must be set before execute.
            cacheTask.activity = Audio349860.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheStore = null;
            isCacheEnabled();
        }
    };
    /**
     * Each run flips the current-time label between visible and invisible. It is started on Paused
     * and stopped, with the label forced visible, on Preparing, Playing and Stopped.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Records the type and position first because the permission callbacks only get the request
     * code and must find the track through pendingIndex. With storage permission already granted
     * the sound is set at once and the pending state cleared; otherwise a request is made, after a
     * rationale dialog when Android asks for one.
     */
    private void checkAndSetSound(final int type, final int index) {
        requestCode = type;
        pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the field rather than type; it still holds the same
                                        // value unless another request replaced it while the
                                        // dialog was open.
                                        ActivityCompat.requestPermissions(Audio349860.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining or cancelling the rationale clears the pending
                                        // request so a later result does not act on a stale index.
                                        requestCode = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                requestCode = -1;
                                pendingIndex = -1;
                            }
                        });
            } else { // ActivityCompat.shouldShowRequestPermissionRationale() returns true when the
                // permission has been refused once but not with "don't ask again"; when
                // the permission has been refused with "don't ask me again", or when the
                // permission has never been requested, it returns false. We are here in case
                // it's false.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Permission held: the type maps to the matching RingtoneManager type; any other value
            // is ignored.
            switch (type) {
                case REQUEST_RINGTONE_PERMISSION:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_NOTIFICATION_PERMISSION:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_ALARM_PERMISSION:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            requestCode = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Starts the playlist manager service to load the playlist with the given
     * maximum age.
     *
     * @param maxAgeMillis the maximum age allowed for loading the playlist, in
     *                     milliseconds.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The manager reads the saved JSON playlist and answers with a PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED broadcast, handled by PlaylistManagerReceiver; the loaded list is
        // then taken from the manager's static current playlist.
        Intent intent = new Intent("com.TalriVan.LaguKatholikMadahBakti.Audio349860.PlaylistManager.action.LOAD", null,
                this, Audio349860_PlaylistManager.class);

        intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.FILENAME",
                "Audio349860_playlist.json");

        intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private Runnable progressUpdater = new Runnable() {
        // Polls the service once a second and reposts itself only while the service is playing, so
        // the chain ends by itself on pause or stop; updatePlayback starts it again.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                isLoggingEnabled();
            }
        }
    };

    /**
     * Fixed switches: playback and now-playing report true, logging and cache report false.
     */
    private static boolean isPlaybackEnabled() {
        return true;
    }

    private static boolean isLoggingEnabled() {
        return false;
    }

    private static boolean isNowPlayingEnabled() {
        return true;
    }

    private static boolean isCacheEnabled() {
        return false;
    }

    private static String eventName() {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds an empty expander playlist with the saved modes and parks it in the manager's static
     * slot, then asks the manager service to expand the resource arrays and save the result to the
     * JSON file. The answer comes back as PLAYLIST_EXPANDED and the refresh spinner runs until
     * then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.TalriVan.LaguKatholikMadahBakti.Audio349860.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio349860_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio349860/playlist_822267_633959_349860";
        expander.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;
        expander.shuffleMode = savedShuffleMode();
        expander.repeatMode = savedRepeatMode();
        expander.activityClassName = getClass().getName();
        // The manager reads this static slot while expanding, so it must be set before
        // startService.
        Audio349860_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio349860_track_files);
        intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio349860_track_titles);
        intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio349860_track_descriptions);
        intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio349860_track_types);
        intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.FILENAME",
                "Audio349860_playlist.json");
        intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // startRefresh either expands the spinner now or records the request for when the menu is
        // built.
        startRefresh();
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist, so scroll state
     * and row views survive reloads. The scroll position saved by saveListIndex is restored from
     * this activity's private preferences.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio349860));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // A pending restore starts track 0 only when the service is stopped, or paused on a
        // different playlist; a paused session of this same playlist is left to resume.
        if (pendingTrackRestore && playlist != null && audioService != null) {
            boolean sameAsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !sameAsCurrent)) {
                playTrack(0);
            }
            pendingTrackRestore = false;
        }
    }

    /**
     * A named preference file holding the shuffle and repeat modes, separate from the per-activity
     * preferences used for the list position.
     */
    private SharedPreferences prefs() {
        return getSharedPreferences("com.TalriVan.LaguKatholikMadahBakti.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the mode stored under "PLAYLIST_MODE", SEQUENTIAL when nothing is stored. valueOf
     * throws IllegalArgumentException if the stored name matches no constant.
     */
    private Playlist.ShuffleMode savedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same as savedShuffleMode for "REPEAT_MODE", OFF when nothing is stored; an unknown stored
     * name makes valueOf throw.
     */
    private Playlist.RepeatMode savedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Stores the first fully visible row so refreshList can scroll back to it. No fully visible
     * row gives NO_POSITION (-1), stored as 0. The playlist's state name and current index go in
     * the same synchronous commit.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * True only when the service holds this same playlist; most UI updates and all
     * AudioServiceReceiver handling depend on it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * From API 23 (Android M) changing system sounds needs the write-settings grant checked by
     * Settings.System.canWrite; earlier versions need no grant.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * PHONE_TYPE_NONE means the device has no telephony radio; a missing TelephonyManager is
     * treated as having one.
     */
    private boolean hasCellular() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }
        return true;
    }

    /**
     * If the refresh menu item exists its action view is expanded as a spinner; otherwise
     * startProgress records the request and onCreateOptionsMenu calls this again once the item
     * exists.
     */
    private void startRefresh() {
        boolean restart = false;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        } else {
            restart = true;
        }
        startProgress = restart;
    }

    private void stopRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgress = false;
    }

    /**
     * Looks the seek bar up on every call because onStop nulls it. The bar is enabled only when
     * the service plays this playlist; with a prepared track it gets duration, position and both
     * time labels, and polling starts if playback is running.
     */
    private void updatePlayback() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // titleView is null after onStop or playTrack, which is when the now-playing
                    // text is pulled from the service again.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String currentTime;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);
                    int duration = audioService.getDuration();
                    // A duration of -1 is shown as "0:00" rather than formatted.
                    String totalTime = (duration != -1) ? TimeFormatter.format(duration) : "0:00";
                    setTotalTime(totalTime);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags are forwarded, and a seek reaches the service only when it plays
                // this playlist; otherwise just the label follows the thumb.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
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
                });
                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The manager writes whatever sits in its static current-playlist slot, so the slot is filled
     * before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.TalriVan.LaguKatholikMadahBakti.Audio349860.PlaylistManager.action.SAVE", null,
                this, Audio349860_PlaylistManager.class);
        intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.FILENAME",
                "Audio349860_playlist.json");
        Audio349860_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updateIndicators() {
        updateShuffleIndicator(savedShuffleMode());
        updateRepeatIndicator(savedRepeatMode());
    }

    /**
     * True only when the cache service is bound and a file exists at the local path it gives for
     * the uri; empty or null paths are never cached.
     */
    private boolean isCached(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Hands a freshly loaded or expanded list to the service while keeping its place. Callers
     * assign playlist first, so the isEqualTo check compares the service list with the incoming
     * one. A service list that is neither equal nor the same playlist makes this return without
     * handing anything over.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Reuses the service list's index when it still points at the item being
                    // played, e.g. index 3 holding the playing item stays 3. Otherwise the playing
                    // item is looked up in the new list by identity, then by uri; if neither finds
                    // it the index stays -1 and the new list's index is left unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            index = newPlaylist.indexOf(currentTrack);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state even when no index was carried
                // over.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Every entry uses the track position as its item id, which onContextItemSelected reads back
     * through getItemId. Invalid positions add nothing, and the ringtone entry appears only on
     * devices with a telephony radio.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(TRACKINFO_GROUP, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneOption && hasCellular()) {
            menu.add(RINGTONE_GROUP, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationOption) {
            menu.add(NOTIFICATION_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmOption) {
            menu.add(ALARM_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareContextOption) {
            menu.add(SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * The group picks the action and the item id is the track position; an id of -1 or an unknown
     * group goes to the superclass. A known group that does not return early still falls through
     * to return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent service = null;
        Intent shareIntent = null;
        int id = menuItem.getItemId();
        if (id != -1) {
            switch (menuItem.getGroupId()) {
                case TRACKINFO_GROUP:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(id);
                        if (item != null) {
                            item.source.isLive();
                            trackInfoItem = item;
                            // Only the progress dialog is shown here; onPrepareDialog starts the
                            // metadata fetch for trackInfoItem.
                            showDialog(CALLING_TRACKINFO_DIALOG_ID);
                        }
                    }
                    break;

                case RINGTONE_GROUP:
                    if (ringtoneOption) {
                        // Without the system write-settings grant the user is first sent to that
                        // screen; onActivityResult then continues with the storage permission
                        // check.
                        if (canWriteSettings()) {
                            checkAndSetSound(REQUEST_RINGTONE_PERMISSION, id);
                        } else {
                            requestWriteSettings(REQUEST_RINGTONE_PERMISSION, id);
                        }
                        return true;
                    }
                    break;

                case NOTIFICATION_GROUP:
                    if (notificationOption) {
                        if (canWriteSettings()) {
                            checkAndSetSound(REQUEST_NOTIFICATION_PERMISSION, id);
                        } else {
                            requestWriteSettings(REQUEST_NOTIFICATION_PERMISSION, id);
                        }
                        return true;
                    }
                    break;

                case ALARM_GROUP:
                    if (alarmOption) {
                        if (canWriteSettings()) {
                            checkAndSetSound(REQUEST_ALARM_PERMISSION, id);
                        } else {
                            requestWriteSettings(REQUEST_ALARM_PERMISSION, id);
                        }
                        return true;
                    }
                    break;

                case SHARE_GROUP:
                    if (shareContextOption) {
                        // 0 means no error; otherwise it names the string shown in a long toast
                        // instead of sharing.
                        int toastId = 0;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(id);
                            if (item != null) {
                                String shareText = describe(item);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AccentColors.getAppName(this, accentColor));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                            } else {
                                toastId = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            toastId = R.string.error_no_playlist;
                        }
                        if (toastId != 0) {
                            Toast.makeText(this, toastId, Toast.LENGTH_LONG).show();
                        } else if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;

                // Live items and non-downloadable items are skipped. A bound cache service
                // downloads directly; otherwise a DOWNLOAD intent with AUTOPLAY true starts the
                // service, so the track plays once fetched.
                case DOWNLOAD_AND_PLAY_GROUP:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(id);
                        if (item != null && item.isDownloadable() && !item.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.TalriVan.LaguKatholikMadahBakti.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.extra.FROM_URI", item.uri);
                                intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                    break;

                case DOWNLOAD_GROUP:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(id);
                        if (item != null && item.isDownloadable() && !item.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.TalriVan.LaguKatholikMadahBakti.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.extra.FROM_URI", item.uri);
                                intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;

                // Needs the bound cache service; there is no intent fallback for cancelling.
                case CANCEL_DOWNLOAD_GROUP:
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(id);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                            return true;
                        }
                    }
                    break;

                case PLAY_GROUP:
                case STREAM_GROUP:
                    playTrack(id);
                    eventName();
                    getActivityTitleForAnalytics();
                    return true;

                // Pause and stop act only on the row the service is currently playing from this
                // playlist; for any other row nothing is sent.
                case PAUSE_GROUP:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            service = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(service);
                            return true;
                        }
                    }
                    break;

                case STOP_GROUP:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            service = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(service);
                            return true;
                        }
                    }
                    break;

                // Rewinding the playing row seeks to 0 and clears its saved progress; for other
                // rows only the saved progress is cleared, which needs the cache service. Rows are
                // redrawn so progress markers update.
                case REWIND_GROUP:
                    if (audioService != null && playlist != null) {
                        boolean updateList = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemKey(id), 0);
                            }
                            updateList = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemKey(id), 0);
                                updateList = true;
                            }
                        }
                        if (updateList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;

                // Removal goes to the bound cache service, or to a DELETE intent when it is not
                // bound.
                case DELETE_GROUP:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(id);
                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(item.uri);
                            } else {
                                Intent intent = new Intent("com.TalriVan.LaguKatholikMadahBakti.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Back from the system write-settings screen: the requestCode parameter shadows the field, so
     * this.requestCode is the pending sound type. With the grant, checkAndSetSound continues to
     * the storage permission step; without it the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (this.requestCode != -1 && pendingIndex != -1) {
                        checkAndSetSound(this.requestCode, pendingIndex);
                    }
                } else {
                    this.requestCode = -1;
                    pendingIndex = -1;
                }
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this playlist to the service and starts at its current index (0 with no
     * playlist). Prev and next go to the service only when it plays this playlist; otherwise they
     * move the local cursor and redraw the rows. The shuffle button toggles its mode, and the
     * repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service is given this playlist before the play intent so TRACK_INDEX
                    // refers to these rows.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    serviceIntent.putExtra("com.TalriVan.LaguKatholikMadahBakti.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.TalriVan.LaguKatholikMadahBakti.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    eventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                    return;
                }
            } else {
                if (id == R.id.prev) {
                    if (isPlayingPlaylist()) {
                        Intent serviceIntent = new Intent(audioService.getPreviousAction(), null,
                                this, audioService.getClass());
                        startService(serviceIntent);
                        return;
                    }
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    return;
                } else if (id == R.id.next) {
                    if (isPlayingPlaylist()) {
                        Intent serviceIntent = new Intent(audioService.getNextAction(), null,
                                this, audioService.getClass());
                        startService(serviceIntent);
                        return;
                    }
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    return;
                } else if (id == R.id.indicator_shuffle) {
                    // Each toggle also shows a toast and persists the new mode through
                    // setShuffleMode.
                    if (savedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    return;
                } else if (id == R.id.indicator_repeat) {
                    Playlist.RepeatMode repeatMode = savedRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;

                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;

                        default:
                            break;
                    }
                    return;
                }
            }
        }
    }

    /**
     * Inflates the music controls, wires every button to onClick, then gets a playlist either from
     * the manager service (expandable lists) or by building it from resource arrays. When the
     * manager is already busy, as after a rotation mid-load, no new request is made and any
     * expansion spinner is resumed.
     */
    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio349860_activity_title);

        final ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated view with the id from its own layout instead of replacing
            // it.
            musicControls.setInflatedId(ViewStub.NO_ID);
            View controlsView = musicControls.inflate();
            if (controlsView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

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
        // Not null-checked; the layout must contain this view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AccentColors.getDefaultColor(this);
        }

        // Restores the track info and refresh state saved by onSaveInstanceState; the keys must
        // match those written there.
        boolean isCurrentTrackInfoRequest = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            isCurrentTrackInfoRequest = (trackInfoItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingTrackRestore = false;

        if (!Audio349860_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio349860_track_types, R.array.Audio349860_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day, passed as the maximum age; with a
                // track info dialog showing or pending, 0 is passed instead.
                loadPlaylist((!showingTrackInfo && !isCurrentTrackInfoRequest) ? 86400000L : 0L);
            } else {
                // Lists that need no expanding are built straight from the four resource arrays
                // with the saved modes and shown at once, without the manager service.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio349860/playlist_822267_633959_349860";
                Playlist.PlaylistExpander tracksExpander = expander.fromResources(this,
                        R.array.Audio349860_track_files,
                        R.array.Audio349860_track_titles,
                        R.array.Audio349860_track_descriptions,
                        R.array.Audio349860_track_types);
                tracksExpander.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;
                tracksExpander.shuffleMode = savedShuffleMode();
                tracksExpander.repeatMode = savedRepeatMode();
                tracksExpander.activityClassName = getClass().getName();
                playlist = tracksExpander.build();
                refreshList();
            }
        } else {
            // Flags are recomputed only on a fresh launch; after recreation the restored values
            // stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio349860_track_types, R.array.Audio349860_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio349860_PlaylistManager.isExpanding(this)) {
                startRefresh();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyTheme take the active color from the toolbar theme's text color.
        applyTheme(-1);
    }

    /**
     * The track info dialog's OK and cancel both clear showingTrackInfo so a rotation does not
     * reopen it. Cancelling the progress dialog cancels the running metadata task and removes the
     * dialog, so the next request builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACKINFO_DIALOG_ID:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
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

            case CALLING_TRACKINFO_DIALOG_ID:
                ProgressDialog progress = new ProgressDialog(Audio349860.this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(CALLING_TRACKINFO_DIALOG_ID);
                        }
                    }
                });
                return progress;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share action is always shown when enabled. The refresh item exists only for expandable
     * playlists, and a spinner request made before the menu existed is replayed now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOption) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgress) {
                startRefresh();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    /**
     * Shuffle items and unknown ids leave handled false so the superclass also sees them, and its
     * answer decides the return value; repeat items count as handled only with a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.refresh: {
                // The list position is saved before expanding so refreshList can scroll back to
                // it.
                saveListIndex();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.share: {
                // Prefers the service's now-playing text when a track is prepared, ignoring the
                // no_track text, then appends the shareable uri after a space; without a prepared
                // track it describes this playlist's current item. An empty result falls back to
                // the app name.
                String listeningTo = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (listeningTo.length() > 0) listeningTo += " ";
                        listeningTo += currentItem.uri;
                    }
                } else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                    listeningTo = describe(playlist.getCurrentItem());
                }
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, AccentColors.getAppName(this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(intent);
                handled = true;
                break;
            }

            default: {
                handled = false;
                break;
            }
        }
        if (!handled) {
            if (!super.onOptionsItemSelected(menuItem)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Saves the scroll position on every pause so refreshList can restore it after a reload or
     * restart.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListIndex();
        retaining = false;
    }

    /**
     * Runs on every showDialog. The track info branch fills each section and hides heading,
     * separator and text together when a field is empty; the progress branch starts the metadata
     * fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACKINFO_DIALOG_ID: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView view;
                    View labelView;
                    View separatorView;
                    view = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (view != null) {
                        view.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    labelView = trackInfoView.findViewById(R.id.artist_heading);
                    separatorView = trackInfoView.findViewById(R.id.artist_line);
                    view = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (labelView != null) labelView.setVisibility(View.VISIBLE);
                        if (separatorView != null) separatorView.setVisibility(View.VISIBLE);
                        if (view != null) {
                            view.setText(trackInfoArtist);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) labelView.setVisibility(View.GONE);
                        if (separatorView != null) separatorView.setVisibility(View.GONE);
                        if (view != null) view.setVisibility(View.GONE);
                    }
                    labelView = trackInfoView.findViewById(R.id.album_heading);
                    separatorView = trackInfoView.findViewById(R.id.album_line);
                    view = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (labelView != null) labelView.setVisibility(View.VISIBLE);
                        if (separatorView != null) separatorView.setVisibility(View.VISIBLE);
                        if (view != null) {
                            view.setText(trackInfoAlbum);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) labelView.setVisibility(View.GONE);
                        if (separatorView != null) separatorView.setVisibility(View.GONE);
                        if (view != null) view.setVisibility(View.GONE);
                    }
                    labelView = trackInfoView.findViewById(R.id.year_heading);
                    separatorView = trackInfoView.findViewById(R.id.year_line);
                    view = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (labelView != null) labelView.setVisibility(View.VISIBLE);
                        if (separatorView != null) separatorView.setVisibility(View.VISIBLE);
                        if (view != null) {
                            view.setText(trackInfoYear);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) labelView.setVisibility(View.GONE);
                        if (separatorView != null) separatorView.setVisibility(View.GONE);
                        if (view != null) view.setVisibility(View.GONE);
                    }
                    labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    separatorView = trackInfoView.findViewById(R.id.shoutcast_line);
                    view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (labelView != null) labelView.setVisibility(View.VISIBLE);
                        if (separatorView != null) separatorView.setVisibility(View.VISIBLE);
                        if (view != null) {
                            view.setText(trackInfoShoutcast);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) labelView.setVisibility(View.GONE);
                        if (separatorView != null) separatorView.setVisibility(View.GONE);
                        if (view != null) view.setVisibility(View.GONE);
                    }
                    labelView = trackInfoView.findViewById(R.id.description_heading);
                    separatorView = trackInfoView.findViewById(R.id.description_line);
                    view = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (labelView != null) labelView.setVisibility(View.VISIBLE);
                        if (separatorView != null) separatorView.setVisibility(View.VISIBLE);
                        if (view != null) {
                            view.setText(trackInfoDescription);
                            view.setVisibility(View.VISIBLE);
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                // Posted so the scroll happens after the description is laid out;
                                // scrolling earlier would find no content height.
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (labelView != null) labelView.setVisibility(View.GONE);
                        if (separatorView != null) separatorView.setVisibility(View.GONE);
                        if (view != null) view.setVisibility(View.GONE);
                    }
                }
                break;
            }

            case CALLING_TRACKINFO_DIALOG_ID: {
                // The fetch method follows the source: live streams use StreamMetadataTask unless
                // the uri matches lastBadHtml, assets open a descriptor under the playlist folder,
                // and anything else uses FileMetadataTask. Every result goes through
                // showTrackInfo.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.source.isLive()) {
                        if (isNewHtml(item.uri)) {
                            trackInfoItem = item;
                            TrackInfoCallback listener = new TrackInfoCallback() {
                                @Override
                                public void onTrackInfo(TrackMetadata info) {
                                    showTrackInfo(item, info);
                                }
                            };
                            StreamMetadataTask streamTask = new StreamMetadataTask(listener);
                            infoTask = streamTask;
                            streamTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        TrackInfoCallback listener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackMetadata info) {
                                showTrackInfo(item, info);
                            }
                        };
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                            infoTask = assetTask;
                            try {
                                String assetPath = item.uri;
                                // A dialog restored before the playlist arrives uses the screen's own folder.
                                String folder = (playlist != null) ? playlist.folder : "Audio349860/playlist_822267_633959_349860";
                                // Relative asset names get the folder prefix, e.g. folder "A" and
                                // name "b.mp3" give "A/b.mp3"; an empty folder leaves the name
                                // alone.
                                if (folder != null && !"".equals(folder)) {
                                    assetPath = folder + "/" + assetPath;
                                }
                                assetTask.execute(getAssets().openFd(assetPath));
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                trackInfoItem = null;
                                if (handler != null)
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, TrackMetadata.empty());
                                        }
                                    });
                            }
                        } else {
                            FileMetadataTask fileTask = new FileMetadataTask(listener);
                            infoTask = fileTask;
                            fileTask.execute(item.uri);
                        }
                    }
                } else {
                    // No item to fetch, as when a restored progress dialog outlived its request,
                    // so the dialog is removed from a later main-thread turn rather than during
                    // its own preparation.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(CALLING_TRACKINFO_DIALOG_ID);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Checks the submenu entry matching the stored modes each time the menu is shown; an unknown
     * repeat mode checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                int itemId;
                Playlist.ShuffleMode shuffleMode = savedShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                } else {
                    itemId = R.id.shuffle_mode_on;
                }
                MenuItem item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                int itemId;
                Playlist.RepeatMode repeatMode = savedRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For the three sound types a grant runs setAsSound with the pending index; an empty
     * grantResults array, which Android gives for an interrupted request, counts as a refusal. The
     * pending request is cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_NOTIFICATION_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_ALARM_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.requestCode = -1;
        pendingIndex = -1;
    }

    /**
     * Only expandable lists are refreshed: an EXPANDED status reruns the expansion, and SAVED
     * reloads the file when it is at most a day old (86400000 ms).
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio349860_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(android.os.Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that an instance is being kept across a configuration change; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The description's scroll is read from the live view only while the dialog is showing;
     * otherwise the stored trackInfoScrollY is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgress);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service unless already bound or binding, binds the cache service, registers
     * the three receivers when absent, and refreshes the playback UI. Everything set up here is
     * torn down in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            // Set before bindService so a second onStart before the connect callback does not bind
            // twice.
            serviceBinding = true;
            Intent intent = new Intent("com.TalriVan.LaguKatholikMadahBakti.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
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
            IntentFilter filter = new IntentFilter("com.TalriVan.LaguKatholikMadahBakti.Audio349860.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.TalriVan.LaguKatholikMadahBakti.Audio349860.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.TalriVan.LaguKatholikMadahBakti.Audio349860.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.TalriVan.LaguKatholikMadahBakti.Audio349860.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.TalriVan.LaguKatholikMadahBakti.Audio349860.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        updatePlayback();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
     * the cache pass, unbinds both services and unregisters all receivers. Cached seek bar and
     * title views are forgotten so the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio349860_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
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
        titleView = null;

        seekBar = null;
        stopRefresh();
    }

    /**
     * -1 means no toolbar color is available; the text color is applied to the controls either
     * way.
     */
    @Override
    protected void onToolbarSwatchReady(
            final int toolbarColor,
            final int swatchTextColor) {

        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyTheme(swatchTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and, for ringtones, that the device has telephony. Each failure
     * shows a toast; on success SetRingtoneService receives the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setAsSound(int index, int ringtoneType) {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, typeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasCellular() &&
                            ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, typeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only RingtoneManager's ringtone, notification and alarm types have labels; any other value
     * throws IllegalArgumentException.
     */
    private String typeLabel(int ringtoneType) {
        int id = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(id);
    }

    /**
     * Applies the mode to the service and local playlist, redraws the indicator and persists the
     * mode with a synchronous commit. Menu callers pass a null message, so only button presses
     * show a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = prefs();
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
     * ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS share the plain icon and
     * differ by color, inactive for OFF and active otherwise.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int color = 0;
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shuffles the local list, then shuffles the service's list separately only if it does not
     * already share an order with the local one, so the same list is not shuffled twice. The mode
     * is persisted under "PLAYLIST_MODE".
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist current = (audioService != null) ? audioService.getPlaylist() : null;
        if (current != null) {
            current.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffle;
                if (playlist == null) {
                    shuffle = true;
                } else {
                    shuffle = !current.sharesOrderWith(playlist);
                }
                if (shuffle) {
                    current.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = prefs();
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
     * SHUFFLE keeps whatever icon is set and differs from SEQUENTIAL only by the active color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color = 0;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Stores the pending request, then offers the system write-settings screen for this package;
     * its result comes back in onActivityResult under REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettings(int type, int index) {
        this.requestCode = type;
        this.pendingIndex = index;
        showRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.TalriVan.LaguKatholikMadahBakti"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                requestCode = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        requestCode = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * These setters look their view up lazily, so calls before the controls exist, or after onStop
     * cleared the cache, do not fail.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTrackTitle(String text) {
        // The text is stored even when the view is missing, so it can be saved and shown again
        // later.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    // Fills the track info fields from the item and, for live streams, the server statistics.
    private void setTrackInfo(AudioItem item, TrackMetadata info) {
        String shoutcast;
        // TrackMetadata.empty() is compared by identity; only a real result adds the stream title
        // and server statistics.
        if (info != null && info != TrackMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            // A stream title is added after a blank line, e.g. "Gloria" and "Live now" give
            // "Gloria", two line separators, then "Live now"; an empty stream title leaves the
            // item title alone.
            trackInfoTitle = info.getStreamTitle().length() > 0
                    ? item.title + newline + newline + info.getStreamTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners)).append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            info.peakListeners)).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            info.maxListeners)).append(newline)
                    .append(getString(R.string.metadata_bitrate,
                            info.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are always cleared, so those dialog sections stay hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Static helpers let code outside the activity clear the fetch state or reset the scroll
     * without reaching into private fields.
     */
    static void clearTrackInfo(Audio349860 activity) {
        activity.infoTask = null;
        activity.trackInfoItem = null;
    }

    static void resetTrackInfoScroll(Audio349860 activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * Refills the track info dialog from the fields while it is showing. A dialog that is not
     * showing picks the values up when it is shown.
     */
    static void refreshTrackInfoView(Audio349860 activity) {
        if ((activity.trackInfoView != null) && activity.trackInfoView.isShown()) {
            activity.showDialog(TRACKINFO_DIALOG_ID);
        }
    }

    /**
     * May be called from a task callback, so the fetch state is cleared at once and all dialog
     * work is posted to the main-thread handler. The order matters: the progress dialog goes
     * first, the fields are filled and the scroll reset before the info dialog is shown, so
     * onPrepareDialog reads the new values.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata info) {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(CALLING_TRACKINFO_DIALOG_ID);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACKINFO_DIALOG_ID);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Pause shows only when playing and the service plays this list; in every other case play
     * shows, so exactly one of the two is visible.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean playback = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playback) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playback) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the local index, then reads the item through the adapter; with no adapter or no item at
     * that index nothing is sent. Otherwise the service gets this playlist and a play intent for
     * the index, and is bound if it was not.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            serviceIntent.putExtra("com.TalriVan.LaguKatholikMadahBakti.extra.TRACK_INDEX", index);
            startService(serviceIntent);
            // Clearing the cached title view makes updatePlayback pull the new now-playing text.
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                // Binding with the play intent itself means serviceConnection runs once the
                // service exists.
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayback();
            }
        }
    }

    /**
     * -1 takes the active color from the toolbar theme's text color, otherwise the given swatch
     * color is used. The inactive color is derived from it through the same theme, and shuffle and
     * repeat start inactive until their update methods recolor them.
     */
    private void applyTheme(int textColor) {
        if (textColor == -1) {
            int themeRef = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeRef != 0) {
                Context themed = ThemeUtils.getThemedContext(this, themeRef);
                int color = ThemeUtils.getTextColor(themed);
                this.activeColor = color;
            }
        } else {
            this.activeColor = textColor;
        }
        inactiveColor = activeColor;
        int themeRef = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeRef != 0) {
            Context themed = ThemeUtils.getThemedContext(this, themeRef);
            inactiveColor = ThemeUtils.getInactiveColor(themed, activeColor);
        }
        ImageView imageView;
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * One Toast is reused so rapid toggles replace its text instead of queueing several toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void showRationale(String message, DialogInterface.OnClickListener listener,
                               DialogInterface.OnCancelListener cancelListener) {
        // The same listener receives both buttons and tells them apart by its which argument.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * False for a null uri or one equal to lastBadHtml; a null lastBadHtml lets every non-null uri
     * through.
     */
    private boolean isNewHtml(String uri) {
        return (uri != null && !uri.equals(lastBadHtml));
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.TalriVan.LaguKatholikMadahBakti.Audio349860.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares the service's list with
                // the old local one: an empty service, or one on this same playlist, gets the new
                // list.
                boolean restart = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = savedRepeatMode();
                Playlist.ShuffleMode shuffleMode = savedShuffleMode();
                Playlist newPlaylist = Audio349860_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The loaded list may carry other modes, so the stored ones override them
                    // before the service sees the list.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateIndicators();
                    // Written back right away so the file holds the list with the current modes.
                    savePlaylist();
                    if (restart) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isPlaybackEnabled();
                    updatePlayback();
                    isLoggingEnabled();
                    if (audioService != null && isPlayingPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                    isCacheEnabled();
                }
            } else if ("com.TalriVan.LaguKatholikMadahBakti.Audio349860.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.TalriVan.LaguKatholikMadahBakti.Audio349860.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean restart = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = savedRepeatMode();
                Playlist.ShuffleMode shuffleMode = savedShuffleMode();
                Playlist newPlaylist = Audio349860_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateIndicators();
                    if (restart) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isCacheEnabled();
                }
                stopRefresh();
            } else if (!"com.TalriVan.LaguKatholikMadahBakti.Audio349860.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if ("com.TalriVan.LaguKatholikMadahBakti.Audio349860.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusName = intent.getStringExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.STATUS");
                    if (statusName != null) {
                        // valueOf throws IllegalArgumentException for a status name with no
                        // matching constant.
                        PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                        switch (status) {
                            case ERROR_LOADING:
                                break;

                            case ERROR_SAVING:
                                break;

                            case ERROR_EXPANDING:
                                stopRefresh();
                                break;

                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Its reaction is limited to the fixed cache switch.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Broadcasts are ignored unless the service plays this playlist. State changes update
         * buttons, blinking, time and title, then redraw every row; position, now-playing text and
         * error messages each update their own view.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.TalriVan.LaguKatholikMadahBakti.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.TalriVan.LaguKatholikMadahBakti.extra.STATE");
                intent.getIntExtra("com.TalriVan.LaguKatholikMadahBakti.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown STATE extra.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        isPlaybackEnabled();
                        updatePlayback();
                        updatePlayButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        // The seek bar may have been cleared by onStop, so it is looked up again
                        // before resetting.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // A stopped service blanks the title unless it already shows the no_track
                        // text.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.TalriVan.LaguKatholikMadahBakti.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.TalriVan.LaguKatholikMadahBakti.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                    return;
                }
                isLoggingEnabled();
            } else if ("com.TalriVan.LaguKatholikMadahBakti.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingEnabled();
                String text = intent.getStringExtra("com.TalriVan.LaguKatholikMadahBakti.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes no_track; a text arriving while the service is
                // stopped is blanked unless the title shows no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if (!"com.TalriVan.LaguKatholikMadahBakti.broadcast.TRACK_CHANGED".equals(action)
                    && "com.TalriVan.LaguKatholikMadahBakti.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.TalriVan.LaguKatholikMadahBakti.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Runs off the main thread against the activity's fields, bringing cache records in line with
     * the playlist and playback. Downloaded marks whose files are gone are cleared, queued items
     * are downloaded when allowed, and stale playing marks are stopped. The playing row gets its
     * current state, and any change redraws the rows afterwards.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio349860 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean storageAvailable = NetworkState.isStorageAvailable();
                boolean allowDownload = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean currentlyPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When this list is not playing, AudioItem.empty() is compared instead of the
                    // service's item.
                    AudioItem currentItem = (currentlyPlaying) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String path = item.uri;
                        boolean isCurrent = item.isSameTrack(currentItem);
                        if (activity.cacheService.contains(path)) {
                            CacheItem cacheItem = activity.cacheService.getItem(path);
                            // A downloaded mark is dropped when storage is not available or the
                            // cached file is missing.
                            if (cacheItem.downloaded && !(storageAvailable && activity.isCached(path))) {
                                activity.cacheService.setDownloaded(path, false);
                                changed = true;
                            }
                            CacheItem.CacheItemState state = cacheItem.state;
                            // Queued items start downloading only when downloads are allowed,
                            // never for live streams; PLAYING or STREAMING marks left on rows that
                            // are not playing now become STOPPED.
                            if (allowDownload && state == CacheItem.CacheItemState.QUEUED) {
                                if (item.isDownloadable() && !item.source.isLive()) {
                                    activity.cacheService.download(item.uri, false, false);
                                }
                            } else if ((state == CacheItem.CacheItemState.PLAYING || state == CacheItem.CacheItemState.STREAMING) &&
                                    (!currentlyPlaying || !isCurrent)) {
                                activity.cacheService.setStatus(path, CacheItem.CacheItemState.STOPPED);
                                changed = true;
                            }
                        }
                        // The playing row is marked STREAMING or PLAYING while playing and PAUSED
                        // when paused; a stopped service leaves its mark alone.
                        if (currentlyPlaying && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(path, CacheItem.CacheItemState.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(path, CacheItem.CacheItemState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(path, CacheItem.CacheItemState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the downloaded marks are checked.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String path = item.uri;
                        if (activity.cacheService.contains(path)
                                && activity.cacheService.getItem(path).downloaded
                                && !(storageAvailable && activity.isCached(path))) {
                            activity.cacheService.setDownloaded(path, false);
                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task, as after onStop, never touches the list; otherwise rows are
            // redrawn only when the pass changed something.
            Boolean modified = (Boolean) result;
            if (!isCancelled() &&
                modified &&
                activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}

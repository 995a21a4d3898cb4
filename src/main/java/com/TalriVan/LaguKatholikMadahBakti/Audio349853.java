/*
 * Runs one audio playlist screen: a track list, a transport bar (play, pause, previous, next,
 * shuffle, repeat and a seek bar) and per-track context actions, with playback driven through a
 * bound AudioService and download state through a bound AudioCacheService. onCreate either builds
 * the playlist straight from resource arrays or asks Audio349853_PlaylistManager to load or expand
 * it, and PlaylistManagerReceiver installs the result through syncServicePlaylist and refreshList.
 * onStart binds both services and registers three broadcast receivers, and onStop unbinds both and
 * unregisters the receivers again. Shuffle and repeat modes are kept in shared preferences and
 * copied into both the local playlist and the service's playlist. Track info comes from a progress
 * dialog (id 3), whose onPrepareDialog starts a metadata task that ends in showTrackInfo, which
 * fills the fields read by the info dialog (id 2).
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

/**
 * Serves as the click listener for every transport button. It is also passed three times to the
 * PlaylistAdapter in refreshList, so it receives both track clicks and track context-menu requests
 * from the list.
 */
public class Audio349853 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackContextMenuListener {

    /**
     * -1 marks "not chosen yet". onCreate replaces it with the AccentColors default, and the
     * fallback share text passes it to AccentColors.getAppName.
     */
    int listingColor = -1;

    private static boolean firstRun = true;
    /**
     * Together with pendingTrackIndex, this carries a ringtone request across the permission
     * dialogs and the system settings screen. The value is 1 for a ringtone, 2 for a notification
     * sound and 3 for an alarm; -1 in either field means nothing is pending. onActivityResult and
     * onRequestPermissionsResult resume the request from these fields or drop it.
     */
    private int pendingRequestCode = -1;            // from requestRingtonePermission
    private int pendingTrackIndex = -1;             // from requestRingtonePermission
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so repeated shuffle or repeat taps change the text of a
     * single toast instead of creating a new one each time.
     */
    private Toast toast = null;
    /**
     * The trackInfo strings are filled by showTrackInfo, read by onPrepareDialog for dialog 2, and
     * saved and restored with the instance state so the info dialog can be rebuilt after
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Holds the track whose info is being fetched. It is set before showDialog(3) and cleared when
     * the fetch ends or is cancelled. It is saved as "GettingTrackInfo" so a fetch that was in
     * flight is known again after recreation.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task, if any. It is cancelled when the progress dialog is cancelled and
     * in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A stream whose URI equals this value is not queried again by shouldLoadTrackInfo. It is
     * saved and restored under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable reports this for the track resource arrays. It decides
     * between loading through the playlist manager and building the playlist directly, and it also
     * gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshList and the service connection start playback at track 0 and then clear
     * the flag. onCreate resets it to false.
     */
    private boolean pendingPlaylistRefresh;
    private boolean retainingInstance;
    protected RecyclerView playlistRecycler;
    protected LinearLayoutManager playlistLayoutManager;
    /**
     * The refresh action found in onCreateOptionsMenu, or null when that item was removed.
     * showRefreshItem expands its action view to show progress while the playlist is being
     * expanded.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that refresh progress was requested before the menu existed, so
     * onCreateOptionsMenu can show it once the item is available.
     */
    private boolean progressWhenReady;

    /**
     * Set when cacheServiceConnection connects. audioCacheBound is true from that point until
     * onStop unbinds.
     */
    private AudioCacheService audioCacheService;
    private boolean audioCacheBound;
    private AudioCacheStore audioCacheStore;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * A new sync task starts each time the cache service connects and is cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * True while the info dialog is open; its OK button and cancel clear it. It is persisted
     * across recreation. In onCreate it also forces the saved playlist to be reloaded with a
     * maximum age of 0.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * The vertical scroll of the info dialog. onSaveInstanceState reads it from the dialog's
     * scroll view and onPrepareDialog re-applies it.
     */
    int trackInfoScrollY;
    /**
     * The screen's playlist. It can be replaced by the service's copy in onServiceConnected or by
     * the playlist manager's copy in PlaylistManagerReceiver.
     */
    private Playlist playlist;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private SeekBar seekBar;
    /**
     * The last text put into the track title. It is kept even while the view is missing, and it is
     * saved and restored so the title survives recreation.
     */
    private String statusText;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private int themeColor;
    /**
     * The tint for transport buttons and time text; applyThemeColors replaces it. indicatorColor
     * is the tint used for shuffle and repeat when they are off.
     */
    private int activeColor = 0xdfffffff;
    private int indicatorColor = activeColor;
    private TextView trackTitleView;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStart checks both so it does not bind twice, and onStop unbinds when either is
     * set, because a bind still in progress must also be released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These switches decide which context-menu entries onCreateTrackContextMenu adds and whether
     * the options menu keeps its share action.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareOptionEnabled = true;

    /**
     * Static, so one checker is shared by every instance of this screen.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    public final void onTrackClick(int index) {
        // A negative index is ignored. Any other index is played through playTrack, which also
        // hands the playlist to the service.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // The menu is built only for an index the playlist accepts. Each entry carries the action
        // in its group id and the track index in its item id, and onContextItemSelected decodes
        // both. Without an item, the header falls back to a generic title and the track-info entry
        // (group 6) is left out.
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // A ringtone entry is offered only on devices that report telephony, matching the
            // check in setRingtone.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio349853_activity_title);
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
        // Request 50 is the system write-settings screen opened by requestWriteSettingsPermission.
        // If the user granted the permission there, the pending ringtone request continues with
        // its stored code and index; otherwise it is dropped. super is called in every case.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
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
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        // The view id selects the action. Buttons for which no service is connected yet do
        // nothing.
        int id = view.getId();
        if (id == R.id.play) {
            // Play hands the whole playlist to the service and starts at the playlist's current
            // index, or at 0 when there is no playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.TalriVan.LaguKatholikMadahBakti.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra("com.TalriVan.LaguKatholikMadahBakti.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // While the service is playing this playlist, the service moves to the previous track.
            // Otherwise only the local current index moves and the list is redrawn, so the next
            // play starts from there.
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            // Mirrors the previous-track branch: the service advances when it is playing this
            // playlist, otherwise only the local index advances.
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between the two shuffle modes and shows a toast that names the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index, and -1 means the item is not tied to a track, so
        // super handles it. The group id picks the action. A case that breaks out, such as a
        // disabled action, still ends in the final return true.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            // Groups 1 to 3 set the track as ringtone, notification sound or alarm. If the app may
            // not write system settings, requestWriteSettingsPermission first explains why and
            // opens the settings screen, and the request resumes in onActivityResult.
            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                    return true;
                }
                break;
            }
            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                    return true;
                }
                break;
            }
            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                    return true;
                }
                break;
            }
            case 4: {
                // Shares the text built by buildTrackStatus. The app-name text is used only if
                // that text comes back empty.
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String status = buildTrackStatus(audioItem);
                            if (status.length() == 0) {
                                // Should not happen
                                status = getString(R.string.listening_to, AccentColors.getAppName(this, listingColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, status);
                        } else {
                            // Should not happen
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // Should not happen
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            }
            case 6: {
                // Group 6 remembers the item and shows dialog 3. Its onPrepareDialog starts the
                // matching metadata task.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.source.isLive();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            }
            case 11: {
                // Group 11 downloads the track and asks for it to play once done. Only
                // downloadable, non-live items qualify. When the cache service is not bound, a
                // DOWNLOAD intent starts it with the same request.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri,
                                    false, true);
                        } else {
                            Intent intent = new Intent("com.TalriVan.LaguKatholikMadahBakti.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            }
            case 12: {
                // Group 12 is the same download as group 11, but with autoplay off.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri,
                                    false, false);
                        } else {
                            Intent intent = new Intent("com.TalriVan.LaguKatholikMadahBakti.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;
            }
            case 13: {
                // Group 13 cancels a download, and only while the cache service is bound.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            }
            case 14:
            case 15: {
                // Groups 14 and 15 both just play the track.
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            case 16: {
                // Group 16 pauses only when the service is playing this playlist and the chosen
                // track is its current one. Auto-resume is turned off first.
                if ((audioService != null) && (playlist != null)) {
                    boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isPlayingPlaylist && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            }
            case 17: {
                // Group 17 stops playback under the same condition as the pause in group 16.
                if ((audioService != null) && (playlist != null)) {
                    boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isPlayingPlaylist && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            }
            case 18: {
                // Group 18 rewinds. For the track now playing from this playlist, it seeks the
                // service to 0 and resets the cached progress. For any other track, only the
                // cached progress is reset, and only while the cache service is bound. The list is
                // redrawn only if something changed.
                boolean changed = false;
                if ((audioService != null) && (playlist != null)) {
                    boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isPlayingPlaylist && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemKey(trackIndex), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemKey(trackIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            case 19: {
                // Group 19 deletes the cached copy, either directly or through a DELETE intent
                // when the cache service is not bound.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.TalriVan.LaguKatholikMadahBakti.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order of setup matters. The controls stub must be inflated before the buttons are
        // looked up, and the recycler must exist before refreshList runs, because refreshList
        // returns early without it.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio349853_activity_title);
        // The stub is swapped for the music_controls layout. An inflated id of -1 (View.NO_ID)
        // leaves the inflated root with its own id from the layout, which onToolbarSwatchReady
        // later looks up.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            final int layoutResource = R.layout.music_controls;
            stub.setLayoutResource(layoutResource);
            final int defaultInflatedId = -1;
            stub.setInflatedId(defaultInflatedId);
            final View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // A button already cached in a field is reused; otherwise it is looked up by id. The same
        // pattern appears in updateControls.
        ImageButton button = playButton;
        if (button == null) {
            button = (ImageButton) findViewById(R.id.play);
        }
        playButton = button;
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        button = pauseButton;
        if (button == null) {
            button = (ImageButton) findViewById(R.id.pause);
        }
        pauseButton = button;
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        playlistRecycler = (RecyclerView) findViewById(R.id.recycler);
        playlistRecycler.setHasFixedSize(true);
        playlistLayoutManager = new LinearLayoutManager(this);
        playlistRecycler.setLayoutManager(playlistLayoutManager);

        if (listingColor == -1) {
            listingColor = AccentColors.getDefaultColor(this);
        }

        // Set up the view.
        boolean gotTrackInfo = false;
        // Restores the dialog, title and menu state written by onSaveInstanceState, using the same
        // keys.
        Bundle state = savedInstanceState;
        if (state != null) {
            showingTrackInfo = state.getBoolean("ShowingTrackInfo");
            lastBadHtml = state.getString("LastBad7Html");
            pendingItem = (AudioItem) state.getParcelable("GettingTrackInfo");
            // A saved pending item means a track-info fetch was running. Like an open info dialog,
            // it makes the playlist load below use a maximum age of 0.
            if (pendingItem != null) {
                gotTrackInfo = true;
            }
            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
            statusText = state.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = state.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        }
        pendingPlaylistRefresh = false;
        // If the manager is idle, the playlist is set up now. Otherwise the screen was recreated
        // while the manager was busy, and its broadcast will deliver the playlist later.
        if (!Audio349853_PlaylistManager.isLoadingOrExpanding(this)) {
            // If not loading or expanding, initialize the playlist.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio349853_track_types, R.array.Audio349853_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The saved playlist is requested with a maximum age of 0 when track info is
                // involved. Otherwise the maximum age is 86400000 ms, which is 24 hours.
                long maxAgeMillis = (showingTrackInfo || gotTrackInfo) ? 0L : 86400000L;
                loadPlaylist(maxAgeMillis);
            } else {
                // A non-expandable playlist is built at once from the four resource arrays under
                // the fixed asset folder, using the stored shuffle and repeat modes, and then
                // shown.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio349853/playlist_822267_633959_349853";
                Playlist.PlaylistExpander pe = expander.fromResources(this,
                        R.array.Audio349853_track_files,
                        R.array.Audio349853_track_titles,
                        R.array.Audio349853_track_descriptions,
                        R.array.Audio349853_track_types);
                pe.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;
                pe.shuffleMode = getShuffleMode();
                pe.repeatMode = getRepeatMode();
                pe.activityClassName = Audio349853.this.getClass().getName();
                playlist = pe.build();
                refreshList();
            }
        } else {
            // With no saved state, the expandable flag and the refresh action are worked out
            // again. While the manager is expanding, refresh progress is shown until its broadcast
            // arrives.
            if (state == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio349853_track_types, R.array.Audio349853_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio349853_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // The volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the color from the toolbar theme.
        applyThemeColors(-1);
    }

    private static String getEventName() {
        // Always produces "audio_event".
        return (("Audio").toLowerCase() + "_event");
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // These are managed dialogs: each id is created once here, and onPrepareDialog then runs
        // on every showDialog call with that id.
        Dialog dialog = null;
        AlertDialog.Builder dialogBuilder;
        switch (id) {
            case 3: {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog, so the
                // next showDialog(3) creates it afresh. This happens only while a task is
                // recorded.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = pd;
                break;
            }
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialogBuilder = new AlertDialog.Builder(this)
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
                    });
                dialog = dialogBuilder.create();
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action is pinned to the toolbar with its icon when sharing is on; otherwise it
        // is removed.
        if (shareOptionEnabled) {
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
        // The refresh item is kept only for expandable playlists. If progress was requested before
        // the menu existed, it is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshItem();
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
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Reads the field into a local, then cancels the running fetch with interruption allowed
        // and drops the references to the dialog item and the service.
        TrackInfoTask task = trackInfoTask;
        if (task != null) {
            task.cancel(true /*mayInterruptIfRunning*/);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    /**
     * Polls the playback position about once per second and reposts itself only while the service
     * is playing. Pausing or stopping therefore ends the loop, and so does onStop, which nulls
     * seekBar. A position of -1 shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            AudioService as = audioService;
            if (as != null) {
                SeekBar sb = seekBar;
                if (sb != null) {
                    int progress = as.getPosition();
                    if (progress != -1) {
                        sb.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        sb.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    if (as.isPlaying()) {
                        sb.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Shuffle choices go through setShuffleMode without a toast. Repeat choices take effect
        // only when a playlist exists.
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The list position and player state are saved before the playlist is expanded
                // again from its sources.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.share: {
                // Prefers the service's now-playing text, skipping the no-track placeholder, and
                // appends the current item's URI when it is shareable. For example, now-playing
                // text T and URI U give listening_to(T) + " " + U. Without a prepared service, the
                // text comes from the local current item, and the app name is the last resort.
                String text = "";
                if ((audioService != null) && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null)
                        && (title.length() > 0)
                        && !(title.equals(getString(R.string.no_track)))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem nowPlaying = audioService.getCurrentItem();
                    if ((nowPlaying != null) && nowPlaying.hasShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += nowPlaying.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    text = buildTrackStatus(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    // Should not happen
                    text = getString(R.string.listening_to, AccentColors.getAppName(this, listingColor));
                }

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(share);

                handled = true;
                break;
            }
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onPause() {
        // Saves the list position and player state each time the screen leaves the foreground.
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Fills dialog 2 from the trackInfo fields. A missing title shows
                // track_has_no_title. Each other section (artist, album, year, stream status,
                // description) shows its heading, divider and text only when its text is
                // non-empty, and hides all three otherwise.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView text;
                    View heading;
                    View line;
                    TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (view != null) {
                        view.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0)
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // Posting the scroll defers it until after the description has been
                            // laid out, so the restored offset is applied to the full text.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: {
                // Starts the fetch for the pending item. A null item means there is nothing to
                // fetch, so an error toast is posted instead.
                AudioItem item = pendingItem;
                if (item != null) {
                    boolean isStream = item.source.isLive();
                    if (isStream) {
                        // A live stream is queried only if its URI is not the one recorded in
                        // lastBadHtml. Otherwise the info is shown at once with empty metadata.
                        if (shouldLoadTrackInfo(item.uri)) {
                            pendingItem = item;
                            Audio349853DownloadListener callback = new Audio349853DownloadListener(this, item);
                            trackInfoTask = new StreamMetadataTask(callback);
                            ((StreamMetadataTask) trackInfoTask).execute(item.uri);
                        } else {
                            TrackMetadata metadata = TrackMetadata.empty();
                            showTrackInfo(item, metadata);
                        }
                    } else {
                        pendingItem = item;
                        Audio349853TrackInfoCallback callback = new Audio349853TrackInfoCallback(this, item);
                        boolean isAssetInternal = item.isAsset();
                        if (isAssetInternal) {
                            trackInfoTask = new AssetMetadataTask(callback);
                            AssetFileDescriptor afd = null;
                            try {
                                // Asset paths are relative to the playlist folder. For example,
                                // folder F and uri "a.mp3" give "F/a.mp3". An empty folder leaves
                                // the uri unchanged.
                                String path = item.uri;
                                // A dialog restored before the playlist arrives uses the screen's own folder.
                                String folder = (playlist != null) ? playlist.folder : "Audio349853/playlist_822267_633959_349853";
                                if ((folder != null) && !("".equals(folder))) {
                                    path = folder + "/" + path;
                                }
                                afd = getAssets().openFd(path);
                                ((AssetMetadataTask) trackInfoTask).execute(afd);
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio349853InfoFallback(Audio349853.this, item));
                                }
                            }
                        } else {
                            // Non-asset, non-live items are read by FileMetadataTask from their
                            // uri.
                            trackInfoTask = new FileMetadataTask(callback);
                            ((FileMetadataTask) trackInfoTask).execute(item.uri);
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Audio349853ErrorToast(Audio349853.this));
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Marks the current shuffle and repeat choices in their submenus. Any repeat mode other
        // than ONE_TRACK or ALL_TRACKS checks the "off" item.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the ones requestRingtonePermission passes to requestPermissions. When
        // storage permission is granted, the pending track becomes that kind of sound. The pending
        // request is cleared afterwards in every case, including a denial.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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
     * Runs in the background to bring cache entries in line with the files on storage and with
     * what the service is playing. It reads the activity's playlist and both services. It returns
     * whether any entry changed, and onPostExecute redraws the list when one did.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio349853 activity;

        @Override
        protected final Boolean doInBackground(Void... inputs) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            // Nothing is synced without a playlist and a bound cache service.
            if (playlist != null && activity.audioCacheService != null) {
                boolean storageAvailable = NetworkState.isStorageAvailable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                AudioService as = activity.audioService;
                if (as != null) {
                    boolean isPlayingPlaylist = activity.playlist.isSamePlaylist(as.getPlaylist());
                    // When the service is playing some other playlist, an empty item stands in for
                    // the current track, so no row matches it.
                    AudioItem currentItem = (isPlayingPlaylist) ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistLen = activity.playlist.size();
                    for (int index = 0; (index < playlistLen) && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String trackUri = item.uri;
                            boolean isCurrentTrack = item.isSameTrack(currentItem);
                            if (activity.audioCacheService.contains(trackUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(trackUri);
                                if (cacheItem.downloaded) {
                                    // A downloaded entry is kept only if its file still exists.
                                    // Because the check also requires mounted storage, unmounted
                                    // storage clears every downloaded flag too.
                                    boolean itemExists = storageAvailable && activity.cachedFileExists(trackUri);

                                    if (!itemExists) {
                                        activity.audioCacheService.setDownloaded(trackUri, false);
                                        changed = true; // ask for redraw
                                    }
                                }
                                // Queued downloads are started here. A row still marked PLAYING or
                                // STREAMING that is not the current track of this playlist is
                                // reset to STOPPED.
                                CacheItem.CacheItemState state = cacheItem.state;
                                // Queued items are started only while downloads are allowed, and
                                // only if they are downloadable files. Streams have nothing to
                                // download.
                                if (downloadAllowed && (state == CacheItem.CacheItemState.QUEUED)) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheItemState.PLAYING)
                                        || (state == CacheItem.CacheItemState.STREAMING)) {
                                    if (!isPlayingPlaylist || !isCurrentTrack) {
                                        activity.audioCacheService.setStatus(
                                                trackUri, CacheItem.CacheItemState.STOPPED);
                                        changed = true; // ask for redraw
                                    }
                                }
                            }
                            // Handle updating cache status for the current item.
                            if (isPlayingPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(trackUri, CacheItem.CacheItemState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(trackUri, CacheItem.CacheItemState.PLAYING);
                                    }
                                    changed = true; // ask for redraw
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(trackUri, CacheItem.CacheItemState.PAUSED);
                                    changed = true; // ask for redraw
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service, only the downloaded flags are checked against the
                    // files.
                    int playlistLen = activity.playlist.size();
                    for (int index = 0; (index < playlistLen) && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String trackUri = item.uri;
                            if (activity.audioCacheService.contains(trackUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(trackUri);
                                if (cacheItem.downloaded) {
                                    boolean itemExists = storageAvailable && activity.cachedFileExists(trackUri);

                                    if (!itemExists) {
                                        activity.audioCacheService.setDownloaded(
                                                trackUri, false);
                                        changed = true; // ask for redraw
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // The redraw is skipped for a cancelled task and when nothing changed.
            if (! this.isCancelled()) {
                if (changed && (activity.playlistRecycler != null)) {
                    RecyclerView.Adapter adapter = activity.playlistRecycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For an expandable playlist, the screen syncs with the manager on return. An expanded
        // status triggers a new expansion, and a saved status reloads the saved playlist with a
        // maximum age of 24 hours.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio349853_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        // Marks that the instance is being kept across a configuration change. onPause clears the
        // mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the keys that onCreate reads back. The info dialog's scroll is read live from its
        // scroll view, and only while it is showing.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Get the playback mode.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the service.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.TalriVan.LaguKatholikMadahBakti.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!audioCacheBound) {
            bindService(new Intent("com.TalriVan.LaguKatholikMadahBakti.AudioCache.action.START",
                    null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Listen for broadcast intents that inform us of state changes.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.TalriVan.LaguKatholikMadahBakti.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.TalriVan.LaguKatholikMadahBakti.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.TalriVan.LaguKatholikMadahBakti.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.TalriVan.LaguKatholikMadahBakti.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.TalriVan.LaguKatholikMadahBakti.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                Context context = this;
                context.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Listen for broadcast intents that inform us of ringtone changes.
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.TalriVan.LaguKatholikMadahBakti.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.TalriVan.LaguKatholikMadahBakti.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                Context context = this;
                context.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Listen for broadcast intents that inform us of playlist state changes.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.TalriVan.LaguKatholikMadahBakti.Audio349853.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.TalriVan.LaguKatholikMadahBakti.Audio349853.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.TalriVan.LaguKatholikMadahBakti.Audio349853.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.TalriVan.LaguKatholikMadahBakti.Audio349853.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.TalriVan.LaguKatholikMadahBakti.Audio349853.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                Context context = this;
                context.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        bindSeekBar();

    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist.
        if (playlistExpandable && ! Audio349853_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the service.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioCacheBound) {
            unbindService(cacheServiceConnection);
            audioCacheBound = false;
        }

        // Cancel the listener for service state changes.
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Cancel the listener for ringtone change events.
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Cancel the listener for playlist manager events.
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing seekBar ends the progress polling. Clearing trackTitleView makes setTrackTitle
        // look the view up again after the next start.
        trackTitleView = null; // No need to update it if we aren't active.
        seekBar = null;

        hideRefreshItem();
    }

    @Override
    protected void onToolbarSwatchReady(int darkMutedColor, int bgColor) {
        // -1 means no swatch color. Otherwise the controls bar takes the dark muted color, and
        // bgColor becomes the active tint, with -1 again falling back to the toolbar theme.
        if (darkMutedColor != -1) {
            themeColor = darkMutedColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(themeColor);
            }
        }
        applyThemeColors(bgColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies the audio_main layout for this screen.
        setContentView(R.layout.audio_main);
    }

    private void applyThemeColors (int color) {
        // Without a given color, the toolbar theme's text color is used when there is a theme.
        // With no theme (style 0), activeColor keeps its previous value.
        if (color == -1) {
            // No color given: take it from the toolbar theme, if there is one.
            int style = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (style != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, style));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        // Shuffle and repeat get a dimmer inactive tint derived from the active one when a toolbar
        // theme exists; otherwise they use the active tint itself.
        indicatorColor = activeColor;
        int style = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (style != 0) {
            indicatorColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, style), activeColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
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
        ImageView indicatorShuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffleImageView != null) {
            indicatorShuffleImageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorRepeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeatImageView != null) {
            indicatorRepeatImageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    private boolean canWriteSettings() {
        // Before Android M, writing system settings needs no runtime grant, so this reports true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Builds the "listening to" text as title, then album, artist and year in parentheses, then a
     * shareable URI. For example, title T, album A, no artist and year Y give "T (A, Y)", followed
     * by " " and the URI if it is shareable. Without a title, only the URI is used, and with
     * neither the status is empty.
     */
    private String buildTrackStatus (AudioItem item) {
        String status = "";
        String title = "";
        if (item != null) {
            title = item.title;
        }
        if (title != null && title.length() > 0) {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean showParens = false;
            boolean hasAlbum = false;
            boolean hasArtist = false;
            boolean hasYear = false;
            if (album != null && album.length() > 0) {
                showParens = true;
                hasAlbum = true;
            }
            if (artist != null && artist.length() > 0) {
                showParens = true;
                hasArtist = true;
            }
            if (year != null && year.length() > 0) {
                showParens = true;
                hasYear = true;
            }
            if (showParens) {
                title += " (";
                if (hasAlbum) {
                    title += album;
                    if (hasArtist) {
                        title += ", " + artist;
                    }
                    if (hasYear) {
                        title += ", " + year;
                    }
                } else if (hasArtist) {
                    title += artist;
                    if (hasYear) {
                        title += ", " + year;
                    }
                } else if (hasYear) {
                    title += year;
                }
                title += ")";
            }
            if (item.hasShareableUri()) {
                if (title.length() > 0) {
                    title += " ";
                }
                title += item.uri;
            }
            status = title;
        } else {
            String uri = "";
            if (item != null) {
                uri = item.uri;
            }
            if (uri != null && uri.length() > 0) {
                status = item.uri;
            }
        }
        return getString(R.string.listening_to, status);
    }

    private boolean shouldLoadTrackInfo(String uri) {
        // Only a non-null URI that differs from lastBadHtml is worth querying.
        return (uri != null) && !(uri.equals(lastBadHtml));
    }

    private boolean cachedFileExists(String uri) {
        // True only while the cache service is bound, the URI is non-empty and the cache service's
        // file path for that URI exists.
        return (audioCacheService != null) && (uri != null) && (uri.length() > 0)
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    void clearPendingTrackInfo() {
        // Forgets the running fetch and its item.
        trackInfoTask = null;
        pendingItem = null;
    }

    /**
     * Resets the info dialog's scroll offset to 0.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Refills the track info dialog from the fields while it is showing. A dialog that is not
     * showing picks the values up when it is shown.
     */
    void updateTrackInfoDialog() {
        // Calling showDialog(2) on the dialog that already exists reruns onPrepareDialog, which
        // reads the fields again.
        if ((trackInfoView != null) && trackInfoView.isShown()) {
            showDialog(2);
        }
    }

    void showTrackInfo(final AudioItem item, final TrackMetadata details) {
        // The fetch state is cleared at once. The dialog work is posted to the handler so it runs
        // on the main thread even when the caller is a background callback.
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Closes the progress dialog before opening the info dialog.
                    removeDialog(3);
                    String status = "";
                    // Real metadata is detected by a reference comparison with
                    // TrackMetadata.empty(). A stream title is placed under the item title after a
                    // blank line. The online or offline status and the listener and bitrate
                    // figures, one per line, go into the stream status section.
                    if ((details != null) && (details != TrackMetadata.empty())) {
                        String lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = (details.getStreamTitle().length() > 0)
                            ? item.title + lineSeparator
                                + lineSeparator
                                + details.getStreamTitle()
                            : item.title;
                        status = getString((details.status != 0)
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                            + lineSeparator
                            + getString(R.string.metadata_current_listeners,
                                    details.currentListeners,
                                    details.uniqueListeners)
                            + lineSeparator
                            + getString(R.string.metadata_peak_listeners,
                                    details.peakListeners)
                            + lineSeparator
                            + getString(R.string.metadata_max_listeners,
                                    details.maxListeners)
                            + lineSeparator
                            + getString(R.string.metadata_bitrate,
                                    details.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = status;
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections.
                    // The description comes from the item itself.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    shouldLoadTrackInfo(item.uri);
                }
            });
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleModeValue) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator == null) {
            return;
        }

        // Shuffle on uses the active tint. Sequential and any other mode use the dimmer indicator
        // tint with the plain shuffle icon.
        switch (shuffleModeValue) {
            case SEQUENTIAL:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleModeValue, String message) {
        // The local playlist is reshuffled when shuffle turns on.
        if (playlist != null) {
            playlist.shuffleMode = shuffleModeValue;
            if (shuffleModeValue == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service's playlist takes the same mode. It is reshuffled only when there is no local
        // playlist or when it does not share its order with the local one.
        Playlist p = (audioService != null) ? audioService.getPlaylist() : null;
        if (p != null) {
            p.shuffleMode = shuffleModeValue;
            if (shuffleModeValue == Playlist.ShuffleMode.SHUFFLE) {
                boolean ownOrder = (playlist == null) || ! p.sharesOrderWith(playlist);
                if (ownOrder) {
                    p.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleModeValue);
        // The mode is stored by name under PLAYLIST_MODE. commit writes synchronously, so
        // getShuffleMode reads the new value straight away.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleModeValue.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatModeValue) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator == null) {
            return;
        }

        // ONE_TRACK gets the repeat-one icon. ONE_TRACK and ALL_TRACKS are drawn in the active
        // tint; OFF and any other mode use the indicator tint.
        switch (repeatModeValue) {
            case OFF:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Applies the mode to the service and to the local playlist, updates the indicator, stores the
     * mode by name under REPEAT_MODE and shows a toast when a message is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatModeValue, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatModeValue);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatModeValue;
        }

        updateRepeatIndicator(repeatModeValue);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatModeValue.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Shows a message with OK and Cancel buttons. cancelListener receives a dismissal by back
     * press or by touching outside the dialog.
     */
    private void showConfirmDialog (final String message,
                                   final DialogInterface.OnClickListener positiveListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, positiveListener)
                .setNegativeButton(android.R.string.cancel, positiveListener)
                .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void requestRingtonePermission(int requestCode, int trackIndex) {
        // Records the request first, so a grant that arrives later in onRequestPermissionsResult
        // or from the rationale dialog can still find the track.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Writing the sound needs WRITE_EXTERNAL_STORAGE. When the system says a rationale is due,
        // the confirm dialog explains it first; its OK asks with pendingRequestCode, and declining
        // or cancelling clears the pending request.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before asking for it.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio349853.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No explanation needed, request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // With the permission already granted, the code maps straight to a sound type (1
            // ringtone, 2 notification, 3 alarm) and the pending request is cleared.
            switch (requestCode) {
                case 3: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                case 2: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 1: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Asks the user to allow writing system settings. On OK, it opens this package's page in
        // the system settings; the result returns to onActivityResult with request code 50.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Open the system screen where the user can grant the permission.
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.TalriVan.LaguKatholikMadahBakti"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void loadPlaylist(long maxAgeMillis) {
        // Asks the manager to load the saved playlist file if it is no older than maxAgeMillis.
        // The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
        // triggers expandPlaylist.
        Intent intent = new Intent("com.TalriVan.LaguKatholikMadahBakti.Audio349853.PlaylistManager.action.LOAD", null,
                this, Audio349853_PlaylistManager.class);
        intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.FILENAME",
                "Audio349853_playlist.json");
        intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.TalriVan.LaguKatholikMadahBakti.Audio349853.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio349853_PlaylistManager.class);
        // Gives the manager a freshly built base playlist through its static setter before
        // starting it. The intent passes the resource array ids and asks for the result to be
        // saved after expanding.
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.path = "Audio349853/playlist_822267_633959_349853";
        pe.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        pe.activityClassName = Audio349853.this.getClass().getName();
        Playlist playlist = pe.build();
        Audio349853_PlaylistManager.setPlaylist(playlist);
        intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.FILES_RES_ID", R.array.Audio349853_track_files);
        intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio349853_track_titles);
        intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio349853_track_descriptions);
        intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio349853_track_types);
        intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.FILENAME",
                "Audio349853_playlist.json");
        intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Progress stays visible until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showRefreshItem();

    }

    private void refreshList() {
        if (playlistRecycler == null) {
            // It's too early. Wait until onCreate() executes.
            return;
        }

        // The first call creates the adapter; later calls only swap its playlist, which keeps the
        // adapter object and its listeners.
        if (playlistRecycler.getAdapter() == null) {
            playlistRecycler.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio349853));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistRecycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls back to the row stored by savePlaybackState, or to row 0 when none is stored.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (playlistLayoutManager != null) {
                playlistLayoutManager.scrollToPosition(listIndex);
            }
        }

        if (pendingPlaylistRefresh && (playlist != null) && (audioService != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean isSamePlaylist = playlist.isSamePlaylist(servicePlaylist);

            // Play automatically if appropriate.
            if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                playTrack(0);
            }
            pendingPlaylistRefresh = false;
        }
    }

    private void playTrack(int index) {
        // The local current index moves even when no service is connected. The item is looked up
        // through the adapter, so without an adapter nothing is played.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistRecycler.getAdapter();
        AudioItem audioItem = (adapter != null) ? adapter.getItem(index) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoResume(false);
                // Sends the play request for the index, then either binds (when not yet bound) or
                // refreshes the seek bar for the connected service.
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.TalriVan.LaguKatholikMadahBakti.extra.TRACK_INDEX", index);
                startService(serviceIntent);
                trackTitleView = null;
                if (! serviceBound) {
                    serviceBinding = true;
                    bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    bindSeekBar();
                }
            }
        }
    }

    private String getRingtoneTypeLabel(int type) {
        int res = R.string.ringtone;
        // Turns a RingtoneManager type into its label. Any other type throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                res = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                res = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                res = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(res);
    }

    private boolean hasTelephony() {
        // Counts as telephony unless a TelephonyManager exists and reports PHONE_TYPE_NONE.
        boolean hasTelephony = true;
        final TelephonyManager telephonyManager =
        (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if ((telephonyManager != null)
            && (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
            hasTelephony = false;
        }
        return hasTelephony;
    }

    private void setRingtone(int playlistIndex, int type) {
        String externalStorageState = Environment.getExternalStorageState();
        // Requires mounted external storage. Live streams are refused because there is no file to
        // store. A device without telephony is refused only for the ringtone type, while
        // notification and alarm sounds are still allowed. The item, its folder and the type are
        // handed to SetRingtoneService.
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(playlistIndex)) {
                    item = playlist.getItem(playlistIndex);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        // If the track selected is a live stream, there is nowhere to store it.
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (! hasTelephony()) {
                        if (type == RingtoneManager.TYPE_RINGTONE) {
                            // The device cannot ring on incoming calls.
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    // Delegate to the service, which does this in the background.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.SetRingtoneService.AUDIO_FOLDER",
                    playlist.folder);
                    intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    // Should not happen.
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                // Should not happen.
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so the title is still saved and
        // restored.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    private SharedPreferences getPrefs() {
        // Shuffle and repeat modes live in this named preferences file. The list position uses
        // getPreferences instead, which is private to this activity.
        return getSharedPreferences("com.TalriVan.LaguKatholikMadahBakti.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatModeValue = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The default is OFF. valueOf throws for an unknown stored name, and because it never
            // returns null, the fallback below is reached only when getPrefs returns null.
            repeatModeValue = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatModeValue == null) {
            repeatModeValue = (playlist != null)
                                ? playlist.repeatMode
                                : ((audioService != null)
                                        ? audioService.getRepeatMode()
                                        : Playlist.RepeatMode.OFF);
        }
        return repeatModeValue;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleModeValue = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Same lookup as getRepeatMode, under PLAYLIST_MODE with SEQUENTIAL as the default.
            shuffleModeValue = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleModeValue == null) {
            shuffleModeValue = (playlist != null)
                                ? playlist.shuffleMode
                                : ((audioService != null)
                                        ? audioService.getShuffleMode()
                                        : Playlist.ShuffleMode.SEQUENTIAL);
        }
        return shuffleModeValue;
    }

    private void savePlaybackState() {
        if (playlistLayoutManager != null) {
            // Stores the first fully visible row, with -1 (no such row) saved as 0, together with
            // the playlist's player state name and current index.
            int listIndex = playlistLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    // Also save the player state.
                    if (playlist != null) {
                        AudioService.PlaybackState state = playlist.state;
                        editor.putString("playerState", state.name());

                        int trackIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", trackIndex);
                    }

                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingPlaylist() {
        boolean playingPlaylist = false;
        AudioService as = audioService;
        // True only when both the service and the playlist exist and the service's playlist is the
        // same playlist as this one.
        if ((as != null) && (playlist != null)) {
            Playlist p = as.getPlaylist();
            playingPlaylist = playlist.isSamePlaylist(p);
        }
        return playingPlaylist;
    }

    /**
     * Hands a newly loaded or expanded playlist to the service. When the service holds a
     * different, unrelated playlist, it keeps that one. When it holds another copy of this
     * playlist, its current track is located in the new copy: for example, if the service's index
     * 4 no longer matches its current item, the new copy is searched for that item and then for
     * its URI.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                if (! servicePlaylist.isEqualTo(playlist)) {
                    // The player is using a different playlist.
                    if (! servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Find the player's current track in the new playlist.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if ((currentIndex == -1)
                            || !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                                audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            // Fall back to searching by URI.
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Set the new playlist's state to the player's playback state.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void savePlaylist() {
        // The manager receives the playlist through its static setter before SAVE starts, so the
        // service writes the current copy.
        Intent intent = new Intent("com.TalriVan.LaguKatholikMadahBakti.Audio349853.PlaylistManager.action.SAVE", null,
                this, Audio349853_PlaylistManager.class);
        intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.FILENAME",
                "Audio349853_playlist.json");
        Audio349853_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    private void showRefreshItem() {
        // Expands the refresh item's action view to show progress. Without a menu yet,
        // progressWhenReady defers this to onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            // The menu is not ready yet; show progress once it is.
            progressWhenReady = true;
        }
    }

    private void hideRefreshItem() {
        // Collapses the refresh item's action view and clears any deferred progress request.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    private int lastRotation = -1;

    private void bindSeekBar() {
        // The bar is enabled only while the service is playing this playlist. When the track is
        // prepared, the maximum is set to the duration, the current and total times are shown, and
        // polling starts if it is playing. User drags seek only while this playlist is playing,
        // though the time text always follows the drag.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if ((seekBar != null)) {
            if ((audioService == null) || !isPlayingPlaylist()) {
                seekBar.setEnabled(false /*enabled*/);
            } else {
                seekBar.setEnabled(true /*enabled*/);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int progress = audioService.getPosition();
                    String time = null;
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        time = TimeFormatter.format(progress);
                    } else {
                        progress = 0;
                        seekBar.setProgress(progress);
                        time = "0:00";
                    }
                    setCurrentTimeText(time);
                    int durationMillis = audioService.getDuration();
                    setTotalTimeText((durationMillis != -1)
                                            ? TimeFormatter.format(durationMillis)
                                            : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
                        if (fromUser) {
                            AudioService as = audioService;
                            if (as != null) {
                                if (isPlayingPlaylist()) {
                                    as.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updateControls(audioService.isPlaying());
            }
        }
    }

    private void resetSeekBar() {
        // Puts the bar and the current-time text back to zero, looking up the bar if it is not
        // cached.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void setTotalTimeText(String timeText) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(timeText);
        }
    }

    private void showToast(String message) {
        // Empty messages are ignored. The shared toast is created on first use and then only has
        // its text replaced.
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void updateControls(boolean playing) {
        // Pause is shown only while playing this playlist; in every other case Play is shown.
        boolean playingPlaylist = (playing && isPlayingPlaylist());
        ImageButton button = playButton;
        if (button == null) {
            button = (ImageButton) findViewById(R.id.play);
        }
        playButton = button;
        if (playButton != null) {
            if (playingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        button = pauseButton;
        if (button == null) {
            button = (ImageButton) findViewById(R.id.pause);
        }
        pauseButton = button;
        if (pauseButton != null) {
            if (playingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    private void stopBlinking() {
        // Stopping also forces the time text visible, so it never stays hidden mid-blink. Both
        // steps need the view to exist.
        if ((blinkController != null) && (timeCurrentView != null)) {
            blinkController.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the main thread.
     */
    private final Handler handler = new Handler();
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Takes the service from the binder, marks it bound, sets up the seek bar and blinks the
        // time if playback is paused. Then the playlists are reconciled: if the service already
        // holds a non-empty copy of this playlist, that copy replaces the local one; if it holds
        // none or an empty one, it receives the local one.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder sb = (ServiceBinder) service;
            audioService = (AudioService) sb.serviceRef.get();
            serviceBound = true;
            bindSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Use the latest playlist.
            if ((playlist != null) && (audioService != null)) {
                Playlist p = audioService.getPlaylist();
                if ((p != null) && (p.size() != 0)) {
                    // The service already holds this playlist, so use its copy.
                    if (playlist.isSamePlaylist(p)) {
                        playlist = p;
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistRecycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }
                if (pendingPlaylistRefresh) {
                    playTrack(0);
                    pendingPlaylistRefresh = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; the audioService reference itself is kept.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder sb = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) sb.serviceRef.get();
            audioCacheBound = true;
            // Gives the cache service its save file name, then starts a new sync task on each
            // connection.
            audioCacheService.requestSave("Audio349853_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio349853.this;
            cacheSyncTask.execute();
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            audioCacheStore = null;
        }
    };

    // Toggles the current time between visible and invisible.
    private Runnable blinkRunnable = new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = ! blinkVisible;
            }
        }
    };

    private BlinkController blinkController = new BlinkController(blinkRunnable);

    /**
     * Starts false, so the first run of blinkRunnable hides the time and flips the flag, and the
     * next run shows it again.
     */
    private boolean blinkVisible = false;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any broadcast is ignored while the service is not playing this playlist.
            if ((action == null) || ! isPlayingPlaylist()) {
            } else if (action.equals("com.TalriVan.LaguKatholikMadahBakti.broadcast.STATE_CHANGED")) {
                String state = intent.getStringExtra("com.TalriVan.LaguKatholikMadahBakti.extra.STATE");
                intent.getIntExtra("com.TalriVan.LaguKatholikMadahBakti.extra.PLAYER_TYPE", 0);
                // The state arrives as the name of a PlaybackState, and each state sets the
                // buttons and the blinking. The list is redrawn afterwards so rows show the new
                // state.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    case Playing:
                        bindSeekBar();
                        updateControls(/*playing*/ true);
                        // Make sure the time is not blinking.
                        stopBlinking();
                        break;
                    case Paused:
                        updateControls(/*playing*/ false);
                        // Blink the time in the TextView.
                        startBlinking();
                        break;
                    case Stopped:
                        // On stop, the seek bar is zeroed and the title is cleared, unless it
                        // already shows the no-track text.
                        resetSeekBar();
                        updateControls(/*playing*/ false);
                        // Make sure the time is not blinking.
                        stopBlinking();
                        if ((statusText != null)
                            && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        // While preparing, the new title is shown, Pause is displayed and the time
                        // is reset.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(/*playing*/ true);
                        // Make sure the time is not blinking.
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                }

                RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (action.equals("com.TalriVan.LaguKatholikMadahBakti.broadcast.POSITION_CHANGED")) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.TalriVan.LaguKatholikMadahBakti.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if (action.equals("com.TalriVan.LaguKatholikMadahBakti.broadcast.NOW_PLAYING_TEXT_CHANGED")) {
                String text = intent.getStringExtra("com.TalriVan.LaguKatholikMadahBakti.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track placeholder. While stopped, any other text is
                // replaced by an empty title if the title currently shows something other than the
                // placeholder.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else if ((audioService != null)
                        && (audioService.getState() == AudioService.PlaybackState.Stopped)
                        && (statusText != null)
                        && !statusText.equals(getString(R.string.no_track))){
                    text = "";
                }
                setTrackTitle(text);
            } else if (action.equals("com.TalriVan.LaguKatholikMadahBakti.broadcast.TRACK_CHANGED")) {
            } else if (action.equals("com.TalriVan.LaguKatholikMadahBakti.broadcast.ERROR")) {
                String message = intent.getStringExtra("com.TalriVan.LaguKatholikMadahBakti.extra.ERROR_MESSAGE");
                // A service error message replaces the track title.
                if (message != null) {
                    setTrackTitle(message);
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.TalriVan.LaguKatholikMadahBakti.Audio349853.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is computed before the playlist field is replaced, so it records whether
                // the service had no playlist or was on the old one.
                boolean isSamePlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio349853_PlaylistManager.getPlaylist();
                if (p != null) {
                    // Adopts the manager's playlist with the stored modes, syncs it to the
                    // service, shows it and saves it back. It is handed to the service again when
                    // the service was on this playlist, and the seek bar and blinking are
                    // refreshed.
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    bindSeekBar();

                    if ((audioService != null) && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.TalriVan.LaguKatholikMadahBakti.Audio349853.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The playlist was not able to be loaded from internal storage.
                expandPlaylist();
            } else if ("com.TalriVan.LaguKatholikMadahBakti.Audio349853.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED without saving or seek-bar work; the refresh
                // progress is hidden afterwards in every case.
                boolean isSamePlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio349853_PlaylistManager.getPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshItem();
            } else if ("com.TalriVan.LaguKatholikMadahBakti.Audio349853.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.TalriVan.LaguKatholikMadahBakti.Audio349853.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusValue = intent.getStringExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // The status arrives as a PlaylistStatus name. Only ERROR_EXPANDING changes
                    // the screen, by hiding the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshItem();
                            break;
                        }
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_SAVING: {
                            break;
                        }
                        default:
                            // NOP
                    }
                }
            }
        }
    }
}

/*
 * Drives an audio playlist screen. It gets its playlist either by building it directly from
 * resource arrays or by loading and expanding it through Audio349862_PlaylistManager, shows it in
 * a RecyclerView through PlaylistAdapter, and sends play, pause, stop, seek and track-selection
 * requests to AudioService as intents. onStart binds AudioService and AudioCacheService and
 * registers three broadcast receivers, and onStop unbinds and unregisters them, so the service
 * fields and receivers are live only between those two calls. Broadcasts from the player and the
 * playlist manager update the seek bar, time labels, title, control buttons and list rows, while
 * CacheSyncTask reconciles cache entries with files on disk and with the player state in the
 * background. Long-pressing a track offers ringtone, share, track-info, download and progress
 * actions, and shuffle and repeat choices are kept in shared preferences and mirrored into both
 * the screen's playlist and the service's.
 */
package com.TalriVan.LaguKatholikMadahBakti;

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

public class Audio349862 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
    private static boolean sFirstRun = true;

    /**
     * One checker instance is shared by every instance of this screen, because it is static;
     * isParentReachable is its only caller here.
     */
    private static final AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();

    /**
     * The two dialog ids form one flow: DIALOG_TRACK_INFO_PROGRESS is shown first, and its
     * onPrepareDialog starts a metadata task. The task's callback ends in showTrackInfo, which
     * removes the progress dialog and shows DIALOG_TRACK_INFO.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * -1 means no accent yet; onCreate swaps in AccentColors.getDefaultColor, and the share paths
     * pass the value to AccentColors.getAppName.
     */
    int accentColor = -1;
    private int toolbarColor;
    /**
     * Together with pendingPermissionItem, this carries a ringtone request across the permission
     * dialogs and the settings screen. The request is 1 (ringtone), 2 (notification) or 3 (alarm),
     * the item is a playlist index, and -1 in either field means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionItem = -1;
    /**
     * Holds the last text given to setTrackTitleText, even when the view is missing. It is saved
     * and restored with the instance state, and it is compared with the no_track string to decide
     * whether a stop clears the title.
     */
    private String statusText;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. onCreate sets it when the
     * playlist is expandable.
     */
    private boolean needsRefresh;
    /**
     * Records that a spinner was asked for before the refresh menu item existed, so
     * onCreateOptionsMenu can start it later. It is also saved under
     * "StartProgressWhenActionReady".
     */
    private boolean refreshSpinning;
    /**
     * When true, the first track is played once both a playlist and the player are ready, by
     * either playerConnection or refreshTrackList, and the flag is then cleared; onCreate resets
     * it to false.
     */
    private boolean pendingPlay;
    private MenuItem refreshItem;
    private Playlist playlist;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * True when the resource arrays describe a playlist that needs expanding through the playlist
     * manager rather than being built in place; it decides whether onRestart reloads and onStop
     * saves.
     */
    private boolean playlistExpandable;

    /**
     * Replaced with the stored preference on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private AudioCacheStore cacheStore;
    private AudioService audioService;
    /**
     * True from onServiceConnected of cacheConnection until onStop unbinds it or the service
     * disconnects; onStart binds again only while it is false.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;

    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;

    /**
     * Only one sync runs per cache connection; onStop cancels it so the background loop exits at
     * its next isCancelled check.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Created lazily by showToast and reused afterwards, so consecutive mode messages replace the
     * shown text.
     */
    private Toast toast = null;

    /**
     * Both colors start at the same fixed value and are replaced by applyColorTheme, which tints
     * the controls and the shuffle and repeat icons with them.
     */
    private int highlightColor = -536870913;
    private int dimColor = -536870913;

    /**
     * serviceBinding is set as soon as bindService is called and serviceBound when the connection
     * arrives. onStop unbinds when either is set, so a bind still in progress is released too.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * These four flags gate both the context-menu entries added in onCreateTrackContextMenu and
     * the matching branches in onContextItemSelected.
     */
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;

    /**
     * Read by onCreateOptionsMenu to keep the share item as an action or remove it.
     */
    private boolean showShareAction = true;

    /**
     * Flipped on every blinker tick to alternate the elapsed-time view between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posts run on the main thread; showTrackInfo and the
     * asset-error path use it to touch dialogs from any caller.
     */
    private final Handler handler = new Handler();

    /**
     * Recorded once in onCreate from the default display.
     */
    private int displayRotation = -1;

    /**
     * Inflated once in onCreateDialog and kept so onPrepareDialog can fill its sections and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;

    /**
     * The trackInfo fields hold the content of the track-info dialog. They are written by
     * showTrackInfo and read by onPrepareDialog, and they are saved and restored with the instance
     * state so the dialog can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose metadata is being fetched; it is non-null only while the progress dialog's
     * task is pending, and is saved as "GettingTrackInfo" so a recreated screen restarts the
     * fetch.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata task; it is cancelled by the progress dialog's cancel listener and by
     * onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * A stream URL compared in isDifferentHtml: when a live item's URL equals it, no stream
     * metadata task is started. Marked volatile, and saved and restored under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True from showTrackInfo until the dialog is dismissed with OK or cancelled; onPrepareDialog
     * fills the dialog only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * Registered in onStart for the ringtone service's result and error actions and unregistered
     * in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.TalriVan.LaguKatholikMadahBakti.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.TalriVan.LaguKatholikMadahBakti.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Brings the cache entries of the playlist in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute. doInBackground reads the activity's playlist and
         * services through it from the background thread.
         */
        Audio349862 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            // Becomes true when any cache entry is changed, and onPostExecute then redraws the
            // list.
            boolean updated = false;
            // Both the playlist and a bound cache service are needed; without them the task
            // reports no change.
            if (activity.playlist != null && activity.cacheService != null) {
                // These two flags feed different checks. The file-on-disk check runs only when
                // NetworkState.isStorageAvailable() is true, and queued downloads start only when
                // NetworkState.isDownloadAllowed() is true.
                boolean storageAvailable = NetworkState.isStorageAvailable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                AudioItem currentItem = null;
                int count;
                // With the player bound, each entry is checked for its file on disk and its play
                // status; without it, only the file check in the else branch runs.
                if (activity.audioService != null) {
                    // currentItem only matters together with isSamePlaylist: every status change
                    // below that depends on currentTrack also tests isSamePlaylist, so a player
                    // busy with another list never marks a row here as its current track.
                    boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    if (isSamePlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    else {
                        currentItem = AudioItem.empty();
                    }
                    count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Checked on each track so that cancel(true) from onStop ends the loop
                        // early instead of finishing the whole playlist.
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String location = item.uri;
                            boolean currentTrack = item.isSameTrack(currentItem);
                            // contains is checked first so getItem is only asked for locations the
                            // cache knows.
                            boolean isCached = activity.cacheService.contains(location);
                            if (isCached) {
                                CacheItem cachedItem = activity.cacheService.getItem(location);
                                // An entry recorded as downloaded is kept only when storage is
                                // available and its file still exists. For example, with storage
                                // unmounted storageAvailable is false, downloaded stays false, and
                                // every such entry is reset to not downloaded.
                                if (cachedItem.downloaded) {
                                    boolean downloaded = false;
                                    if (storageAvailable) {
                                        if (activity.cacheService != null && location != null && location.length() > 0) {
                                            String filePath = activity.cacheService.getFilePath(location);
                                            File file = new File(filePath);
                                            if (file.exists()) {
                                                downloaded = true;
                                            }
                                        }
                                    }
                                    if (!downloaded) {
                                        activity.cacheService.setDownloaded(location, downloaded);
                                        updated = true;
                                    }
                                }
                                CacheItem.CacheItemState state = cachedItem.state;
                                // A queued entry starts downloading only when downloads are
                                // allowed and the item is downloadable and not live. The arguments
                                // match context group 12, whose fallback intent sets AUTOPLAY to
                                // false.
                                if (downloadAllowed && state == CacheItem.CacheItemState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                }
                                else if (state == CacheItem.CacheItemState.PLAYING || state == CacheItem.CacheItemState.STREAMING) {
                                    if (!isSamePlaylist || !currentTrack) {
                                        activity.cacheService.setStatus(location, CacheItem.CacheItemState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The player's current track takes the player's live state: STREAMING
                            // or PLAYING while playing, PAUSED while paused. Other states leave
                            // the entry as it is.
                            if (isSamePlaylist && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(location, CacheItem.CacheItemState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setStatus(location, CacheItem.CacheItemState.PLAYING);
                                    }
                                    updated = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(location, CacheItem.CacheItemState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a player only the downloaded flags can be checked, using the same
                    // file test as above.
                    count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String location = item.uri;
                            boolean isCached = activity.cacheService.contains(location);
                            if (isCached) {
                                CacheItem cachedItem = activity.cacheService.getItem(location);
                                if (cachedItem.downloaded) {
                                    boolean downloaded = false;
                                    if (storageAvailable) {
                                        if (activity.cacheService != null && location != null && location.length() > 0) {
                                            String filePath = activity.cacheService.getFilePath(location);
                                            File file = new File(filePath);
                                            if (file.exists()) {
                                                downloaded = true;
                                            }
                                        }
                                    }
                                    if (!downloaded) {
                                        activity.cacheService.setDownloaded(location, downloaded);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // The raw AsyncTask type returns Object, so the flag is boxed here and unboxed in
            // onPostExecute.
            return new Boolean(updated);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean updated = (Boolean)result;
            if (!isCancelled()) {
                if (updated.booleanValue() && activity.trackList != null) {
                    RecyclerView.Adapter audioAdapter = activity.trackList.getAdapter();
                    if (audioAdapter != null) audioAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    private static String getEventName() {
        // Gives "audio_event": "Audio" lowercased plus the suffix.
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the screen's playlist to the player and starts at its current
                    // index, or at 0 without a playlist, with player type 0.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // When the player is busy with this playlist, the previous action goes to the
                // service; otherwise only the local cursor moves and the list is redrawn, with no
                // playback started.
                boolean samePlaylist = isPlayingPlaylist();
                if (samePlaylist) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                boolean samePlaylist = isPlayingPlaylist();
                if (samePlaylist) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    // MANUAL is passed as the reason for the cursor move, the only reason this
                    // screen uses.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The saved preference, not the playlist, is the source of truth for the toggle,
                // so the icon and the toggle agree after a restart.
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Each click moves one step through the cycle OFF, ONE_TRACK, ALL_TRACKS and back
                // to OFF, saving the new mode and showing its message.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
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
                }
            }
        }
    }

    @Override
    public final void onTrackClick(int index) {
        // Negative indexes, such as RecyclerView.NO_POSITION (-1) from a row being removed, are
        // ignored.
        if (index < 0) return;
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, checked through hasTelephony.
            if (allowRingtone && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (allowNotificationSound) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarmSound) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Second step of the ringtone flow. With storage permission already granted, the sound is set
     * at once and the pending state is cleared; otherwise the request is recorded and either a
     * rationale dialog or the system prompt follows, and onRequestPermissionsResult finishes the
     * job using request codes 1 to 3.
     */
    private void requestStoragePermission(int request, int item) {
        pendingPermissionRequest = request;
        pendingPermissionItem = item;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The request code is read from the field when OK is pressed, so it is
                            // the request recorded when the dialog was shown.
                            ActivityCompat.requestPermissions(Audio349862.this,
                                    new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                pendingPermissionRequest);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // Cancel, or any other button, drops the pending request so a later
                            // result cannot act on it.
                            pendingPermissionRequest = -1;
                            pendingPermissionItem = -1;
                            break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                    }
                };
                String rationale = getString(R.string.file_save_permission_request);
                showConfirmDialog(rationale, onClickListener, onCancelListener);
            }
            else {
                // No rationale is needed, so the system prompt is shown directly and the request
                // value doubles as its request code.
                ActivityCompat.requestPermissions(this, new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    request);
            }
        }
        else {
            // Codes 1, 2 and 3 map to ringtone, notification and alarm, the same mapping used by
            // onRequestPermissionsResult.
            switch (request) {
                case 1:
                    setRingtoneFromTrack(item, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromTrack(item, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromTrack(item, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * First step on devices where settings writes need user approval. OK opens the system
     * write-settings screen for this package with request code 50, and onActivityResult continues
     * from there.
     */
    private void requestWriteSettingsPermission(int request, int item) {
        pendingPermissionRequest = request;
        pendingPermissionItem = item;
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.TalriVan.LaguKatholikMadahBakti"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionItem = -1;
            }
        };
        String rationale = getString(R.string.write_settings_permission_request);
        showConfirmDialog(rationale, onClickListener, onCancelListener);
    }

    /**
     * Both buttons share clickListener, which tells them apart by the which argument; back or an
     * outside touch goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen opened by requestWriteSettingsPermission. Once
        // writing is allowed and a request is still pending, the flow moves on to the
        // storage-permission step; on denial the pending state is dropped.
        if (requestCode == 50) {
            boolean granted = canWriteSettings();
            if (granted && pendingPermissionRequest != -1 && pendingPermissionItem != -1) {
                requestStoragePermission(pendingPermissionRequest, pendingPermissionItem);
            }
            else if (!granted) {
                pendingPermissionRequest = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults array, which can occur when the prompt is interrupted,
                // counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // The sound-setting groups go through two permissions in order: settings-write
                    // approval when canWriteSettings is false, then storage.
                    if (allowRingtone) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, index);
                        }
                        else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    if (allowNotificationSound) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, index);
                        }
                        else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    if (allowAlarmSound) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, index);
                        }
                        else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                // Only records the item and shows the progress dialog; the fetch itself starts in
                // onPrepareDialog for DIALOG_TRACK_INFO_PROGRESS.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.source.isLive();
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                    break;
                case 4:
                    if (allowShare) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                // The share text is built from the track's title, artist, album,
                                // year and shareable URI by describeTrack, with an app-name
                                // fallback when it is empty.
                                String text = describeTrack(audioItem);
                                if (text.length() == 0) {
                                    String appName = AccentColors.getAppName(this, accentColor);
                                    text = getString(R.string.listening_to, appName);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Group 11 downloads the track with autoplay. When the cache service is not bound,
                // the same request goes as a DOWNLOAD intent with AUTOPLAY set to true, sent from
                // the application context.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Live sources and items that are not downloadable are skipped for both
                        // download groups.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            }
                            else {
                                Intent intent = new Intent("com.TalriVan.LaguKatholikMadahBakti.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Group 12 queues a download without autoplay, with the same bound and unbound
                // paths as group 11.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            }
                            else {
                                Intent intent = new Intent("com.TalriVan.LaguKatholikMadahBakti.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; unlike the download and delete
                    // groups it has no intent fallback.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Group 19 removes the track's cache entry, through the bound service or a DELETE
                // intent.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.TalriVan.LaguKatholikMadahBakti.AudioCache.action.DELETE", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.extra.FROM_URI", audioItem.uri);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                // Groups 14 and 15 both start playback of the chosen row.
                case 14:
                case 15:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause acts only on the row the player is currently on in this playlist;
                // auto-resume is switched off first.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (playingPlaylist && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Stop follows the same rule as pause: only the player's current row in this
                // playlist is affected.
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (playingPlaylist && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Resets saved progress to 0. For the row now playing it also seeks the player to
                // 0; for other rows only the cache entry, keyed by getItemKey, is reset, and
                // without a cache service nothing happens.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean reset = false;
                        boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (playingPlaylist && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemKey(index), 0);
                            }
                            reset = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemKey(index), 0);
                            reset = true;
                        }
                        // The list is redrawn only when a reset really took place.
                        if (reset) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    private boolean canWriteSettings() {
        // Before API level 23 (M) there is no runtime check for settings writes, so the method
        // reports true.
        boolean granted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            granted = Settings.System.canWrite(this);
        }
        return granted;
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE turns it off.
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = false;
        }
        return hasTelephony;
    }

    /**
     * Maps a RingtoneManager type to its label for the error toasts; any other value throws
     * IllegalArgumentException, so callers pass one of the three types.
     */
    private String getRingtoneTypeName(int type) {
        int nameId;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            nameId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            nameId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            nameId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameId);
    }

    /**
     * Checks in order: external storage is mounted, a playlist exists, the index is valid, the
     * item exists, it is not live, and a ringtone is only set with telephony. Each failed check
     * shows its own toast; on success SetRingtoneService receives the item, folder and type, and
     * answers through SetRingtoneReceiver.
     */
    private void setRingtoneFromTrack(int index, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (!item.source.isLive()) {
                        // Without telephony only the ringtone type is refused; for example,
                        // notification and alarm sounds still go through on such a device.
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, getString(
                            R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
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
     * Registered in onStart for the playlist manager's broadcasts. Both loaded and expanded
     * results adopt the manager's current playlist with the saved modes, pass it to the player and
     * redraw the list; an error only stops the refresh spinner when expanding failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.TalriVan.LaguKatholikMadahBakti.Audio349862.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the player's list
                // with the old screen playlist; the player takes the new list only if it had none
                // or was playing that same list.
                boolean boundToService = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist nowPlaying = Audio349862_PlaylistManager.getCurrentPlaylist();
                if (nowPlaying != null) {
                    // The saved preferences win over whatever modes the loaded playlist carries.
                    playlist = nowPlaying;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    // A loaded playlist is saved back through the manager, which goes through
                    // savePlaylist's static hand-off.
                    savePlaylist();

                    if (boundToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    bindSeekBar();

                    // A player left paused on this playlist restarts the blinking time display.
                    if (audioService != null && isPlayingPlaylist()) {
                        boolean paused = audioService.getState() == AudioService.PlaybackState.Paused;
                        if (paused) {
                            if (blinker != null) blinker.start();
                        }
                    }
                }
            }
            else if ("com.TalriVan.LaguKatholikMadahBakti.Audio349862.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is rebuilt from the resource arrays; the answer
                // comes back as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            }
            else if ("com.TalriVan.LaguKatholikMadahBakti.Audio349862.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean boundToService = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist nowPlaying = Audio349862_PlaylistManager.getCurrentPlaylist();
                if (nowPlaying != null) {
                    playlist = nowPlaying;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    if (boundToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshSpinner();
            }
            else if ("com.TalriVan.LaguKatholikMadahBakti.Audio349862.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must name a PlaylistStatus constant, since valueOf throws
                    // on any other text; a missing extra is ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        stopRefreshSpinner();
                        break;
                    }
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
     * Registered in onStart for the player's broadcasts. Every broadcast is ignored unless the
     * player is busy with this screen's playlist, so another screen's playback never moves these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean playingPlaylist = isPlayingPlaylist();
            if (!playingPlaylist) return;

            if ("com.TalriVan.LaguKatholikMadahBakti.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.TalriVan.LaguKatholikMadahBakti.extra.STATE");
                intent.getIntExtra("com.TalriVan.LaguKatholikMadahBakti.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.PlaybackState constant, since valueOf
                // throws on any other text.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                case Preparing:
                    if (audioService != null) setTrackTitleText(audioService.getNowPlayingText());
                    updateControlButtons(true);
                    // Stopping the blinker can leave the time view hidden mid-blink, so it is made
                    // visible again here and in the playing and stopped cases.
                    if (blinker != null && currentTimeView != null) {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                case Playing:
                    // Binding the seek bar again picks up the new track's duration and restarts
                    // the once-a-second progress updates.
                    bindSeekBar();
                    updateControlButtons(true);
                    if (blinker != null && currentTimeView != null) {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;
                case Paused:
                    updateControlButtons(false);
                    if (blinker != null) blinker.start();
                    break;
                case Stopped:
                    // onStop drops the seek-bar reference, so a broadcast after a restart looks
                    // the view up again before resetting it.
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updateControlButtons(false);
                    if (blinker != null && currentTimeView != null) {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    // The title is cleared on stop unless it already shows the no-track text or
                    // nothing was ever set.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText("");
                    }
                    break;
                default:
                    break;
                }
                // Row play indicators depend on the player state, so the whole list is redrawn
                // after every state change.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.TalriVan.LaguKatholikMadahBakti.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Positions use the same units as the seek-bar maximum, which bindSeekBar
                    // takes from getDuration.
                    int position = intent.getIntExtra("com.TalriVan.LaguKatholikMadahBakti.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.TalriVan.LaguKatholikMadahBakti.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.TalriVan.LaguKatholikMadahBakti.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no-track label. A non-empty text is blanked when the
                // player is stopped and the title already holds something other than that label,
                // matching the stopped case above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    boolean stopped = audioService.getState() == AudioService.PlaybackState.Stopped;
                    if (stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitleText(nowPlayingText);
            }
            else if ("com.TalriVan.LaguKatholikMadahBakti.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.TalriVan.LaguKatholikMadahBakti.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * On connection the task reads the cache through the service, asks it to save to
     * "Audio349862_cache.dat", and starts a fresh CacheSyncTask bound to this activity.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.requestSave("Audio349862_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio349862.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag and cacheStore are cleared; cacheService keeps its last
            // reference.
            cacheBound = false;
            cacheStore = null;
        }
    };

    /**
     * On connection the seek bar is bound first, then the playlists are reconciled: a player with
     * no or an empty playlist receives the screen's, and a player already on the same playlist
     * lends its instance to the screen and the adapter, so both share one current index. A player
     * busy with another list is left alone.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

            serviceBound = true;
            bindSeekBar();
            boolean paused = audioService.getState() == AudioService.PlaybackState.Paused;
            if (paused) {
                if (blinker != null) blinker.start();
            }
            if (playlist != null && audioService != null) {
                Playlist nowPlaying = audioService.getPlaylist();
                if (nowPlaying == null || nowPlaying.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSamePlaylist(nowPlaying)) {
                    playlist = nowPlaying;
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
                    if (adapter != null) adapter.setPlaylist(nowPlaying);
                }
                // A play requested before the player was connected is started now from track 0.
                if (pendingPlay) {
                    playTrack(0);
                    pendingPlay = false;
                }
            }
            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Posts itself on the seek bar once a second while the player is playing and stops
     * rescheduling as soon as it is not; bindSeekBar schedules the first run.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // The player reports -1 when it has no position, shown as "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    // Toggles the elapsed time view while playback is paused.
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Each tick shows the view if the previous tick hid it and hides it otherwise,
                // flipping blinkVisible after each change.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Hands the freshly loaded playlist to the player, keeping the track it is on.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a player or a new list. When the player has no playlist, it
        // simply receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist source = audioService.getPlaylist();
            if (source != null) {
                Playlist.validate();
                // The player's list is compared with the playlist field, which both callers have
                // just set to newPlaylist. If the player is on a different playlist altogether,
                // the method returns without handing anything over.
                if (!source.isEqualTo(playlist)) {
                    if (!source.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The player's own index is reused when it still points at the player's
                    // current item. Otherwise that item is found in the new list, first with
                    // indexOf and then by URI; for example, a current track moved from row 3 to
                    // row 5 sets the new list's index to 5, while a track not found leaves the
                    // index unchanged.
                    int index = source.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(source.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the player's playback state so rows draw the same
                // indicators.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * The intent carries only the file name, so the playlist itself is handed over through the
     * manager's static slot before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.TalriVan.LaguKatholikMadahBakti.Audio349862.PlaylistManager.action.SAVE",
            null, this, Audio349862_PlaylistManager.class);
        intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.FILENAME",
            "Audio349862_playlist.json");
        Audio349862_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. maxAge is in milliseconds:
     * the callers pass 24 * 60 * 60 * 1000 = 86,400,000 (one day), or 0 from onCreate while a
     * track-info dialog is pending or shown.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.TalriVan.LaguKatholikMadahBakti.Audio349862.PlaylistManager.action.LOAD",
            null, this, Audio349862_PlaylistManager.class);
        intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.FILENAME",
            "Audio349862_playlist.json");
        intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The view is looked up again on each call because onStop drops it. The bar is enabled only
     * while the player is busy with this playlist; once the player is prepared it takes the
     * duration as its maximum, the current position and both time labels, and progress updates are
     * scheduled while playing.
     */
    private void bindSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                boolean prepared = audioService.isPrepared();
                if (prepared) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // playTrack clears the title view reference, so the first bind after starting
                    // a track writes the player's now-playing text.
                    if (trackTitleView == null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }
                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on every bind; only drags by the user seek, and only
                // while the player is still on this playlist, though the elapsed label follows the
                // drag either way.
                SeekBar.OnSeekBarChangeListener seekChanged = new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }
                };
                seekBar.setOnSeekBarChangeListener(seekChanged);
                boolean isPlaying = audioService.isPlaying();
                updateControlButtons(isPlaying);
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Null or empty messages are dropped.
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

    private void updateControlButtons(boolean isPlaying) {
        // Pause is shown only while the player plays this playlist; in every other case, such as
        // playback from another screen's list, the play button is shown.
        boolean playingPlaylist = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (!playingPlaylist) {
                playButton.setVisibility(View.VISIBLE);
            }
            else {
                playButton.setVisibility(View.GONE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stores the first fully visible row (0 when none is) plus the playlist's state and current
     * track in the activity's own preferences; refreshTrackList scrolls back to the saved row.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (itemIndex == RecyclerView.NO_POSITION) {
                itemIndex = 0;
            }
            SharedPreferences settings = this.getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", itemIndex);
                    if (playlist != null) {
                        String stateString = playlist.state.name();
                        editor.putString("playerState", stateString);
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls back
     * to the row saved by savePlaybackPosition.
     */
    private void refreshTrackList() {
        if (trackList == null) return;
        RecyclerView.Adapter adapter = trackList.getAdapter();
        if (adapter == null) {
            PlaylistAdapter audioAdapter = new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_audio349862);
            trackList.setAdapter(audioAdapter);
        }
        else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        SharedPreferences settings = this.getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (pendingPlay && playlist != null && audioService != null) {
            boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            // Precedence makes this isStopped() || (isPaused() && !isSamePlaylist): a pending play
            // starts track 0 when the player is stopped, or paused on another list, but does not
            // override a pause on this one.
            boolean needPlay = audioService.isStopped() || audioService.isPaused() && !isSamePlaylist;
            if (needPlay) {
                playTrack(0);
            }
            pendingPlay = false;
        }
    }

    /**
     * Seeds the manager's static slot with a playlist built from the path and saved modes, then
     * asks the manager to fill it from the four resource arrays and save it to the same JSON file.
     * The answer arrives as PLAYLIST_EXPANDED or ERROR, and the spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.TalriVan.LaguKatholikMadahBakti.Audio349862.PlaylistManager.action.EXPAND",
            null, this.getApplicationContext(), Audio349862_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio349862"+"/"+ "playlist_822267_633959_349862";
        expander.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        expander.shuffleMode = shuffleMode;
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        expander.repeatMode = repeatMode;
        expander.activityClassName = this.getClass().getName();
        Audio349862_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio349862_track_files);
        intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio349862_track_titles);
        intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio349862_track_descriptions);
        intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio349862_track_types);
        intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.FILENAME",
            "Audio349862_playlist.json");
        intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Without the menu item yet, the request is remembered in refreshSpinning and replayed by
     * onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        }
        else {
            refreshSpinning = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    /**
     * The playlist index moves even when nothing can play. Playback needs both an adapter item at
     * that index and a player; the play intent carries the index, and the player is bound again if
     * no connection exists yet, otherwise the seek bar is refreshed.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.TalriVan.LaguKatholikMadahBakti.extra.TRACK_INDEX", index);
            startService(intent);
            // Cleared so the next bindSeekBar rewrites the title with the new track's now-playing
            // text.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
            else {
                bindSeekBar();
            }
        }
    }

    /**
     * True only for a non-null location unlike lastBadHtml; for example, with lastBadHtml equal to
     * "x", location "x" gives false and null gives false.
     */
    private boolean isDifferentHtml(String location) {
        String lastHtml = lastBadHtml;
        return location != null && !location.equals(lastHtml);
    }

    void clearTrackInfoState() {
        infoTask = null;
        trackInfoItem = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /** Nothing to do here: showDialog(DIALOG_TRACK_INFO) fills the views in onPrepareDialog. */
    void prepareTrackInfoDialog() {
    }

    /**
     * Clears the task references straight away and posts the rest to the main-thread handler,
     * since metadata callbacks and the asset-error path call it. The posted work removes the
     * progress dialog, fills the trackInfo fields and shows DIALOG_TRACK_INFO.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
        infoTask = null;
        trackInfoItem = null;
        Runnable show = new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                String shoutcast;
                // With metadata, a non-empty stream title is added after a blank line; for
                // example, "Hymn" and stream title "Live" give "Hymn", two line breaks, "Live".
                // The stream block lists status, current and unique listeners, peak, maximum and
                // bitrate on separate lines.
                if (metadata != null && metadata != TrackMetadata.empty()) {
                    String lineBreak = System.getProperty("line.separator");
                    trackInfoTitle = metadata.getStreamTitle().length() > 0
                        ? audioItem.title + lineBreak + lineBreak + metadata.getStreamTitle() : audioItem.title;
                    // A metadata status other than 0 reads as online.
                    String status = getString(metadata.status != 0 ?
                        R.string.metadata_status_online : R.string.metadata_status_offline);
                    String current = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                    String peaks = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                    String maximum = getString(R.string.metadata_max_listeners, metadata.maxListeners);
                    String rate = getString(R.string.metadata_bitrate, metadata.bitrate);
                    shoutcast = status + lineBreak + current + lineBreak + peaks
                        + lineBreak + maximum + lineBreak + rate;
                }
                else {
                    trackInfoTitle = audioItem.title;
                    shoutcast = "";
                }
                trackInfoShoutcast = shoutcast;
                // Only the title, stream block and description are filled here, so the artist,
                // album and year sections of the dialog stay hidden.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = audioItem.description;
                trackInfoScrollY = 0;
                // The flag must be set before showDialog, because onPrepareDialog fills the view
                // only while showingTrackInfo is true.
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                isDifferentHtml(audioItem.uri);
            }
        };
        if (handler != null) {
            handler.post(show);
        }
    }

    /**
     * Builds "title (artist, album, year)" from the non-empty parts, followed by the URI when it
     * is shareable, and wraps the result in the listening_to string. For example, title "Ave",
     * empty artist, album "Hymns" and year "1999" give "Ave (Hymns, 1999)"; with no title the URI
     * is used alone.
     */
    private String describeTrack(AudioItem item) {
        String artist = null;
        String album = null;
        String year = null;
        String description = "";
        boolean hasArtist = false;
        boolean hasAlbum = false;
        boolean hasYear = false;
        artist = item != null ? item.artist : null;
        if (artist != null && artist.length() > 0) {
            hasArtist = true;
        }
        album = item != null ? item.album : null;
        if (album != null && album.length() > 0) {
            hasAlbum = true;
        }
        year = item != null ? item.year : null;
        if (year != null && year.length() > 0) {
            hasYear = true;
        }
        if (item != null) {
            String title = item.title;
            boolean hasTitle = title != null && title.length() > 0;
            if (hasTitle) {
                description = title;
                if (hasArtist || hasAlbum || hasYear) {
                    description += " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description += ", " + album;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        description += album;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                }
                // The URI is appended after a space only for items whose URI is shareable.
                if (item.hasShareableUri()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            }
            else {
                hasTitle = item.uri != null && item.uri.length() > 0;
                if (hasTitle) {
                    description = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * SEQUENTIAL draws the shuffle icon dimmed and SHUFFLE tints it with the highlight color; any
     * other mode falls back to the dimmed icon.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (shuffleMode) {
            case SEQUENTIAL:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = dimColor;
                break;
            case SHUFFLE:
                color = highlightColor;
                break;
            default:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the screen's playlist and to the player's, saves it under PLAYLIST_MODE
     * in the app preferences, and shows the message when one is given; the options menu passes
     * null, so no toast appears from there.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist nowPlaying = null;
        if (audioService != null) {
            nowPlaying = audioService.getPlaylist();
        }
        if (nowPlaying != null) {
            nowPlaying.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The player's list is shuffled again only when it does not already share its
                // order with the screen's list, such as when both hold the instance adopted in
                // playerConnection.
                boolean needShuffle = playlist != null ? !nowPlaying.sharesOrderWith(playlist) : true;
                if (needShuffle) nowPlaying.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);

        SharedPreferences settings = getAppPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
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
     * OFF draws the plain icon dimmed, ONE_TRACK the repeat-one icon highlighted and ALL_TRACKS
     * the plain icon highlighted; any other mode falls back to the dimmed icon.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
            case OFF:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = dimColor;
                break;
            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = highlightColor;
                break;
            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = highlightColor;
                break;
            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the player and the screen's playlist, saves it under REPEAT_MODE in the
     * app preferences, and toasts only a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences settings = getAppPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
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
     * Shuffle and repeat modes live in this named file, while the list row and track position go
     * to getPreferences in savePlaybackPosition.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences("com.TalriVan.LaguKatholikMadahBakti.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns the saved mode, defaulting to OFF when none is stored; a stored name that is not a
     * RepeatMode constant makes valueOf throw. The playlist, player and OFF fallbacks apply only
     * when no preferences object is returned.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getAppPrefs();
        if (settings != null) {
            String name = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getSavedRepeatMode for the shuffle mode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getAppPrefs();
        if (settings != null) {
            String name = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * The view is looked up lazily because onStop and playTrack drop cached references; text is
     * ignored while no such view exists.
     */
    private void setCurrentTimeText(String value) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    private void setTotalTimeText(String value) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text still reaches the saved
     * instance state.
     */
    private void setTrackTitleText(String value) {
        statusText = value;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(value);
        }
    }

    /**
     * With accent -1 the highlight comes from the toolbar theme's text color and stays unchanged
     * if the theme attribute does not resolve; any other value is used as it is. The dim color is
     * the theme's inactive version of the highlight, or the highlight itself when the theme is
     * missing; controls and labels take the highlight, shuffle and repeat the dim color.
     */
    private void applyColorTheme(int accent) {
        if (accent == -1) {
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                accent = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
                highlightColor = accent;
            }
        }
        else {
            highlightColor = accent;
        }
        dimColor = highlightColor;

        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            dimColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resId), highlightColor);
        }

        ImageView playButtonIcon = (ImageView) findViewById(R.id.play);
        if (playButtonIcon != null) {
            playButtonIcon.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(highlightColor);
        }
        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(highlightColor);
        }
        ImageView backButton = (ImageView) findViewById(R.id.prev);
        if (backButton != null) {
            backButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView forwardButton = (ImageView) findViewById(R.id.next);
        if (forwardButton != null) {
            forwardButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(highlightColor);
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case DIALOG_TRACK_INFO_PROGRESS:
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            DialogInterface.OnCancelListener onInfoCancel = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        trackInfoItem = null;
                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
            };
            progress.setOnCancelListener(onInfoCancel);
            dialog = progress;
            break;
        case DIALOG_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                }
            };
            DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            };
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, onClick)
                .setOnCancelListener(onCancel)
                .create();
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case DIALOG_TRACK_INFO:
            // Nothing is filled when the dialog is not meant to show or its view was never
            // inflated.
            if (!showingTrackInfo || trackInfoView == null) return;
            TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                String title = getString(R.string.track_has_no_title);
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    title = trackInfoTitle;
                }
                titleText.setText(title);
            }
            View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistLabel != null) artistLabel.setVisibility(View.VISIBLE);
                if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (artistLabel != null) artistLabel.setVisibility(View.GONE);
                if (artistLine != null) artistLine.setVisibility(View.GONE);
                if (artistText != null) artistText.setVisibility(View.GONE);
            }
            View albumLabel = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumLabel != null) albumLabel.setVisibility(View.VISIBLE);
                if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (albumLabel != null) albumLabel.setVisibility(View.GONE);
                if (albumLine != null) albumLine.setVisibility(View.GONE);
                if (albumText != null) albumText.setVisibility(View.GONE);
            }
            View yearLabel = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearLabel != null) yearLabel.setVisibility(View.VISIBLE);
                if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (yearLabel != null) yearLabel.setVisibility(View.GONE);
                if (yearLine != null) yearLine.setVisibility(View.GONE);
                if (yearText != null) yearText.setVisibility(View.GONE);
            }
            View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastLabel != null) shoutcastLabel.setVisibility(View.VISIBLE);
                if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (shoutcastLabel != null) shoutcastLabel.setVisibility(View.GONE);
                if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
            }
            View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionLabel != null) descriptionLabel.setVisibility(View.VISIBLE);
                if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the scroll runs after layout, when the description has its
                        // height; trackInfoScrollY is the value restored from the saved state, or
                        // 0 after showTrackInfo.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (descriptionLabel != null) descriptionLabel.setVisibility(View.GONE);
                if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                if (descriptionText != null) descriptionText.setVisibility(View.GONE);
            }
            break;
        case DIALOG_TRACK_INFO_PROGRESS:
            AudioItem item = trackInfoItem;
            if (item != null) {
                final AudioItem boundItem = item;
                // For a live stream, metadata is fetched only when the URL differs from
                // lastBadHtml; otherwise the dialog is shown at once without metadata.
                if (item.source.isLive()) {
                    String streamUrl = item.uri;
                    if (isDifferentHtml(streamUrl)) {
                        trackInfoItem = item;
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            public void onTrackInfo(TrackMetadata metadata) {
                                showTrackInfo(boundItem, metadata);
                            }
                            // Cancellation drops the task state and removes the progress dialog
                            // without showing track info; errors still show the dialog without
                            // metadata.
                            public void onCanceled() {
                                infoTask = null;
                                trackInfoItem = null;
                                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                            }
                            public void onError(Throwable error) {
                                showTrackInfo(boundItem, TrackMetadata.empty());
                            }
                        };
                        StreamMetadataTask streamTask = new StreamMetadataTask(callback);
                        infoTask = streamTask;
                        streamTask.execute(new String[] { streamUrl });
                    }
                    else {
                        showTrackInfo(boundItem, TrackMetadata.empty());
                    }
                }
                else {
                    trackInfoItem = item;
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        public void onTrackInfo(TrackMetadata metadata) {
                            showTrackInfo(boundItem, metadata);
                        }
                        public void onCanceled() {
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                        public void onError(Throwable error) {
                            showTrackInfo(boundItem, TrackMetadata.empty());
                        }
                    };
                    // Bundled assets are opened through the AssetManager and read from a file
                    // descriptor; other items are fetched by URI with FileMetadataTask.
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        infoTask = assetTask;
                        try {
                            String assetId = boundItem.uri;
                            // A dialog restored before the playlist arrives uses the screen's own folder.
                            String folder = (playlist != null) ? playlist.folder : "Audio349862"+"/"+ "playlist_822267_633959_349862";
                            // The asset path joins folder and id; for example, folder "A/B" and id
                            // "x.mp3" give "A/B/x.mp3", and an empty or null folder leaves
                            // "x.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + assetId : assetId;
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        }
                        catch (IOException e) {
                            // When the asset cannot be opened, the task state is dropped and the
                            // info dialog is still shown, without metadata, through a post.
                            e.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(boundItem, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        FileMetadataTask remoteTask = new FileMetadataTask(callback);
                        infoTask = remoteTask;
                        remoteTask.execute(new String[] { boundItem.uri });
                    }
                }
            }
            else {
                // Without an item there is nothing to fetch, so the progress dialog is removed in
                // a posted step after preparing returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    });
                }
            }
            break;
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackPosition();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio349862_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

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
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int bodyTextColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout linear = (LinearLayout) findViewById(R.id.music_controls);
            if (linear != null) {
                linear.setBackgroundColor(toolbarColor);
            }
        }

        applyColorTheme(bodyTextColor);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean handled = true;
        int itemId = item.getItemId();
        switch (itemId) {
        // Refresh saves the list position first so the rebuilt list can scroll back to it.
        case R.id.refresh:
            savePlaybackPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            break;
        case R.id.shuffle_mode_off:
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
            handled = false;
            break;
        case R.id.shuffle_mode_on:
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
            handled = false;
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
            }
            else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
            }
            else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
            }
            else {
                handled = false;
            }
            break;
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        // Prefers the player's now-playing text and shareable URI when it is prepared; otherwise
        // the playlist's current item is described, and an empty result falls back to a message
        // with the app name.
        case R.id.share:
            String text = "";
            boolean prepared = audioService != null && audioService.isPrepared();
            if (prepared) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, title);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.hasShareableUri()) {
                    if (text.length() > 0) text += " ";
                    text += audioItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                text = describeTrack(playlist.getCurrentItem());
            }
            if (text.length() == 0) {
                String appName = AccentColors.getAppName(this, accentColor);
                text = getString(R.string.listening_to, appName);
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                this.startService(i);
            }
            break;
        default:
            handled = false;
            break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkMenuItem = subMenu.findItem(itemId);
                if (checkMenuItem != null) {
                    checkMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;
                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;
                }
                MenuItem checkMenuItem = subMenu.findItem(itemId);
                if (checkMenuItem != null) {
                    checkMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent playerIntent = new Intent("com.TalriVan.LaguKatholikMadahBakti.audio.action.START", null, this,
                AudioService.class);
            playerIntent.putExtra("com.TalriVan.LaguKatholikMadahBakti.extra.PLAYER_TYPE", 0);
            bindService(playerIntent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.TalriVan.LaguKatholikMadahBakti.AudioCache.action.START",
                    null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.TalriVan.LaguKatholikMadahBakti.broadcast.STATE_CHANGED");
            filter.addAction("com.TalriVan.LaguKatholikMadahBakti.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.TalriVan.LaguKatholikMadahBakti.broadcast.POSITION_CHANGED");
            filter.addAction("com.TalriVan.LaguKatholikMadahBakti.broadcast.TRACK_CHANGED");
            filter.addAction("com.TalriVan.LaguKatholikMadahBakti.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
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
            IntentFilter filter = new IntentFilter("com.TalriVan.LaguKatholikMadahBakti.Audio349862.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.TalriVan.LaguKatholikMadahBakti.Audio349862.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.TalriVan.LaguKatholikMadahBakti.Audio349862.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.TalriVan.LaguKatholikMadahBakti.Audio349862.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.TalriVan.LaguKatholikMadahBakti.Audio349862.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        bindSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio349862_PlaylistManager.isSavingOrExpanding(Audio349862.this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The player and cache connections are unbound here. The receivers are dropped so that no
        // broadcast reaches views after stop.
        if (serviceBound || serviceBinding) {
            // Unbinding also covers a bind still pending, and both flags are reset so onStart
            // binds again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // View references are dropped so the next bind or title update looks them up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio349862_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id given in their own layout.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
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

        trackList = (RecyclerView)findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = AccentColors.getDefaultColor(this);
        }

        boolean gettingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo", false);
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Restoring the title goes through setTrackTitleText so statusText and the view
                // agree.
                setTrackTitleText(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        pendingPlay = false;
        if (!Audio349862_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio349862_track_types, R.array.Audio349862_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                if (!gettingTrackInfo && !showingTrackInfo) {
                    // A one-day maximum age is used normally; 0 is passed when a track-info dialog
                    // is pending or shown.
                    loadPlaylist(24 * 60 * 60 * 1000);
                }
                else {
                    loadPlaylist(0);
                }
            }
            else {
                // A playlist that needs no expansion is built at once from the four resource
                // arrays with the saved modes and shown without waiting for the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio349862"+"/"+ "playlist_822267_633959_349862";
                expander = expander.fromResources(this,
                    R.array.Audio349862_track_files, R.array.Audio349862_track_titles,
                    R.array.Audio349862_track_descriptions, R.array.Audio349862_track_types);
                expander.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                expander.shuffleMode = shuffleMode;
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                expander.repeatMode = repeatMode;
                expander.activityClassName = this.getClass().getName();
                playlist = expander.build();
                refreshTrackList();
            }
        }
        else {
            // After recreation the restored flags stand; a fresh start works out expandability
            // here, and the spinner is started when the manager is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio349862_track_types, R.array.Audio349862_track_files);
                needsRefresh = playlistExpandable;
            }
            if (Audio349862_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adContainer);
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyColorTheme to derive the highlight from the toolbar theme until
        // onToolbarSwatchReady supplies a color.
        applyColorTheme(-1);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String analyticsTitle = getString(R.string.Audio349862_activity_title);
        return analyticsTitle;
    }
}

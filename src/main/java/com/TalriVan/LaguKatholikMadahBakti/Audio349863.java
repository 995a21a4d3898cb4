/*
 * Shows a playlist of audio tracks with play, pause, previous and next buttons, a seek bar and
 * shuffle and repeat indicators, while the actual playback runs in a bound AudioService and
 * downloaded files are tracked by a bound AudioCacheService. The playlist is loaded from a saved
 * file or expanded from resource arrays by Audio349863_PlaylistManager, whose results come back as
 * broadcasts, or it is built directly from the resources when it cannot be expanded. onStart binds
 * both services and registers three receivers, and onStop undoes all of it; when the audio service
 * connects, the screen and the service agree on one playlist instance. Long-pressing a row can set
 * the track as a ringtone, notification or alarm sound after write-settings and storage permission
 * steps, share it, run cache actions, or open a track info dialog filled by a background metadata
 * task. Shuffle and repeat modes live in shared preferences and are reapplied to every newly
 * loaded playlist.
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
 * Audio activity for Audio 349863
 */
public class Audio349863 extends AndromoActivity
                      implements View.OnClickListener,
                                  PlaylistAdapter.TrackClickListener,
                                  PlaylistAdapter.TrackContextMenuListener {

    /**
     * Managed-dialog id for the track information dialog; showTrackInfo opens it once metadata is
     * ready, and onPrepareDialog fills its views from the trackInfo fields each time it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * Managed-dialog id for the indeterminate "getting track info" dialog; showing it is what
     * starts a metadata lookup, because onPrepareDialog launches the task for pendingTrackItem
     * when this id is prepared.
     */
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches on it to resume a pending ringtone, notification or alarm request.
     */
    private static final int REQ_WRITE_SETTINGS = 50;

    // Request codes used when asking for the storage permission
    private static final int REQ_SET_RINGTONE = 1;
    /**
     * These codes are stored in pendingRequestType and are also sent as the storage-permission
     * request code, so onRequestPermissionsResult can map the returned code straight back to a
     * RingtoneManager sound type.
     */
    private static final int REQ_SET_NOTIFICATION = 2;
    private static final int REQ_SET_ALARM = 3;

    private static boolean initialized = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    //==============================================================================================
    // Members

    int accentColor = -1;
    /**
     * Last text passed to setTrackTitle; saved and restored with the instance state, and compared
     * with the no_track string to decide whether a Stopped state or an empty now-playing text
     * should blank the title.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy; it is null until the
     * first connection, so nearly every playback action checks it before use.
     */
    private AudioService audioService;
    /**
     * Non-null while registered: onStart creates and registers it only when it is null, and onStop
     * unregisters it and sets it back to null, so a second onStart cannot register it twice.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * Set when the cache connection completes and cleared on disconnect or in onStop, which
     * unbinds the cache connection only when this is true.
     */
    private boolean cacheBound;

    /**
     * Bound cache service, or null before the connection; download and delete actions in the
     * context menu fall back to starting AudioCacheService with an intent while this is null.
     */
    private AudioCacheService cacheService;

    /**
     * Receiver for SetRingtoneService results, registered in onStart and released in onStop under
     * the same null-check pattern as audioReceiver.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Receiver for the playlist manager's load, expand, save and error broadcasts; registered in
     * onStart and released in onStop, so results that arrive while the screen is stopped are not
     * handled here.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Background reconciliation started on each cache-service connection and cancelled in onStop
     * so that it does not keep running after the binding is released.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root view of the track information dialog, inflated in onCreateDialog and read by
     * onPrepareDialog and onSaveInstanceState; null until that dialog has been created once.
     */
    private View trackInfoView;
    /**
     * Together with pendingTrackIndex, remembers which sound type and which row a set-as request
     * is for while permission dialogs or the settings screen are open; -1 in either field means
     * nothing is pending.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Overwritten from PodcastPreferences in every onStart, so the initial value only holds until
     * then.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the previous one
     * instead of queueing a second toast behind it.
     */
    private Toast toast = null;

    /**
     * Tint for active controls, with inactiveColor below used for indicators that are off;
     * applyToolbarTheme recomputes both before tinting, so these initial values only hold until
     * the first theme pass.
     */
    private int defaultColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound is set when the connection arrives and serviceBinding as soon as bindService is
     * called; onStart binds only when both are false, which prevents a second bind while the first
     * one is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These switches decide which context-menu entries are added and which selections are acted
     * on; nothing in this class reassigns them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped by the blinker runnable on each call, so the current-time view alternates between
     * visible and invisible while playback is paused.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so posted runnables run on the activity's main thread; it is used
     * to move dialog changes out of the onPrepareDialog call that triggered them.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int rotation = -1;

    /**
     * Row taps arrive here from PlaylistAdapter; a negative position is dropped, otherwise the row
     * index goes straight to playTrackAt, which selects it in the playlist and asks the audio
     * service to play it.
     */
    @Override
    public void onTrackClick(int position) {

        if (position < 0) {
            return;
        }

        // Launch new service to play the selected item
        playTrackAt(position);

        final String eventName = getEventName();
        final String activityTitle = getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the row position as its item id and an action group as its group id, which
     * is how onContextItemSelected later recovers both. The info entry is added only when the
     * row's track can be read, and the ringtone entry also needs a device with telephony, matching
     * the check in setAsSound.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        final AudioItem trackItem = playlist.getItem(position);
        if (trackItem != null) {
            menu.setHeaderTitle(trackItem.title);
            menu.add(CONTEXT_GROUP_INFORMATION,
                    position,
                    0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasTelephony()) {
            menu.add(CONTEXT_GROUP_RINGTONE,
                     position,
                     0,
                     R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(CONTEXT_GROUP_NOTIFICATION_SOUND,
                     position,
                     0,
                     R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(CONTEXT_GROUP_ALARM_SOUND,
                     position,
                     0,
                     R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(CONTEXT_GROUP_SHARE,
                    position,
                    0,
                    R.string.audio_context_menu_share);
        }
    }

    //----------------------------------------------------------------------------------------------
    // Internal constants

    private static final String SHARE_DEFAULT_MIME_TYPE = "text/plain";

    /**
     * Context-menu group ids: onContextItemSelected switches on the group to pick the action,
     * while the item id carries the row position.
     */
    private static final int CONTEXT_GROUP_RINGTONE = 1;
    private static final int CONTEXT_GROUP_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_GROUP_ALARM_SOUND = 3;
    private static final int CONTEXT_GROUP_SHARE = 4;
    private static final int CONTEXT_GROUP_INFORMATION = 6;

    /**
     * Further action groups for cached files handled by onContextItemSelected; as with the groups
     * above, the selected item's id is read as the track index.
     */
    private static final int CONTEXT_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_DOWNLOAD = 12;
    private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_PLAY = 14;
    private static final int CONTEXT_STREAM = 15;
    private static final int CONTEXT_PAUSE_CACHED_FILE = 16;
    private static final int CONTEXT_STOP_CACHED_FILE = 17;
    private static final int CONTEXT_START_OVER_CACHED_FILE = 18;
    private static final int CONTEXT_DELETE_CACHED_FILE = 19;

    //----------------------------------------------------------------------------------------------
    // Helpers

    /**
     * Checks if the given HTML is new.
     * @param html the HTML to check.
     * @return true if the passed-in HTML is non-null and differs
     * from the last bad HTML we received
     */
    private boolean isNewBadHtml(String html) {
        // A null value is never new; otherwise the answer depends on lastBadHtml, which survives
        // recreation through the instance state. onPrepareDialog calls this with a live stream's
        // uri to choose between fetching stream metadata and showing empty metadata straight away.
        return (html != null &&
                !html.equals(lastBadHtml));
    }

    /**
     * Get a user-displayable string name corresponding to a sound type.
     * @param type the sound type (one of RingtoneManager.TYPE_XXX)
     * @return the display name of the sound type
     */
    private String getSoundTypeName(int type) {
        // Used only to build the user-facing error text in setAsSound; any type other than the
        // three RingtoneManager sound types throws IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

    }

    /**
     * Generate a string describing a track ("listening to {track title}...").
     * @param track the track to describe. May be null.
     * @return the text "listening to {track description}"
     */
    private String describeTrack(AudioItem track) {

        // Builds "title (artist, album, year)" from the parts that are non-empty, then appends a
        // shareable uri after a space. For example title "Song", no artist, album "Hymns" and year
        // "2001" gives "Song (Hymns, 2001)"; a track with no title but a uri is described by the
        // uri alone. The result always goes through the listening_to format, so a null track still
        // yields that text with an empty argument.
        String resultText = "";

        if (track != null) {
            String trackName = track.title;
            String trackURI = track.uri;

            if (trackName != null && trackName.length() > 0) {
                boolean nameHasArtistOrAlbumOrYear;

                String artistName = track.artist;
                String albumName = track.album;
                String year = track.year;

                boolean hasArtist = artistName != null && artistName.length() > 0;
                boolean hasAlbum = albumName != null && albumName.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                nameHasArtistOrAlbumOrYear = (hasArtist || hasAlbum || hasYear);

                // The first part present is written bare and each later one gets ", ", so the
                // parentheses never start with a comma; with only a year the text is "Song
                // (2001)".
                if (nameHasArtistOrAlbumOrYear) {
                    resultText = trackName + " (";

                    if (hasArtist) {
                        resultText += artistName;
                        if (hasAlbum) {
                            resultText += ", " + albumName;
                        }
                        if (hasYear) {
                            resultText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        resultText += albumName;
                        if (hasYear) {
                            resultText += ", " + year;
                        }
                    } else if (hasYear) {
                        resultText += year;
                    }

                    resultText += ")";
                } else {
                    resultText = trackName;
                }

                // The uri is appended only in the titled case; an untitled track already uses its
                // uri as the whole description in the branch below.
                if (track.hasShareableUri()) {
                    if (resultText.length() > 0) {
                        resultText += " ";
                    }
                    resultText += track.uri;
                }
            } else if (trackURI != null && trackURI.length() > 0) {
                resultText = track.uri;
            }
        }

        return getString(R.string.listening_to, resultText);
    }

    /**
     * Stores the request first because the permission callbacks receive only a request code and
     * read the row from pendingTrackIndex. When storage permission is already granted the sound is
     * set at once and the pending pair is cleared; otherwise the system request, preceded by an
     * explanation dialog when Android asks for one, finishes in onRequestPermissionsResult.
     */
    private void checkPermissionAndSetAs(int requestType, int trackIndex) {

        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Do need to show a message.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Both dialog buttons share this listener, so which tells them
                                    // apart: OK asks for the permission with the pending type as
                                    // the request code, and any other button drops the pending
                                    // request.
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            ActivityCompat.requestPermissions(Audio349863.this,
                                                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                    pendingRequestType);
                                            break;
                                        case DialogInterface.BUTTON_NEGATIVE:
                                        default:
                                            pendingRequestType = -1;
                                            pendingTrackIndex = -1;
                                            break;

                                    }
                                }
                            },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing with back or an outside touch also clears the pending
                                // request, so no later callback acts on a row the user abandoned.
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {

                // No explanation is needed, so the system request goes out directly with the
                // request type as its code.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestType);

                // Actual request result arrives through onRequestPermissionsResult()
            }

        } else {

            // Request type maps to sound type as 1 ringtone, 2 notification, 3 alarm; any other
            // value sets nothing but still clears the pending pair below.
            switch (requestType) {
                case REQ_SET_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQ_SET_NOTIFICATION:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQ_SET_ALARM:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks Audio349863_PlaylistManager to read the saved playlist file, passing maxAgeMillis as
     * its maximum-age extra; onCreate passes 0 while track info is pending and one day otherwise,
     * and onRestart passes one day. The outcome comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent i = new Intent("com.TalriVan.LaguKatholikMadahBakti.Audio349863.PlaylistManager.action.LOAD",
                null, this, Audio349863_PlaylistManager.class);
        i.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.FILENAME",
                "Audio349863_playlist.json");
        i.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        // Service will send PLAYLIST_LOADED if successful, or PLAYLIST_NOT_LOADED if not
        startService(i);
    }

    /**
     * Fills the track information fields from the given track and its metadata.
     */
    private void applyTrackInfo(AudioItem track, TrackMetadata metadata) {
        // Empty metadata is recognised by identity with TrackMetadata.empty(), so only that shared
        // instance skips the stream block. With a stream title the dialog title becomes the track
        // title, a blank line, then the stream title; the shoutcast text lists online status
        // (non-zero status means online), current and unique listeners, peak and maximum listeners
        // and bitrate, one per line.
        String shoutcastText;
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getStreamTitle().length() > 0
                    ? track.title + lineSeparator + lineSeparator + metadata.getStreamTitle()
                    : track.title;
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            metadata.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            metadata.bitrate)).toString();
        } else {
            trackInfoTitle = track.title;
            shoutcastText = "";
        }
        // Artist, album and year are blanked so onPrepareDialog hides those rows; the description
        // is copied from the track itself.
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
    }

    /**
     * Forgets the running lookup and its track, the same reset that showTrackInfo performs before
     * showing the dialog.
     */
    void clearPendingTrackInfo() {
        infoTask = null;
        pendingTrackItem = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    void updateStateDisplay() {
    }

    /**
     * Closes the progress dialog and shows the track information dialog.
     */
    void showTrackInfo(final AudioItem track, final TrackMetadata metadata) {
        // Both lookup fields are cleared before posting, so an instance saved in between no longer
        // carries the track and a recreation does not start the lookup again. The posted runnable
        // swaps the progress dialog for the info dialog outside the onPrepareDialog call that
        // began the lookup; the fields and showingTrackInfo are set before showDialog because
        // onPrepareDialog reads them.
        infoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    applyTrackInfo(track, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(track.uri);
                }
            });
        }
    }

    /**
     * True only when the cache service is bound, the uri is non-empty and a file exists at the
     * path the service gives for that uri; CacheSyncTask uses it to catch downloads that have
     * disappeared from storage.
     */
    private boolean isTrackCached(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    /**
     * Runs in the background after each cache connection: it checks the cache record of every
     * playlist track against storage and the player, corrects records that no longer match, and
     * reports whether anything changed so the list can be redrawn. The activity field must be set
     * before execute, as cacheConnection does.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio349863 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // The boxed flag comes from doInBackground; a task cancelled in onStop skips the
            // redraw.
            Boolean updated = (Boolean) result;
            if (isCancelled()) {
                return;
            }

            if (updated && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean updated = false;

            // Without both a playlist and a bound cache service there is nothing to reconcile, and
            // the result is false.
            if (activity.playlist != null && activity.cacheService != null) {

                // Both conditions are read once per run rather than per track, so every track in
                // one pass is judged under the same storage and download state.
                boolean storageReady = NetworkState.isStorageAvailable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean playingThisList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // Get the current track if we're playing from this playlist, or the empty track if not
                    AudioItem currentTrack = playingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int tracks = activity.playlist.size();

                    for (int i = 0; i < tracks && !isCancelled(); ++i) {

                        // Get the track at this point in the playlist
                        AudioItem track = activity.playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }

                        // Get the URL and check whether we are tracking the file
                        String trackURL = track.uri;
                        boolean isCurrent = track.isSameTrack(currentTrack);

                        // Example: a record marked downloaded whose file is gone, or any
                        // downloaded record while storage is unavailable, is reset to not
                        // downloaded and counts as a change.
                        if (activity.cacheService.contains(trackURL)) {
                            CacheItem cacheItem = activity.cacheService.getItem(trackURL);

                            // A file marked as downloaded must still be on the device
                            if (cacheItem.downloaded && !(storageReady && activity.isTrackCached(trackURL))) {
                                activity.cacheService.setDownloaded(trackURL, false);
                                updated = true;
                            }

                            // Restart queued downloads
                            CacheItem.CacheItemState cacheState = cacheItem.state;
                            // Queued downloads restart only when downloading is allowed and the
                            // track is downloadable and not live; a record still PLAYING or
                            // STREAMING for a track that is not the current one of the list the
                            // service plays is reset to STOPPED.
                            if (downloadAllowed && cacheState == CacheItem.CacheItemState.QUEUED) {
                                if (track.isDownloadable() && !track.source.isLive()) {
                                    activity.cacheService.download(track.uri, false, false);
                                }
                            } else if ((cacheState == CacheItem.CacheItemState.PLAYING ||
                                    cacheState == CacheItem.CacheItemState.STREAMING) &&
                                    (!playingThisList || !isCurrent)) {
                                activity.cacheService.setStatus(trackURL, CacheItem.CacheItemState.STOPPED);
                                updated = true;
                            }
                        }

                        // The current track's record is then rewritten from the service: STREAMING
                        // or PLAYING while it plays, PAUSED while paused; any other service state
                        // leaves the record alone and does not count as a change.
                        if (playingThisList && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(trackURL,
                                            CacheItem.CacheItemState.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(trackURL, CacheItem.CacheItemState.PLAYING);
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(trackURL, CacheItem.CacheItemState.PAUSED);
                            } else {
                                continue;
                            }
                            updated = true;
                        }
                    }
                } else {
                    // With no audio service connected, only the downloaded-file check runs and
                    // playback states are left untouched.
                    int tracks = activity.playlist.size();

                    for (int i = 0; i < tracks && !isCancelled(); ++i) {

                        // Get the track at this point in the playlist
                        AudioItem track = activity.playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }

                        String trackURL = track.uri;
                        if (activity.cacheService.contains(trackURL)
                                && activity.cacheService.getItem(trackURL).downloaded
                                && !(storageReady && activity.isTrackCached(trackURL))) {
                            activity.cacheService.setDownloaded(trackURL, false);
                            updated = true;
                        }
                    }
                }
            }

            return new Boolean(updated);
        }
    }


    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.TalriVan.LaguKatholikMadahBakti.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do once the sound has been set
            } else if ("com.TalriVan.LaguKatholikMadahBakti.SetRingtoneService.ERROR".equals(action)) {
                // Errors are not reported here
            }
        }
    }

    /**
     * Receives the playlist manager's results. A loaded or expanded playlist replaces the current
     * one, keeps the stored repeat and shuffle modes, is handed to the audio service and redrawn;
     * a failed load falls back to expanding, and a finished or failed expansion hides the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.TalriVan.LaguKatholikMadahBakti.Audio349863.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the field is replaced, so it compares the service with the old
                // list: true when the service has no list or plays this one, in which case the new
                // list is pushed to the service below.
                boolean isPlaying = audioService != null &&
                        (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSamePlaylist(Audio349863.this.playlist));

                // Remember the repeat and shuffle modes so we can maintain them below
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get the newly loaded playlist from the playlist manager
                Playlist loadedPlaylist = Audio349863_PlaylistManager.getPlaylist();
                // The modes read above come from shared preferences first, so the new list takes
                // the user's stored choice rather than whatever the loaded file held.
                if (loadedPlaylist != null) {
                    // Assign it
                    Audio349863.this.playlist = loadedPlaylist;

                    // Keep the repeat and shuffle modes
                    Audio349863.this.playlist.repeatMode = repeatMode;
                    Audio349863.this.playlist.shuffleMode = shuffleMode;

                    // Switch the service over to it if necessary
                    switchAudioService(Audio349863.this.playlist);

                    // Refresh the adapter
                    refreshAdapter();
                    updateModeIndicators();

                    // Save the playlist
                    savePlaylist();

                    // switchAudioService has already carried the playing track's index over to the
                    // new list; when the service was on the old list or had none, it is then
                    // pointed at the new instance here.
                    if (isPlaying) {
                        // Set a normal playback state
                        audioService.setPlaylist(Audio349863.this.playlist);
                        audioService.startIndex = 0;
                    }

                    // The seek bar and blinking are refreshed because the adopted list may be the
                    // one the service is currently paused on.
                    bindSeekBar();
                    if (audioService != null &&
                            isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.TalriVan.LaguKatholikMadahBakti.Audio349863.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // We couldn't get a saved playlist, so expand a new one
                expandPlaylist();
            } else if ("com.TalriVan.LaguKatholikMadahBakti.Audio349863.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean isPlaying = audioService != null &&
                        (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSamePlaylist(Audio349863.this.playlist));

                // Remember the repeat and shuffle modes so we can maintain them below
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get the newly expanded playlist from the playlist manager
                Playlist expandedPlaylist = Audio349863_PlaylistManager.getPlaylist();
                if (expandedPlaylist != null) {
                    // Assign it
                    Audio349863.this.playlist = expandedPlaylist;

                    // Keep the repeat and shuffle modes
                    Audio349863.this.playlist.repeatMode = repeatMode;
                    Audio349863.this.playlist.shuffleMode = shuffleMode;

                    // Switch the service over to it if necessary
                    switchAudioService(Audio349863.this.playlist);

                    // Refresh the adapter
                    refreshAdapter();
                    updateModeIndicators();

                    if (isPlaying) {
                        // Set a normal playback state
                        audioService.setPlaylist(Audio349863.this.playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Hide the "refresh" menu option now that we're done
                hideRefreshMenu();
            } else if ("com.TalriVan.LaguKatholikMadahBakti.Audio349863.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved
            } else if ("com.TalriVan.LaguKatholikMadahBakti.Audio349863.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // An unknown status name makes valueOf throw; save and load errors are
                    // recognised but need no action on this screen.
                    PlaylistStatus currentStatus = PlaylistStatus.valueOf(status);
                    switch (currentStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            // We couldn't expand a playlist
                            hideRefreshMenu();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }


    /**
     * Keys in the getPrefs file: KEY_PLAYLIST_MODE holds the shuffle mode's name and
     * KEY_REPEAT_MODE the repeat mode's name, written by setPlaylistMode and setRepeatMode and
     * read back by getShuffleMode and getRepeatMode.
     */
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, or null before the options menu exists or when the menu dropped it;
     * showRefreshMenu falls back to progressWhenReady while this is null.
     */
    private MenuItem refreshItem;
    /**
     * Asks onCreateOptionsMenu to start the refresh progress once the item exists; saved with the
     * instance state so a recreation during an expansion keeps showing progress.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether the options menu keeps its refresh item; it is set for expandable playlists.
     */
    private boolean needRefresh;
    /**
     * When set, the next refreshAdapter call or audio-service connection plays the first track and
     * then clears the flag.
     */
    private boolean pendingRefresh;
    /** True if we're playing from a list initially generated automatically */
    private boolean playlistExpandable;
    /**
     * The list shown by the adapter; replaced by the service's instance when the service already
     * plays the same playlist, and by the playlist manager's result after a load or expansion.
     */
    private Playlist playlist;
    private AudioCacheStore pendingLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Whether the track info dialog is open; saved and restored so its content survives
     * recreation, and cleared by the dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog, captured in onSaveInstanceState and reapplied by
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Text for the track info dialog, filled by applyTrackInfo, read by onPrepareDialog and
     * carried through the instance state; a null or empty value hides its row.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being looked up; onPrepareDialog starts a lookup for it when the
     * progress dialog is prepared, and it is saved so a recreated screen can restart that lookup.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata task, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * Read by isNewBadHtml and saved with the instance state under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * Foreground color from the toolbar swatch, painted behind the music controls by
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Reconciles this screen with the audio service once it connects: it takes the service object
     * from the binder, refreshes the seek bar, starts blinking when paused, and decides which
     * playlist instance both sides use.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Audio349863.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Refresh our time display now
            bindSeekBar();

            // Make sure the time display blinks if we're paused
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Make sure the service is playing from the right playlist
            if (playlist != null && audioService != null) {

                Playlist servicePlaylist = audioService.getPlaylist();

                // A non-empty service list that is the same playlist replaces ours, so the adapter
                // and the service share one instance and its current index; a different non-empty
                // list is left playing untouched. A null or empty service list receives ours
                // instead.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Use the service's copy of this playlist
                        Audio349863.this.playlist = servicePlaylist;

                        // Set a normal playback state
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist yet, just assign ours
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }

                // If we've been asked to play after refresh, start with the first track
                if (pendingRefresh) {
                    // Deferred "play after refresh" request: now that a service exists the first
                    // track starts, and the flag is cleared so it runs once.
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }

            // The indicators follow the stored preferences, whichever playlist instance was kept
            // above.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * On each connection the cache service is asked to save to this screen's cache file and a
     * fresh CacheSyncTask starts; onStop cancels that task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            cacheService.requestSave("Audio349863_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio349863.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The pending loader is dropped together with the connection.
            cacheBound = false;
            pendingLoader = null;
        }
    };
    /**
     * The runnable toggles the current-time view on each call; stopBlinking stops the controller
     * and then forces the view visible so it never stays hidden.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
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
    /**
     * Copies the service position into the seek bar and time text, then re-posts itself one second
     * later while the service is playing, so the updates stop by themselves once playback pauses
     * or stops. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
       @Override
       public void run() {
           if (audioService == null || seekBar == null) {
               return;
           }

           int seekPosition = audioService.getPosition();
           if (seekPosition != -1) {
               seekBar.setProgress(seekPosition);
               setCurrentTimeText(TimeFormatter.format(seekPosition));
           } else {
               seekBar.setProgress(seekPosition);
               setCurrentTimeText("0:00");
           }

           if (audioService.isPlaying()) {
               seekBar.postDelayed(progressUpdater, 1000);
           }
       }
    };

    /**
     * Reacts to the audio service broadcasts registered in onStart; anything received while the
     * service is not playing this screen's playlist is ignored, so playback of another list never
     * changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // If we're not playing audio from the playlist, ignore
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.TalriVan.LaguKatholikMadahBakti.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.TalriVan.LaguKatholikMadahBakti.extra.STATE");
                intent.getIntExtra("com.TalriVan.LaguKatholikMadahBakti.extra.PLAYER_TYPE", 0);
                // A missing or unknown state name makes valueOf throw.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);

                switch (newState) {

                    // Preparing: show the new title, show the pause button, stop blinking and put
                    // the position back to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        // Reset the seek bar and time display
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;

                    // Stopped: zero the seek bar, show play, and blank the title unless it already
                    // reads no_track.
                    case Stopped:
                        // Reset the seek bar and time display
                        resetSeekBar();

                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    // Playing: rebinding the seek bar picks up the new duration and starts the
                    // one-second progress updates.
                    case Playing:
                        // New play-back activity has started.
                        bindSeekBar();

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        break;

                    // Paused: show play and blink the time until playback resumes or stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Refresh the adapter regardless
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.TalriVan.LaguKatholikMadahBakti.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A broadcast without the position extra is shown as position 0.
                    int seekPosition = intent.getIntExtra("com.TalriVan.LaguKatholikMadahBakti.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.TalriVan.LaguKatholikMadahBakti.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.TalriVan.LaguKatholikMadahBakti.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; while the service is stopped, a real text is
                // replaced by an empty title unless the current title is no_track, matching the
                // Stopped case above.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.TalriVan.LaguKatholikMadahBakti.broadcast.TRACK_CHANGED".equals(action)) {
                // Progress is updated when the new track starts preparing and playing
            } else if ("com.TalriVan.LaguKatholikMadahBakti.broadcast.ERROR".equals(action)) {
                // extra for the error string
                String errorString = intent.getStringExtra("com.TalriVan.LaguKatholikMadahBakti.extra.ERROR_MESSAGE");
                if (errorString != null) {
                    setTrackTitle(errorString);
                }
            }
        }
    }

    /**
     * Shows refresh progress by expanding the refresh item's action view; when the menu is not
     * built yet, progressWhenReady makes onCreateOptionsMenu call this again once the item exists.
     */
    private void showRefreshMenu() {

        // If we don't yet have a refresh menu item, set for progress whenever we get one
        // Otherwise start the progress animation now
        boolean pending = refreshItem == null;

        if (!pending) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }

        progressWhenReady = pending;
    }

    /**
     * Collapses the action view and cancels any deferred start, so a later menu creation does not
     * show progress again.
     */
    private void hideRefreshMenu() {

        if (refreshItem != null) {
          android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        progressWhenReady = false;
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Acts only when the time view has been looked up, so an early call before the controls exist
     * leaves the blinker running.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the seek bar up again when onStop has dropped the reference.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Both indicators are driven by getShuffleMode and getRepeatMode, so they show the stored
     * preferences rather than any one playlist's fields.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Ties the seek bar to the service: disabled unless the service plays this playlist, otherwise
     * given the track duration as maximum, the current position, the total time and a listener
     * that seeks. The view is looked up on every call because onStop drops the reference, and
     * without a service the method returns before the play and pause buttons are touched.
     */
    private void bindSeekBar() {

        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService == null || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            return;
        } else {
            seekBar.setEnabled(true);
        }

        // Before the player is prepared no duration is known, so the bar just stays at zero.
        if (audioService.isPrepared()) {
            seekBar.setMax(audioService.getDuration());
            // playTrackAt and onStop null trackTitleView, which is what makes the title get
            // refreshed from the service here.
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int seekPosition = audioService.getPosition();
            if (seekPosition != -1) {
                seekBar.setProgress(seekPosition);
                setCurrentTimeText(TimeFormatter.format(seekPosition));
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

            // Starts the one-second progressUpdater chain, which keeps itself going while playback
            // continues.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user seek; the service moves only when it plays this list,
                // while the time label follows the drag either way.
                if (fromUser && audioService != null) {
                    // We only want to do this if we're playing this playlist
                    if (isPlayingThisPlaylist()) {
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
    }

    /**
     * Applies a shuffle mode to the screen's list and to the service's list, then stores it. The
     * service's list is shuffled again only when sharesOrderWith reports it does not follow the
     * screen's list. The mode name goes to the prefs read by getShuffleMode, and a non-empty
     * message is shown as a toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {

        // Update the current playlist if any
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // This local hides the field; this.playlist below refers to the screen's list.
        Playlist playlist = null;
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }

        if (playlist != null) {

            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (this.playlist == null || !playlist.sharesOrderWith(this.playlist)) {
                    playlist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Repaints the repeat indicator on every call and returns early when the layout has none.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {

        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatIndicator == null) {
            return;
        }

        int color;
        // OFF uses the inactive color and the other two modes use the default color, so an active
        // repeat mode stands out. ALL_TRACKS's primary color filter is replaced by the final call.
        switch (mode) {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;

            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = defaultColor;
                break;

            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = defaultColor;
                break;

            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Pushes a repeat mode to the service and to the screen's list, repaints the indicator, and
     * writes the mode to prefs so getRepeatMode returns it from then on; a non-empty message is
     * shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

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
                editor.putString(KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers dismissal by back or an outside touch, where no button is pressed.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener positiveButtonListener,
                                   DialogInterface.OnCancelListener cancelListener) {

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, positiveButtonListener)
            .setNegativeButton(android.R.string.cancel, positiveButtonListener)
            .setOnCancelListener(cancelListener);

        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The pause button is shown and play hidden only when playing is true and the service plays
     * this list; playing another list still shows the play button. Missing buttons are looked up
     * lazily and skipped if absent.
     */
    private void updatePlayPauseButtons(boolean playing) {

        boolean show = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Remembers the request, then offers to open the system write-settings page for this package;
     * the result comes back through onActivityResult with REQ_WRITE_SETTINGS, which continues with
     * the storage-permission step.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {

        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                permissionIntent.setData(Uri.parse("package:com.TalriVan.LaguKatholikMadahBakti"));
                                startActivityForResult(permissionIntent, REQ_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;

                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Null or empty messages are ignored; the single toast is created on first use and its text
     * replaced each time after that.
     */
    private void showToast(String toastMessage) {
        if (toastMessage == null || toastMessage.length() <= 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(toastMessage);
            toast.show();
        }

    }

    private void setTotalTimeText(String time) {

        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Sets defaultColor and inactiveColor and tints every music control with them. A color of -1
     * means the color is taken from the toolbar theme, and if that theme attribute is missing
     * defaultColor keeps its previous value. onCreate calls this with -1 and onToolbarSwatchReady
     * with the swatch text color.
     */
    private void applyToolbarTheme(int color) {

        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                defaultColor = color;
            }
        } else {
            defaultColor = color;
        }

        // The inactive color falls back to the default color when no toolbar theme is set.
        inactiveColor = defaultColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), defaultColor);
        }

        // These local lookups shadow the playButton and pauseButton fields and do not update them.
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTextView = (TextView)findViewById(R.id.track_title);
        if (trackTextView != null) {
            trackTextView.setTextColor(defaultColor);
        }

        TextView timeCurrentTextView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentTextView != null) {
            timeCurrentTextView.setTextColor(defaultColor);
        }

        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotalTextView = (TextView)findViewById(R.id.time_total);
        if (timeTotalTextView != null) {
            timeTotalTextView.setTextColor(defaultColor);
        }
    }

    /**
     * Sets the audio ringtone of the given type to be the sound at the given index.
     * @param trackIndex the index of the audio track within the playlist
     * @param type one of RingtoneManager.TYPE_XXX, for ringtone, notification or alarm
     */
    private void setAsSound(int trackIndex, int type) {

        // Checks, in order, that external storage is mounted, a playlist exists, the index names a
        // track, the track is not a live stream and, for a ringtone, that the device has
        // telephony; each failure shows a long toast and stops. When every check passes,
        // SetRingtoneService receives the item, the playlist folder and the type, and reports back
        // to SetRingtoneReceiver.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Check that the playlist was not deleted for any reason
        if (playlist == null) {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Check that the pending track was not deleted for any reason
        AudioItem item = null;
        if (playlist.isValidIndex(trackIndex)) {
            item = playlist.getItem(trackIndex);
        }

        if (item == null) {
            Toast.makeText(this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (item.source.isLive()) {

            // Livestreaming sound
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        } else if (!hasTelephony() &&
                type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Start a service to set the sound asynchronously
        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
        ringtoneIntent.putExtra("com.TalriVan.LaguKatholikMadahBakti.SetRingtoneService.AUDIO_ITEM", item);
        ringtoneIntent.putExtra("com.TalriVan.LaguKatholikMadahBakti.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        ringtoneIntent.putExtra("com.TalriVan.LaguKatholikMadahBakti.SetRingtoneService.RINGTONE_TYPE", type);

        startService(ringtoneIntent);
    }

    private void setCurrentTimeText(String time) {

        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Selects the row in the playlist, then, when the adapter has the track and the service is
     * connected, hands the whole list to the service and starts its play action with the row
     * index. Without a service the selection is still stored in the playlist, so the play button
     * later starts from it.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        final AudioItem track = adapter != null ? adapter.getItem(trackIndex) : null;
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.TalriVan.LaguKatholikMadahBakti.extra.TRACK_INDEX", trackIndex);

            startService(serviceIntent);

            // Dropping the cached title view makes bindSeekBar refresh the title from the service.
            trackTitleView = null;

            // When not yet bound, binding with the same intent lets onServiceConnected finish the
            // setup; when already bound, the seek bar is refreshed directly.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                // If we're already bound, update the seek bar now
                bindSeekBar();
            }
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName(){
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * statusText is kept even when the view is missing, so it can still be saved and restored with
     * the instance state.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Rebuilds the list from the resource arrays: an expander carrying the folder path, the
     * current modes and this class name is stored in the manager before the EXPAND service starts,
     * together with the resource array ids and the playlist file to save to afterwards. The result
     * arrives as PLAYLIST_EXPANDED, or as an ERROR with ERROR_EXPANDING, and refresh progress is
     * shown meanwhile.
     */
    private void expandPlaylist() {

        // Start an intent service to expand the file list asynchronously
        // It'll send a PLAYLIST_EXPANDED broadcast when done
        Intent expandIntent = new Intent("com.TalriVan.LaguKatholikMadahBakti.Audio349863.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio349863_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio349863/playlist_822267_633959_349863";
        expander.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio349863_PlaylistManager.setPlaylist(expander.build());
        expandIntent.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio349863_track_files);
        expandIntent.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio349863_track_titles);
        expandIntent.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio349863_track_descriptions);
        expandIntent.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio349863_track_types);
        expandIntent.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.FILENAME",
                "Audio349863_playlist.json");
        expandIntent.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        showRefreshMenu();
    }

    /**
     * Creates the adapter on the first call, with this activity as context and both listeners, and
     * afterwards only swaps in the new playlist. It then scrolls to the listIndex saved by
     * savePlaybackState and, when pendingRefresh is set, plays the first track if the service is
     * stopped or paused on another list.
     */
    private void refreshAdapter() {

        if (playlistView == null) {
            return;
        }

        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    this.playlist,
                    R.layout.audio_list_row_audio349863));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }

        // Scroll the list according to the last saved position if any
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int indexToHighlight = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(indexToHighlight);
            }
        }

        // Play from the beginning of the list if the service is marked to start playing ASAP
        if (pendingRefresh && playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean playingThisPlaylist = playlist.isSamePlaylist(servicePlaylist);
            if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                playTrackAt(0);
            }

            pendingRefresh = false;
        }
    }

    /**
     * This file holds the shuffle and repeat keys; it is separate from the getPreferences file
     * used for the list position.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences("com.TalriVan.LaguKatholikMadahBakti.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * With prefs available, the stored name (default OFF) decides; the playlist, service and OFF
     * fallbacks apply only when getPrefs returns null. An unknown stored name makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
          mode = Playlist.RepeatMode.valueOf(prefs.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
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
     * Same pattern as getRepeatMode, with SEQUENTIAL as the stored default and the last fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Saves the first fully visible row, or 0 when none is fully visible, as listIndex, plus the
     * list's state name and current index, in this activity's getPreferences file; refreshAdapter
     * later scrolls back to listIndex.
     */
    private void savePlaybackState() {

        if (this.layoutManager == null) {
            return;
        }

        // Save the first visible item and the current playback state
        int currentTrackIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        if (currentTrackIndex == -1) {
            currentTrackIndex = 0;
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", currentTrackIndex);
                if (this.playlist != null) {
                    editor.putString("playerState", this.playlist.state.name());
                    editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True only when the service is connected, a playlist exists and isSamePlaylist matches the
     * service's list; most controls use it to decide whether to talk to the service or just move
     * the local selection.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from Android 6.0 (API 23); earlier versions have no runtime
     * grant for this, so the answer there is true.
     */
    private boolean canWriteSettings() {

        boolean canConfigure = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canConfigure = Settings.System.canWrite(Audio349863.this);
        }

        return canConfigure;
    }

    /**
     * A device reporting PHONE_TYPE_NONE has no telephony; when no TelephonyManager is returned at
     * all the device is treated as able to take calls.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = false;
        TelephonyManager telephonyManager = (TelephonyManager)Audio349863.this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType != TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = true;
            }
        } else {
            // Without a telephony manager, assume the device can take calls
            hasTelephony = true;
        }

        return hasTelephony;
    }

    /**
     * SEQUENTIAL restores the shuffle drawable and uses the inactive color, while SHUFFLE keeps
     * the current drawable and uses the default color so an active shuffle stands out.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator == null) {
            return;
        }

        int color;
        switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;

            case SHUFFLE:
                color = defaultColor;
                break;

            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Hands the service a replacement playlist without losing its place. When the service holds a
     * different instance of the same playlist, the current index is carried over: the service's
     * index is kept if its item is the playing track, otherwise that track is searched for in the
     * new list, first as an item, then by uri. For example, if "b.mp3" plays at index 3 and the
     * new list holds it at 5, the new index becomes 5. A different playlist returns early, leaving
     * the service alone.
     */
    private void switchAudioService(Playlist playlist) {

        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {

                Playlist.validate();
                if (!servicePlaylist.isEqualTo(this.playlist)) {

                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }

                    // Transfer the current track index from the old list to the new one
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        // We couldn't find the track currently playing
                        AudioItem trackPlaying = audioService.getCurrentItem();
                        if (trackPlaying != null) {
                            trackIndex = playlist.indexOf(trackPlaying);
                            if (trackIndex == -1) {
                                // Could not find exact match, look by URI only
                                trackIndex = playlist.indexOfUri(trackPlaying.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    if (playlist.isValidIndex(trackIndex)) {
                        // trackIndex is valid in the new playlist
                        playlist.setCurrentIndex(trackIndex);
                    }
                }

                // Store the current play back state in the new playlist
                playlist.state = this.audioService.getState();
            }

            this.audioService.setPlaylist(playlist);
            this.audioService.startIndex = 0;
        }
    }

    //==============================================================================================
    //
    // AudioService interaction

    private void savePlaylist() {

        // Stores the current list in the manager and asks it to write the playlist file; the
        // manager answers with PLAYLIST_SAVED or an ERROR broadcast with ERROR_SAVING.
        Intent i = new Intent("com.TalriVan.LaguKatholikMadahBakti.Audio349863.PlaylistManager.action.SAVE",
                null, this, Audio349863_PlaylistManager.class);
        i.putExtra("com.TalriVan.LaguKatholikMadahBakti.PlaylistManager.extra.FILENAME",
                "Audio349863_playlist.json");

        Audio349863_PlaylistManager.setPlaylist(this.playlist);
        startService(i);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();

    }

    /**
     * After the write-settings screen returns, the permission is checked again: if granted and a
     * request is pending, the flow continues with the storage-permission step; otherwise the
     * pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    checkPermissionAndSetAs(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Play gives the service this list and starts it at the list's current index; pause and stop
     * send the service's actions. Previous and next go through the service when it plays this
     * list, and otherwise just move the list's selection and redraw the rows. The shuffle
     * indicator toggles, and the repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to
     * OFF.
     */
    @Override
    public void onClick(View v) {

        if (v == null) {
            return;
        }

        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(this.playlist);
                audioService.startIndex = 0;
                final Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Audio349863.this, audioService.getClass());
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                serviceIntent.putExtra("com.TalriVan.LaguKatholikMadahBakti.extra.TRACK_INDEX", trackIndex);
                serviceIntent.putExtra("com.TalriVan.LaguKatholikMadahBakti.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);

                final String eventName = getEventName();
                final String activityTitle = getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, Audio349863.this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, Audio349863.this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, Audio349863.this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                final RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio349863.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, Audio349863.this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio349863.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode currentMode = getRepeatMode();
            switch (currentMode) {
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
                default:
                    break;
            }
        }
    }

    /**
     * The item id is the row index and the group is the action, as set up in
     * onCreateTrackContextMenu. Sound actions check canWriteSettings first and then go through
     * checkPermissionAndSetAs; known groups return true even when their conditions fail, and
     * unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int trackIndex = item.getItemId();
        int menuGroup = item.getGroupId();

        if (trackIndex != -1) {
            switch (menuGroup) {
                case CONTEXT_GROUP_RINGTONE:

                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetAs(REQ_SET_RINGTONE, trackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(REQ_SET_RINGTONE, trackIndex);
                        }
                    }
                    break;

                case CONTEXT_GROUP_NOTIFICATION_SOUND:

                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetAs(REQ_SET_NOTIFICATION, trackIndex);
                        } else {
                            requestWriteSettingsPermission(REQ_SET_NOTIFICATION, trackIndex);
                        }
                    }
                    break;

                case CONTEXT_GROUP_ALARM_SOUND:

                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetAs(REQ_SET_ALARM, trackIndex);
                        } else {
                            requestWriteSettingsPermission(REQ_SET_ALARM, trackIndex);
                        }
                    }
                    break;

                case CONTEXT_GROUP_SHARE:

                    if (shareEnabled) {
                        // Share a description of the item at the given index with external apps
                        Intent sharingIntent = null;

                        if (playlist != null) {
                            AudioItem track = playlist.getItem(trackIndex);
                            if (track != null) {
                                String message = describeTrack(track);
                                // An empty description falls back to a message naming the app.
                                if (message.length() == 0) {
                                    String playerName = AccentColors.getAppName(Audio349863.this, accentColor);
                                    message = getString(R.string.listening_to, playerName);
                                }

                                sharingIntent = new Intent(Intent.ACTION_SEND);
                                sharingIntent.setType(SHARE_DEFAULT_MIME_TYPE);
                                sharingIntent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(Audio349863.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio349863.this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (sharingIntent != null) {
                            // Send the share intent
                            startActivity(sharingIntent);
                            return true;
                        }
                    }
                    break;

                // For any readable track the progress dialog opens, and onPrepareDialog then
                // chooses a stream, asset or file metadata lookup; the item counts as handled even
                // when no track is found.
                case CONTEXT_GROUP_INFORMATION:
                    final AudioItem track = playlist != null ? playlist.getItem(trackIndex) : null;

                    if (track != null) {
                        final boolean isLive = track.source.isLive();
                        if (isLive) {
                            pendingTrackItem = track;
                            showDialog(DIALOG_PROGRESS);
                        } else {
                            pendingTrackItem = track;

                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    return true;

                // Downloads through the bound cache service, or, when it is not bound, by starting
                // AudioCacheService with the uri and AUTOPLAY set to true; live or
                // non-downloadable tracks are skipped.
                case CONTEXT_DOWNLOAD_AND_PLAY:

                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null &&
                                audioItem.isDownloadable() &&
                                !audioItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                final Intent intent = new Intent(
                                    "com.TalriVan.LaguKatholikMadahBakti.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                    AudioCacheService.class);
                                intent.putExtra(
                                    "com.TalriVan.LaguKatholikMadahBakti.extra.FROM_URI",
                                    audioItem.uri);
                                intent.putExtra(
                                    "com.TalriVan.LaguKatholikMadahBakti.extra.AUTOPLAY",
                                    true);

                                startService(intent);
                            }

                            final String eventName = getEventName();
                            final String activityTitle = getActivityTitleForAnalytics();
                        }
                    }

                    break;

                // Same as download-and-play but with AUTOPLAY false, so the file is only fetched.
                case CONTEXT_DOWNLOAD:

                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null &&
                                audioItem.isDownloadable() &&
                                !audioItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                final Intent intent = new Intent(
                                        "com.TalriVan.LaguKatholikMadahBakti.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.TalriVan.LaguKatholikMadahBakti.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra(
                                        "com.TalriVan.LaguKatholikMadahBakti.extra.AUTOPLAY",
                                        false);

                                startService(intent);
                            }
                        }
                    }

                    break;

                // Cancelling needs the bound cache service; without it nothing happens.
                case CONTEXT_CANCEL_DOWNLOAD:

                    if (playlist != null && cacheService != null) {
                        final AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {

                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }

                    break;

                case CONTEXT_PLAY:
                case CONTEXT_STREAM: {
                    playTrackAt(trackIndex);

                    final String eventName = getEventName();
                    final String activityTitle = getActivityTitleForAnalytics();
                    break;
                }

                case CONTEXT_PAUSE_CACHED_FILE:

                    if (audioService != null &&
                            playlist != null) {
                        // These actions act only when the chosen row is the current track of
                        // the list the service is playing. Otherwise the item is still reported as
                        // handled by the final return.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);

                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio349863.this, audioService.getClass());
                            startService(pauseIntent);
                            return true;
                        }
                    }
                    break;

                case CONTEXT_STOP_CACHED_FILE: {
                    if (audioService != null &&
                            playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);

                            Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio349863.this, audioService.getClass());
                            startService(stopIntent);
                            return true;
                        }
                    }
                    break;
                }

                // When the row is the service's current track, playback seeks to zero and the
                // saved progress is reset; for any other row only the saved progress is reset,
                // which needs the cache service. The list is redrawn when something changed.
                case CONTEXT_START_OVER_CACHED_FILE: {
                    if (audioService != null &&
                            playlist != null) {

                        boolean needToUpdateAdapter = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);

                            // Reset the track position to zero
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemKey(trackIndex), 0);
                            }
                            needToUpdateAdapter = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemKey(trackIndex), 0);
                            needToUpdateAdapter = true;
                        }

                        if (needToUpdateAdapter) {
                            final RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                }

                // Deletes through the bound cache service, or, when not bound, by starting
                // AudioCacheService with the DELETE action and the uri.
                case CONTEXT_DELETE_CACHED_FILE: {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                                return true;
                            }
                            final Intent intent = new Intent(
                                    "com.TalriVan.LaguKatholikMadahBakti.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(
                                    "com.TalriVan.LaguKatholikMadahBakti.extra.FROM_URI",
                                    audioItem.uri);
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                }

                default:

                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    //==============================================================================================
    //
    // Playlist Manager

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Builds the controls, restores saved state, then chooses where the playlist comes from.
        // If the playlist manager is idle and the list is expandable, the saved file is loaded and
        // the result arrives by broadcast; if it is not expandable, the list is built from
        // resources and shown at once. While the manager is busy, its coming broadcast supplies
        // the list. Services are bound later, in onStart.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio349863_activity_title);

        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {

            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own root id instead of taking one
            // from the stub.
            musicControlsStub.setInflatedId(-1);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        View prevView = findViewById(R.id.prev);
        if (prevView != null) {
            ((ImageButton)prevView).setOnClickListener(this);
        }
        View nextView = findViewById(R.id.next);
        if (nextView != null) {
            ((ImageButton)nextView).setOnClickListener(this);
        }

        View shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            ((ImageButton)shuffleView).setOnClickListener(this);
        }

        View repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            ((ImageButton)repeatView).setOnClickListener(this);
        }

        playlistView = (RecyclerView)findViewById(R.id.recycler);
        // Row content changes do not resize the RecyclerView, so it can skip re-measuring itself.
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // -1 means no accent color has been chosen yet.
        if (accentColor == -1) {
            accentColor = AccentColors.getDefaultColor(this);
        }

        // These keys mirror onSaveInstanceState; a restored pendingTrackItem lets the progress
        // dialog restart its lookup when it is prepared again.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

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

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingRefresh = false;

        // When the manager reports it is already loading or expanding, no new request is started
        // and its coming broadcast supplies the list.
        if (!Audio349863_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Audio349863_track_types, R.array.Audio349863_track_files);

            if (playlistExpandable) {
                needRefresh = true;

                // Try to load the existing playlist, else fall back to expanding it
                long maxAgeMillis = 86400000L; // 24 hours

                if (showingTrackInfo || pendingTrackItem != null) {

                    // Don't reuse an old playlist if the user is looking at track info
                    maxAgeMillis = 0L;
                }

                startPlaylistLoad(maxAgeMillis);
            } else {
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio349863/playlist_822267_633959_349863";
                final Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio349863_track_files,
                        R.array.Audio349863_track_titles,
                        R.array.Audio349863_track_descriptions,
                        R.array.Audio349863_track_types);
                resourceExpander.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.activityClassName = getClass().getName();
                this.playlist = resourceExpander.build();

                refreshAdapter();
            }
        } else {

            // Only follow up on this on the first creation
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio349863_track_types, R.array.Audio349863_track_files);
                needRefresh = playlistExpandable;
            }

            if (Audio349863_PlaylistManager.isExpanding(this)) {
                // Show refresh progress while the list is still being expanded
                showRefreshMenu();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Remember our original rotation type
        final WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 derives the control colors from the toolbar theme until a swatch color arrives.
        applyToolbarTheme(-1);
    }

    /**
     * The track info dialog inflates its view and keeps it in trackInfoView; OK and cancel both
     * clear showingTrackInfo so the dialog is not reopened after recreation. The progress dialog's
     * cancel stops the running lookup and removes the dialog, but only when a task exists.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();

            case DIALOG_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                return progressDialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Inflates the menu, shows share as an action when enabled, and keeps the refresh item only
     * when needRefresh is set; a progress request made before the item existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        // Inflate a custom menu with the 'refresh' item and an updateable
        // indicator
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Take the share menu item out if it's not needed
        if (shareMenuEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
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

        // Take out the "Refresh" indicator if it's not needed
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);

            // Start the refresh indicator now if we've been asked to do so
            if (progressWhenReady) {
                showRefreshMenu();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Reloads the content ad into the same layout when the base class signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any metadata lookup and drops the service reference; the service bindings were
     * already released in onStop.
     */
    @Override
    protected void onDestroy() {

        super.onDestroy();

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
    }

    /**
     * Shuffle menu items set the mode but leave handled false, so the superclass also receives
     * them; repeat items act only when a playlist exists. Share builds its text from the service
     * when a track is prepared, otherwise from the list's current track, and falls back to the app
     * name. Refresh saves the list position before expanding.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        final Playlist.ShuffleMode currentMode;
        final Playlist.RepeatMode repeatMode;
        Intent shareIntent;
        AudioItem currentTrack;
        String sharedText;

        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(Audio349863.this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.shuffle_mode_on:
                currentMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(currentMode, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                currentMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(currentMode, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;


            case R.id.share:
                sharedText = "";

                if (audioService != null && audioService.isPrepared()) {

                    // Build a message regarding the current track
                    String trackName = audioService.getNowPlayingText();

                    // Example: a now-playing text "Hymn" gives the listening_to text for "Hymn",
                    // followed by the track uri when it is shareable.
                    if (trackName != null &&
                            trackName.length() > 0 &&
                            !trackName.equals(getString(R.string.no_track))) {
                        sharedText = getString(R.string.listening_to, trackName);
                    }
                    currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null &&
                            currentTrack.hasShareableUri()) {
                        if (sharedText.length() > 0) {
                            sharedText += " ";
                        }
                        sharedText += currentTrack.uri;
                    }
                } else {
                    // Send something about the playlist
                    if (playlist != null &&
                            playlist.getCurrentIndex() != -1) {
                        currentTrack = playlist.getCurrentItem();
                        sharedText = describeTrack(currentTrack);
                    }
                }
                if (sharedText.length() == 0) {
                    String playerName = AccentColors.getAppName(Audio349863.this, accentColor);
                    sharedText = getString(R.string.listening_to, playerName);
                }
                shareIntent = new Intent(Intent.ACTION_SEND);

                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
                startActivity(shareIntent);
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio349863.this, audioService.getClass()));
                }
                break;

            case R.id.refresh: {

                // Save the list position and refresh the playlist
                savePlaybackState();
                expandPlaylist();

                final String eventName = getEventName();
                final String activityTitle = getActivityTitleForAnalytics();
                break;
            }

            default:
                handled = false;
                break;
        }  // end switch

        if (!handled) {
            handled = super.onOptionsItemSelected(item) ? true : false;
        }

        return handled;
    }

    /**
     * Saves the list position and state on every pause so refreshAdapter can scroll back later.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * For the info dialog, each optional row (artist, album, year, shoutcast, description) is
     * shown only with non-empty text, and the saved scroll offset is reapplied. For the progress
     * dialog this starts the lookup for pendingTrackItem: live streams read stream metadata when
     * isNewBadHtml allows it, asset tracks read the asset, other tracks read the file, and each
     * callback ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {

            // Update the track information dialog
            if (showingTrackInfo && trackInfoView != null) {

                // Title
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String titleStr;
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleStr = trackInfoTitle;
                    } else {
                        titleStr = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(titleStr);
                }

                // Artist
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // Album
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                // Year
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                // Shoutcast
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                // Description
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the view has laid out its new
                            // text and knows its height.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });

                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_PROGRESS) {
            final AudioItem track = pendingTrackItem;
            if (track != null) {
                if (track.source.isLive()) {
                    // When the uri is not new, empty metadata is shown at once without starting a
                    // task.
                    if (isNewBadHtml(track.uri)) {
                        pendingTrackItem = track;

                        // Read the stream's metadata in the background
                        StreamMetadataTask streamTask = new StreamMetadataTask(new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackMetadata metadata) {
                                showTrackInfo(track, metadata);
                            }
                        });
                        infoTask = streamTask;
                        streamTask.execute(new String[]{track.uri});
                        return;
                    }
                    showTrackInfo(track, TrackMetadata.empty());
                    return;
                }

                pendingTrackItem = track;
                TrackInfoCallback infoHandler = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackMetadata metadata) {
                        showTrackInfo(track, metadata);
                    }
                };
                if (track.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(infoHandler);
                    infoTask = assetTask;
                    try {
                        String fileName = track.uri;
                        // A dialog restored before the playlist arrives uses the screen's own folder.
                        String folder = (playlist != null) ? playlist.folder : "Audio349863/playlist_822267_633959_349863";
                        // Example: folder "Audio349863/x" and file "a.mp3" give
                        // "Audio349863/x/a.mp3"; a null or empty folder leaves just "a.mp3".
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_PROGRESS);
                                    showTrackInfo(track, TrackMetadata.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                FileMetadataTask fileTask = new FileMetadataTask(infoHandler);
                infoTask = fileTask;
                fileTask.execute(new String[]{track.uri});
                return;
            }

            // With no pending track there is nothing to look up, so the progress dialog is removed
            // through the handler, after this preparation call has returned.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_PROGRESS);
                    }
                });
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu items that match the stored modes; any repeat mode
     * other than ONE_TRACK and ALL_TRACKS checks the "off" item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        final MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleMenuItem != null) {
            final SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {

                final Playlist.ShuffleMode itemToCheck;
                Playlist.ShuffleMode currentMode = getShuffleMode();
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemToCheck = Playlist.ShuffleMode.SEQUENTIAL;
                } else {
                    itemToCheck = Playlist.ShuffleMode.SHUFFLE;
                }

                int subItemToCheck;
                if (itemToCheck == Playlist.ShuffleMode.SHUFFLE) {
                    subItemToCheck = R.id.shuffle_mode_on;
                } else {
                    subItemToCheck = R.id.shuffle_mode_off;
                }

                final MenuItem itemCheckedHandle = shuffleMenu.findItem(subItemToCheck);

                if (itemCheckedHandle != null) {
                    itemCheckedHandle.setChecked(true);
                }
            }
        }

        final MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);

        if (repeatMenuItem != null) {
            final SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {

                int subItemToCheck = R.id.repeat_mode_off;

                Playlist.RepeatMode currentMode = getRepeatMode();
                switch (currentMode) {
                    case ONE_TRACK:
                        subItemToCheck = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        subItemToCheck = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                final MenuItem itemCheckedHandle = repeatMenu.findItem(subItemToCheck);

                if (itemCheckedHandle != null) {
                    itemCheckedHandle.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the set-as type and the row comes from pendingTrackIndex; a denied
     * permission sets nothing. The pending request is cleared after every result, including codes
     * handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {

            case REQ_SET_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQ_SET_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQ_SET_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The request is done
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only for expandable lists: on returning to the screen, a stored status of EXPANDED expands
     * the list again and SAVED reloads it if it is under a day old; other statuses change nothing.
     */
    @Override
    protected void onRestart() {

        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio349863_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L); // 24 hours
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
     * Marks that the instance is being kept across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog's live scroll offset is captured only while it is showing; every other value is
     * written from the fields as they stand.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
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

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds the audio service unless it is bound or binding, binds the
     * cache service, registers the three receivers when not already registered, and finally
     * refreshes the seek bar. Both connections complete later, in the ServiceConnection callbacks.
     */
    @Override
    protected void onStart() {

        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent startIntent = new Intent("com.TalriVan.LaguKatholikMadahBakti.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.TalriVan.LaguKatholikMadahBakti.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.TalriVan.LaguKatholikMadahBakti.AudioCache.action.START",
                    null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.TalriVan.LaguKatholikMadahBakti.broadcast.STATE_CHANGED");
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
            final IntentFilter filter = new IntentFilter("com.TalriVan.LaguKatholikMadahBakti.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.TalriVan.LaguKatholikMadahBakti.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.TalriVan.LaguKatholikMadahBakti.Audio349863.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.TalriVan.LaguKatholikMadahBakti.Audio349863.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

            filter.addAction("com.TalriVan.LaguKatholikMadahBakti.Audio349863.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.TalriVan.LaguKatholikMadahBakti.Audio349863.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.TalriVan.LaguKatholikMadahBakti.Audio349863.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        bindSeekBar();
    }

    /**
     * Mirrors onStart: saves an expandable list when the manager is not already saving or
     * expanding, cancels the cache sync, unbinds both services, unregisters the receivers and
     * forgets cached views so onStart looks them up again.
     */
    @Override
    protected void onStop() {

        super.onStop();

        if (playlistExpandable && !Audio349863_PlaylistManager.isSavingOrExpanding(this)) {
            // Flush the current playlist in case we get killed
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A completed connection and a bind still in progress are both unbound, so onStart binds
        // again.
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

        trackTitleView = null;

        seekBar = null;

        hideRefreshMenu();
    }

    /**
     * -1 means no foreground color, so the controls keep their background; the text color is still
     * applied to the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int foregroundColor, int swatchTextColor) {

        if (foregroundColor != -1) {
            toolbarColor = foregroundColor;

            // Also update the play / pause control layout if it's being used
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(swatchTextColor);
    }

    @Override
    protected void onUserLeaveHint() {

        // Do nothing, the audio service will continue playing if it should
    }

    /**
     * Supplies the audio_main layout as this screen's content.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio349863_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared checker, with the "material" key, whether the parent screen can be reached.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Parent screen class names are read from the activity_000_classes array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
}

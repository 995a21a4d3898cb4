/*
 * Drives one MediaPlayer over the current Playlist. Commands arrive as started intents in
 * onStartCommand, which pick or move the current index and call playCurrent. playCurrent builds a
 * fresh player, requests audio focus and prepares it asynchronously; onPrepared then starts it,
 * and onCompletion picks the next track from the repeat mode. Each state change goes through
 * setState, which mirrors it into the playlist and broadcasts it within the app. The prepared and
 * completion callbacks compare their MediaPlayer with the current one, so late events from a
 * released player are ignored.
 */
package com.TalriVan.LaguKatholikMadahBakti;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of a {@link Playlist} with a MediaPlayer. Started with the play, pause, stop,
 * previous and next actions; bound by the screens, which read its state directly. Every state
 * change is broadcast to the screens.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        AudioManager.OnAudioFocusChangeListener {

    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    private static final String PREFIX = "com.TalriVan.LaguKatholikMadahBakti";
    static final String ACTION_PLAY = PREFIX + ".audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + ".audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + ".audio.action.STOP";
    static final String ACTION_PREVIOUS = PREFIX + ".audio.action.PREVIOUS";
    static final String ACTION_NEXT = PREFIX + ".audio.action.NEXT";
    static final String EXTRA_TRACK_INDEX = PREFIX + ".extra.TRACK_INDEX";

    /**
     * The index that PLAY uses when its intent names no track. Callers reset it to 0 when they
     * hand a playlist over.
     */
    public int startIndex = 0;

    private final ServiceBinder<AudioService> binder = new ServiceBinder<AudioService>(this);
    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * True only between onPrepared and the next releasePlayer; position, duration, seek, pause and
     * resume all check it before touching the player.
     */
    private boolean prepared;
    private boolean autoResume;
    /**
     * Set when a transient focus loss paused playback, so a later focus gain resumes only pauses
     * that focus loss caused.
     */
    private boolean pausedByFocusLoss;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // A PLAY intent without EXTRA_TRACK_INDEX falls back to startIndex.
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, startIndex));
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // PREVIOUS and NEXT move the index and restart the track even when paused or stopped;
            // with no playlist they do nothing.
            if (playlist != null) {
                playlist.previous();
                playCurrent();
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                playCurrent();
            }
        }
        // START_NOT_STICKY: a killed service is not recreated with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        abandonFocus();
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // The new playlist starts with the service's current state rather than its own.
            playlist.state = state;
        }
    }

    /** When true, playback resumes by itself after a transient loss of audio focus. */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public PlaybackState getState() {
        return state;
    }

    public AudioItem getCurrentItem() {
        return (playlist != null) ? playlist.getCurrentItem() : null;
    }

    public String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        // A stopped service shows the no-track string even though the playlist still has a current
        // item.
        if ((item == null) || isStopped()) {
            return getString(R.string.no_track);
        }
        return (item.title != null) ? item.title : "";
    }

    public boolean isPrepared() {
        return prepared;
    }

    public int getPosition() {
        // Returns -1 while no prepared player exists, including during Preparing.
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** The current item plays from the network. */
    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        // Decided by the uri's http or https prefix, not by the item's Source.
        return (item != null) && !isStopped() && (item.uri != null)
                && (item.uri.startsWith("http://") || item.uri.startsWith("https://"));
    }

    public void seekTo(int ms) {
        // Seeks are dropped until the player is prepared; the POSITION_CHANGED broadcast carries
        // the requested ms, not a position read back from the player.
        if (prepared) {
            player.seekTo(ms);
            Intent intent = broadcastIntent(".broadcast.POSITION_CHANGED");
            intent.putExtra(PREFIX + ".extra.SEEK_POSITION", ms);
            sendBroadcast(intent);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Resumes a paused track at the same index; otherwise starts the track at the index. */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // An invalid index falls back to startIndex, then to 0. Example: with three tracks,
            // index 5 and startIndex 1 play track 1; on an empty playlist index 0 is set and
            // playCurrent stops.
            index = playlist.isValidIndex(startIndex) ? startIndex : 0;
        }
        // Resuming keeps the prepared player and its position; if focus is refused, the track
        // stays Paused.
        if (isPaused() && prepared && playlist.isCurrentIndex(index)) {
            if (requestFocus()) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        playlist.setCurrentIndex(index);
        playCurrent();
    }

    private void playCurrent() {
        AudioItem item = getCurrentItem();
        // Releasing first clears prepared and drops the old player, so its pending callbacks fail
        // the mp != player check.
        releasePlayer();
        if (item == null) {
            setState(PlaybackState.Stopped);
            return;
        }
        // TRACK_CHANGED goes out before focus is requested, so it is sent even when the track then
        // stops for lack of focus.
        sendBroadcast(broadcastIntent(".broadcast.TRACK_CHANGED"));
        if (!requestFocus()) {
            setState(PlaybackState.Stopped);
            return;
        }
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String path = item.uri;
                String folder = playlist.folder;
                // Asset uris are relative to the playlist folder: folder songs and uri a.mp3 open
                // songs/a.mp3; a null or empty folder opens the uri as is.
                if ((folder != null) && !"".equals(folder)) {
                    path = folder + "/" + path;
                }
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // Closed in finally, whether or not setDataSource succeeded.
                    afd.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
        } catch (IOException | RuntimeException e) {
            releasePlayer();
            setState(PlaybackState.Stopped);
            broadcastError(e.getMessage() != null ? e.getMessage() : e.toString());
            return;
        }
        // Preparing is set before the text is read, because getNowPlayingText returns the no-track
        // string while Stopped.
        setState(PlaybackState.Preparing);
        Intent text = broadcastIntent(".broadcast.NOW_PLAYING_TEXT_CHANGED");
        text.putExtra(PREFIX + ".extra.NOW_PLAYING_TEXT", getNowPlayingText());
        sendBroadcast(text);
        player.prepareAsync();
    }

    private void pause() {
        // Ignored while Preparing, Paused or Stopped.
        if (isPlaying() && prepared) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        abandonFocus();
        setState(PlaybackState.Stopped);
        // Only the player and audio focus are dropped; the playlist and its current index stay on
        // the service.
        stopSelf();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        prepared = true;
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** At the end of a track, the repeat mode decides what plays next. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if ((mp != player) || (playlist == null)) {
            return;
        }
        // Example for ALL_TRACKS with four shuffled tracks ending at index 3: shuffle moves that
        // item to some index k, and advance then plays (k + 1) % 4. OFF stops after the last
        // index; ONE_TRACK builds a new player for the same item.
        switch (playlist.repeatMode) {
            case ONE_TRACK:
                playCurrent();
                break;
            case ALL_TRACKS:
                if ((playlist.getCurrentIndex() == playlist.size() - 1)
                        && (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE)) {
                    playlist.shuffle();
                }
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                playCurrent();
                break;
            default:
                if (playlist.getCurrentIndex() < playlist.size() - 1) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    playCurrent();
                } else {
                    stop();
                }
                break;
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcastError("MediaPlayer error " + what + " (" + extra + ")");
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            // A focus gain resumes only a pause that a transient loss caused, and only with
            // autoResume on; the flag is cleared either way.
            if (pausedByFocusLoss && autoResume && isPaused() && prepared) {
                player.start();
                setState(PlaybackState.Playing);
            }
            pausedByFocusLoss = false;
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            // A permanent loss pauses without setting the flag, so a later gain never resumes by
            // itself; focus is not abandoned here.
            pause();
        } else if (isPlaying()) {
            pause();
            pausedByFocusLoss = true;
        }
    }

    private boolean requestFocus() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // A missing AudioManager counts as granted, so playback goes ahead without focus.
        return (audioManager == null)
                || (audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
                        == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
    }

    private void abandonFocus() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.abandonAudioFocus(this);
        }
    }

    private void releasePlayer() {
        // Cleared before release so the getters never read a released player.
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist's copy of the state is kept in step here and in setPlaylist.
            playlist.state = newState;
        }
        Intent intent = broadcastIntent(".broadcast.STATE_CHANGED");
        // Receivers get the state as the enum's name, for example Playing, along with a fixed
        // PLAYER_TYPE of 0.
        intent.putExtra(PREFIX + ".extra.STATE", newState.name());
        intent.putExtra(PREFIX + ".extra.PLAYER_TYPE", 0);
        sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = broadcastIntent(".broadcast.ERROR");
        intent.putExtra(PREFIX + ".extra.ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }

    private Intent broadcastIntent(String action) {
        Intent intent = new Intent(PREFIX + action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every broadcast here is limited to this app's package and carries the default category.
        intent.setPackage(getPackageName());
        return intent;
    }
}

/*
 * Holds a screen's ordered AudioItems and the index that AudioService plays, with previous and
 * advance moving that index. PlaylistExpander builds a Playlist from parallel resource arrays,
 * inlining M3U files from the assets or over HTTP, and reports a read failure by returning null
 * from build. PlaylistFile saves and restores a Playlist as JSON with a timestamp. Both helpers
 * expose volatile flags and accept cancellation between steps. Neither builder carries the current
 * index or playback state, so a built or loaded list starts at -1 and Stopped.
 */
package com.TalriVan.LaguKatholikMadahBakti;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The ordered tracks of a screen, with a current index, shuffle and repeat modes, an id (which is
 * also the asset folder), a name and metadata.
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum AdvanceReason {
        MANUAL
    }

    public enum PlaylistExpandMode {
        AUTOMATIC
    }

    private static final String TYPE_PLAYLIST = "playlist";

    public String id;
    public String name;
    public String folder;
    public String description;
    public String author;
    public String image;
    public String category;
    public String language;
    public String date;
    public String info;
    public String version;
    public String copyright;
    public String source;
    public String defaultFilepathSpec;
    public String defaultTitleSpec;
    public String defaultDescriptionSpec;
    public String defaultIdSpec;
    public String activityClassName;
    public PlaylistExpandMode expandMode = PlaylistExpandMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** The player state, copied from AudioService. */
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * -1 means no current track; getCurrentItem returns null until an index is set.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Not range-checked; an out-of-range index simply makes getCurrentItem return null.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // False for any invalid index, so the initial -1 never counts as current.
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Compares by uri through isSameTrack and returns the first match, or -1; a null item finds
     * nothing.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    public String getItemKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public void previous() {
        // At the first track only ALL_TRACKS wraps, so five tracks at index 0 move to 4; otherwise
        // the index stays put. From -1 it also jumps to the last track under ALL_TRACKS.
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = items.size() - 1;
        }
    }

    public void advance(AdvanceReason reason) {
        if (!items.isEmpty()) {
            // Always wraps, whatever the repeat mode: three tracks at index 2 go to 0, and -1 goes
            // to 0; callers decide when to stop at the end.
            currentIndex = (currentIndex + 1) % items.size();
        }
    }

    public void shuffle() {
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null) {
            // indexOf uses equals, which AudioItem does not override, so the same object is found
            // again: a current item moved from 1 to 3 leaves currentIndex at 3.
            currentIndex = items.indexOf(current);
        }
    }

    public boolean isSamePlaylist(Playlist other) {
        // Playlists match by id alone; two null ids count as the same.
        return other != null && TextUtils.equals(id, other.id);
    }

    public boolean isEqualTo(Object other) {
        return other == this;
    }

    public boolean sharesOrderWith(Playlist other) {
        // True only for the same length and the same uri at every position, so a reshuffled copy
        // of the same tracks fails.
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!TextUtils.equals(items.get(i).uri, other.items.get(i).uri)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The comparisons read live fields, so there is no basis to refresh: nothing to do.
     */
    public static void validate() {
    }

    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayRes);
        String[] files = resources.getStringArray(filesArrayRes);
        // The arrays are paired by index, and the scan stops at the shorter one; an entry counts
        // only with type playlist and a non-empty file.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TYPE_PLAYLIST.equals(types[i]) && !TextUtils.isEmpty(files[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a Playlist from the four track arrays. A "playlist" entry is replaced by the tracks
     * of its M3U file, read from the assets at path/file or fetched when the file is an http(s)
     * URL.
     */
    public static class PlaylistExpander {

        /**
         * The application context, kept from the screen form; the manager form reads the bundled
         * M3U files through it.
         */
        private static volatile Context appContext;

        public String path;
        public String name;
        public PlaylistExpandMode expandMode = PlaylistExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        public String description;
        public String author;
        public String image;
        public String category;
        public String language;
        public String date;
        public String info;
        public String version;
        public String copyright;
        public String source;
        public String filepathSpec;
        public String titleSpec;
        public String descriptionSpec;
        public String idSpec;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * started stays true once expand begins, while running is true only during it, so
         * isPending, isRunning and isCancelled let another thread follow progress.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        /**
         * Set when any M3U file fails to read; build then returns null.
         */
        private boolean failed;

        public PlaylistExpander(Context context) {
            keepContext(context);
        }

        public PlaylistExpander(String id, String name) {
            // This form keeps no context; reading a bundled M3U file relies on one stored earlier
            // by another expander, since appContext is static.
            this.path = id;
            this.name = name;
        }

        private static void keepContext(Context context) {
            Context app = context.getApplicationContext();
            // Falls back to the given context when it has no application context.
            appContext = app != null ? app : context;
        }

        public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes,
                int typesRes) {
            keepContext(context);
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            started = true;
            running = true;
            try {
                // The four arrays are parallel: the loop runs over files, so the others must be at
                // least as long. A cancel stops the loop between entries.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    if (!TYPE_PLAYLIST.equals(trackTypes[i])) {
                        // A non-playlist type must be asset, file or stream; otherwise fromType
                        // throws out of expand, and running is still reset by the finally block.
                        items.add(new AudioItem(files[i], titles[i], descriptions[i],
                                AudioItem.Source.fromType(trackTypes[i])));
                    } else if (!TextUtils.isEmpty(files[i])) {
                        try {
                            addM3u(files[i]);
                        } catch (IOException e) {
                            e.printStackTrace();
                            // The failure is recorded and the loop goes on, so later entries are
                            // still added even though build will return null.
                            failed = true;
                        }
                    }
                }
            } finally {
                running = false;
            }
            return this;
        }

        private void addM3u(String file) throws IOException {
            HttpURLConnection connection = null;
            InputStream in;
            if (isHttp(file)) {
                connection = (HttpURLConnection) new URL(file).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                int code = connection.getResponseCode();
                // A non-200 reply closes the connection and fails this M3U file.
                if (code != HttpURLConnection.HTTP_OK) {
                    connection.disconnect();
                    throw new IOException("HTTP " + code + " for " + file);
                }
                in = connection.getInputStream();
            } else {
                if (appContext == null) {
                    throw new IOException("No context to read the asset " + file);
                }
                in = appContext.getAssets().open(TextUtils.isEmpty(path) ? file : path + "/" + file);
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            try {
                String title = null;
                String line;
                // A cancel stops reading mid-file; tracks read so far stay in the list.
                while (!cancelled && (line = reader.readLine()) != null) {
                    // Removes a byte order mark wherever it appears and trims the line, so blank
                    // lines are skipped.
                    line = line.replace("\uFEFF", "").trim();
                    if (line.length() == 0) {
                        continue;
                    }
                    if (line.startsWith("#")) {
                        if (line.startsWith("#EXTINF:")) {
                            int comma = line.indexOf(',');
                            // The title is the text after the first comma: #EXTINF:123,Track One
                            // gives Track One; without a comma it is null.
                            title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                        }
                        // Other comment lines, such as #EXTM3U, are skipped and leave a pending
                        // title in place.
                        continue;
                    }
                    boolean relative = !line.contains("://") && !line.startsWith("/");
                    items.add(new AudioItem(line, title, null,
                            relative ? AudioItem.Source.ASSET : AudioItem.Source.FILE));
                    // Each #EXTINF title applies to the next uri line only.
                    title = null;
                }
            } finally {
                // Closing the reader also closes the asset or network stream under it.
                reader.close();
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        private static boolean isHttp(String file) {
            return file.startsWith("http://") || file.startsWith("https://");
        }

        /**
         * Returns null when an M3U file could not be read, so the caller reports an expansion
         * error instead of a list with tracks missing.
         */
        public Playlist build() {
            if (failed) {
                return null;
            }
            Playlist playlist = new Playlist();
            // The expander's path becomes both the id and the asset folder that AudioService
            // prefixes to ASSET uris.
            playlist.id = path;
            playlist.folder = path;
            playlist.name = name;
            playlist.description = description;
            playlist.author = author;
            playlist.image = image;
            playlist.category = category;
            playlist.language = language;
            playlist.date = date;
            playlist.info = info;
            playlist.version = version;
            playlist.copyright = copyright;
            playlist.source = source;
            playlist.defaultFilepathSpec = filepathSpec;
            playlist.defaultTitleSpec = titleSpec;
            playlist.defaultDescriptionSpec = descriptionSpec;
            playlist.defaultIdSpec = idSpec;
            playlist.activityClassName = activityClassName;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // Items are copied into the new list; currentIndex stays -1, so a SHUFFLE build has no
            // current item to keep in place.
            playlist.items.addAll(items);
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            // True until expand is first called.
            return !started;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /**
     * Reads and writes a Playlist as JSON in the app's files directory, stamped with the save
     * time.
     */
    public static class PlaylistFile {

        public enum CancelMode {
            CANCELLED
        }

        /**
         * Key order must match the values arrays in toJson and the indices in fromJson; index 0 is
         * id and 17 is activityClassName.
         */
        private static final String[] TEXT_KEYS = {
            "id", "name", "folder", "description", "author", "image", "category", "language", "date", "info",
            "version", "copyright", "source", "defaultFilepathSpec", "defaultTitleSpec",
            "defaultDescriptionSpec", "defaultIdSpec", "activityClassName"
        };

        /**
         * Another thread sets this to CANCELLED; stopRequested latches it into cancelled.
         */
        public volatile CancelMode cancelMode;
        public long timestamp;

        private Playlist playlist;
        private volatile boolean reading;
        private volatile boolean writing;
        private volatile boolean cancelled;
        /**
         * Set by load when the JSON, or its enum and type names, cannot be parsed.
         */
        private boolean error;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public void load(Context context, String fileName) throws IOException {
            reading = true;
            try {
                // A cancel before or during reading returns without touching playlist or
                // timestamp.
                if (stopRequested()) {
                    return;
                }
                StringBuilder text = new StringBuilder();
                Reader reader = new InputStreamReader(context.openFileInput(fileName), "UTF-8");
                try {
                    char[] buffer = new char[4096];
                    int count;
                    while ((count = reader.read(buffer)) != -1) {
                        if (stopRequested()) {
                            return;
                        }
                        text.append(buffer, 0, count);
                    }
                } finally {
                    reader.close();
                }
                try {
                    JSONObject json = new JSONObject(text.toString());
                    timestamp = json.getLong("timestamp");
                    playlist = fromJson(json);
                } catch (JSONException e) {
                    error = true;
                } catch (IllegalArgumentException e) {
                    error = true;
                }
            } finally {
                reading = false;
            }
        }

        public void save(Context context, String fileName) throws IOException {
            writing = true;
            try {
                long now = System.currentTimeMillis();
                byte[] data;
                try {
                    // The JSON is built before openFileOutput truncates the file, so a failure
                    // here leaves the previous save intact.
                    data = toJson(playlist, now).toString().getBytes("UTF-8");
                } catch (JSONException e) {
                    throw new IOException("Cannot write the playlist " + fileName, e);
                }
                // A cancel after serializing skips the write and leaves timestamp unchanged.
                if (stopRequested()) {
                    return;
                }
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
                // Updated only after a complete write.
                timestamp = now;
            } finally {
                writing = false;
            }
        }

        private boolean stopRequested() {
            // Latches: once cancelMode is seen, cancelled stays true for later checks on this
            // object.
            if (cancelMode == CancelMode.CANCELLED) {
                cancelled = true;
            }
            return cancelled;
        }

        public Playlist readPlaylist(Context context) {
            // Null after a parse error, and also before any load on an object made with the empty
            // constructor.
            return error ? null : playlist;
        }

        public boolean hasError() {
            return error;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isReading() {
            return reading;
        }

        public boolean isWriting() {
            return writing;
        }

        private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("timestamp", timestamp);
            String[] values = {
                playlist.id, playlist.name, playlist.folder, playlist.description, playlist.author, playlist.image,
                playlist.category, playlist.language, playlist.date, playlist.info, playlist.version,
                playlist.copyright, playlist.source, playlist.defaultFilepathSpec, playlist.defaultTitleSpec,
                playlist.defaultDescriptionSpec, playlist.defaultIdSpec, playlist.activityClassName
            };
            for (int i = 0; i < TEXT_KEYS.length; i++) {
                // JSONObject.put with a null value stores no key, so null fields are simply absent
                // from the file.
                json.put(TEXT_KEYS[i], values[i]);
            }
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject entry = new JSONObject();
                entry.put("uri", item.uri);
                entry.put("title", item.title);
                entry.put("description", item.description);
                // Items keep their order and store the Source by its type string; currentIndex and
                // state are not saved.
                entry.put("type", item.source.type);
                entry.put("artist", item.artist);
                entry.put("album", item.album);
                entry.put("year", item.year);
                items.put(entry);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            String[] values = new String[TEXT_KEYS.length];
            for (int i = 0; i < TEXT_KEYS.length; i++) {
                values[i] = text(json, TEXT_KEYS[i]);
            }
            Playlist playlist = new Playlist();
            playlist.id = values[0];
            playlist.name = values[1];
            playlist.folder = values[2];
            playlist.description = values[3];
            playlist.author = values[4];
            playlist.image = values[5];
            playlist.category = values[6];
            playlist.language = values[7];
            playlist.date = values[8];
            playlist.info = values[9];
            playlist.version = values[10];
            playlist.copyright = values[11];
            playlist.source = values[12];
            playlist.defaultFilepathSpec = values[13];
            playlist.defaultTitleSpec = values[14];
            playlist.defaultDescriptionSpec = values[15];
            playlist.defaultIdSpec = values[16];
            playlist.activityClassName = values[17];
            // valueOf throws IllegalArgumentException for an unknown name, which load counts as an
            // error.
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject entry = items.getJSONObject(i);
                AudioItem item = new AudioItem(text(entry, "uri"), text(entry, "title"), text(entry, "description"),
                        AudioItem.Source.fromType(entry.getString("type")));
                item.artist = text(entry, "artist");
                item.album = text(entry, "album");
                item.year = text(entry, "year");
                playlist.items.add(item);
            }
            return playlist;
        }

        private static String text(JSONObject json, String key) {
            // isNull is true for a missing key or a JSON null, so either reads back as null;
            // optString alone would give an empty string.
            return json.isNull(key) ? null : json.optString(key);
        }
    }
}

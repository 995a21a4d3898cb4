/*
 * Keeps one CacheItem per track uri in a HashMap and answers the AudioCacheStore queries from it,
 * with defaults for uris it does not hold. setStatus and setProgressStatus create an entry when
 * needed and notify the listener; setProgress, setPath and setDownloaded only update entries that
 * exist. The map round-trips through JSON for the file AudioCacheLoader reads and through a Parcel
 * for intent extras, and neither form carries the listener. Download file names are an MD5 of the
 * uri plus its extension.
 */
package com.TalriVan.LaguKatholikMadahBakti;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache index: track uri to CacheItem. Downloaded files live in
 * <external storage>/Android/data/<package>/cache/audio.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

    /** Stands for "no cache". */
    public static final AudioCacheStore EMPTY = new AudioCacheMap();

    /**
     * Entries are created only through obtain, so the order of set calls decides whether a uri is
     * stored at all.
     */
    private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
    /**
     * A single listener, replaced by each setListener call and told of every status change.
     */
    private StatusListener listener;

    public AudioCacheMap() {
    }

    /**
     * Returns the existing entry or stores a new default CacheItem, so later fields overwrite
     * rather than duplicate.
     */
    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String uri) {
        // Unknown uris get CacheItem.empty() without being added, so contains stays false for
        // them.
        CacheItem item = items.get(uri);
        return (item != null) ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.TalriVan.LaguKatholikMadahBakti/cache/audio").getPath();
    }

    @Override
    public void setListener(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String uri, int progress) {
        // Progress for a uri not yet in the map is dropped; setProgressStatus is the call that
        // adds the entry.
        CacheItem item = items.get(uri);
        if (item != null) {
            item.progress = progress;
        }
    }

    @Override
    public void setProgressStatus(String uri, int progress, CacheItem.CacheItemState status) {
        obtain(uri).progress = progress;
        setStatus(uri, status);
    }

    @Override
    public void setStatus(String uri, CacheItem.CacheItemState status) {
        // The entry is updated before the listener runs, so a listener calling getStatus sees the
        // new state.
        obtain(uri).state = status;
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    @Override
    public void setPath(String uri, String path) {
        CacheItem item = items.get(uri);
        if (item != null) {
            item.path = path;
        }
    }

    @Override
    public void setDownloaded(String uri, boolean downloaded) {
        CacheItem item = items.get(uri);
        if (item != null) {
            item.downloaded = downloaded;
        }
    }

    @Override
    public boolean contains(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public boolean isDownloaded(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.downloaded;
    }

    @Override
    public CacheItem.CacheItemState getStatus(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) ? item.state : CacheItem.CacheItemState.NONE;
    }

    @Override
    public String getFilePath(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) ? item.path : "";
    }

    /** A hash of the uri plus the extension of its last path segment. */
    @Override
    public String getFileNameFor(String uri) {
        String path = uri;
        int end = path.indexOf('?');
        if (end >= 0) {
            path = path.substring(0, end);
        }
        end = path.indexOf('#');
        if (end >= 0) {
            path = path.substring(0, end);
        }
        String segment = path.substring(path.lastIndexOf('/') + 1);
        int dot = segment.lastIndexOf('.');
        String extension = (dot >= 0) ? segment.substring(dot) : "";
        return md5(uri) + extension;
    }

    @Override
    public String getDownloadPath(String uri) {
        return new File(getCacheDirectory(), getFileNameFor(uri)).getPath();
    }

    private static String md5(String text) {
        // Gives 32 lowercase hex characters, since each of the 16 digest bytes is masked to 0–255
        // and printed as two digits. Every Java platform must provide MD5, so the catch only
        // rethrows.
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    String toJson() throws JSONException {
        // Writes an object whose items array holds uri, path, downloaded, state name and progress
        // for each entry, in HashMap iteration order; fromJson reads the same names.
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject json = new JSONObject();
            json.put("uri", entry.getKey());
            json.put("path", item.path);
            json.put("downloaded", item.downloaded);
            json.put("state", item.state.name());
            json.put("progress", item.progress);
            array.put(json);
        }
        return new JSONObject().put("items", array).toString();
    }

    static AudioCacheMap fromJson(String text) throws JSONException {
        // Missing fields fall back to an empty path, not downloaded, NONE and 0. A missing items
        // array throws JSONException, an unknown state name makes valueOf throw
        // IllegalArgumentException, and a uri listed twice keeps its last values.
        AudioCacheMap map = new AudioCacheMap();
        JSONArray array = new JSONObject(text).getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            CacheItem item = map.obtain(json.getString("uri"));
            item.path = json.optString("path", "");
            item.downloaded = json.optBoolean("downloaded", false);
            item.state = CacheItem.CacheItemState.valueOf(json.optString("state", "NONE"));
            item.progress = json.optInt("progress", 0);
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Count first, then five values per entry; createFromParcel must read them in this exact
        // order and with these types.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.path);
            out.writeInt(item.downloaded ? 1 : 0);
            out.writeString(item.state.name());
            out.writeInt(item.progress);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR =
            new Parcelable.Creator<AudioCacheMap>() {
                @Override
                public AudioCacheMap createFromParcel(Parcel in) {
                    AudioCacheMap map = new AudioCacheMap();
                    int count = in.readInt();
                    for (int i = 0; i < count; i++) {
                        CacheItem item = map.obtain(in.readString());
                        item.path = in.readString();
                        item.downloaded = in.readInt() != 0;
                        // valueOf needs the exact enum name that writeToParcel wrote.
                        item.state = CacheItem.CacheItemState.valueOf(in.readString());
                        item.progress = in.readInt();
                    }
                    return map;
                }

                @Override
                public AudioCacheMap[] newArray(int size) {
                    return new AudioCacheMap[size];
                }
            };
}

/*
 * Holds one track's uri, display text, tags and Source, and carries it between components as a
 * Parcelable. Track identity rests on the uri alone: isSameTrack and areSame compare only it. When
 * a parcel is read, Source.fromType turns the stored type string back into a Source.
 */
package com.TalriVan.LaguKatholikMadahBakti;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a {@link Playlist}. The uri is a URL, a file path, or an asset path under the
 * playlist's folder; it is also the cache key.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, parsed from its track-type string.
     */
    public enum Source {
        ASSET("asset"),
        FILE("file"),
        STREAM("stream");

        final String type;

        Source(String type) {
            this.type = type;
        }

        public boolean isLive() {
            return this == STREAM;
        }

        /**
         * Matches the type string exactly; any other string, null included, throws
         * IllegalArgumentException, so callers must pass a known type.
         */
        static Source fromType(String type) {
            for (Source source : values()) {
                if (source.type.equals(type)) {
                    return source;
                }
            }
            throw new IllegalArgumentException("Unknown track type: " + type);
        }
    }

    /**
     * A single shared instance with an empty uri and no title or description, returned by empty()
     * on every call.
     */
    private static final AudioItem EMPTY = new AudioItem("", null, null, Source.ASSET);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Source source;

    AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    public boolean isDownloadable() {
        return source == Source.FILE;
    }

    public boolean hasShareableUri() {
        return source == Source.FILE || source == Source.STREAM;
    }

    /**
     * Null-safe on the uri: two items whose uris are both null count as the same track.
     */
    public boolean isSameTrack(AudioItem other) {
        return other != null && TextUtils.equals(uri, other.uri);
    }

    /**
     * Two nulls are the same; a null and a non-null item are not, whichever side the null is on.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameTrack(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the reads in createFromParcel; source is written as its type
        // string, so it must not be null here.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(source.type);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.source = Source.fromType(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

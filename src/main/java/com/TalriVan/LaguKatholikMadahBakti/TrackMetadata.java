package com.TalriVan.LaguKatholikMadahBakti;

/**
 * Result of every metadata task: the tags and, for a Shoutcast stream, its stats. Strings are
 * never null.
 */
public class TrackMetadata {

    /**
     * The one instance empty() returns, so identity comparison with it works.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata("", "", "", "");

    public final String title;
    public final String artist;
    public final String album;
    public final String year;
    public final String comment;

    /** Non-zero when the stream's source is online. */
    public final int status;
    /**
     * All zero for tags read from a file, an asset or a URL.
     */
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    public final int bitrate;

    /** Tags read from a file, an asset or a URL. */
    TrackMetadata(String title, String artist, String album, String year) {
        // Tag metadata has every stat at 0, so status reads as offline.
        this(title, artist, album, year, 0, 0, 0, 0, 0, 0);
    }

    /** A Shoutcast stats line, in its order; the song is the title. */
    TrackMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String song) {
        // Reorders from stats line order (current, status, peak, max, unique) to the private
        // constructor's order (status, current, unique, peak, max).
        this(song, "", "", "", status, currentListeners, uniqueListeners, peakListeners,
                maxListeners, bitrate);
    }

    private TrackMetadata(String title, String artist, String album, String year, int status,
            int currentListeners, int uniqueListeners, int peakListeners, int maxListeners,
            int bitrate) {
        this.title = nonNull(title);
        this.artist = nonNull(artist);
        this.album = nonNull(album);
        this.year = nonNull(year);
        // Never filled by any constructor; always empty.
        this.comment = "";
        this.status = status;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
    }

    /** The shared "nothing" instance; callers compare with it by reference. */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    /** The stream's current song, which is the title. */
    public String getStreamTitle() {
        return title;
    }

    private static String nonNull(String s) {
        return (s != null) ? s : "";
    }
}

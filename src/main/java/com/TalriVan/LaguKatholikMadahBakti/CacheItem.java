package com.TalriVan.LaguKatholikMadahBakti;

/**
 * One entry of the audio cache: whether its file is on disk, its state, and internally the file
 * path and the saved play position.
 */
public class CacheItem {

    public enum CacheItemState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR,
        PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean downloaded;
    public CacheItemState state = CacheItemState.NONE;
    String path = "";
    int progress;

    /**
     * Each call returns a new instance, so a caller may change its fields without affecting
     * others.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}

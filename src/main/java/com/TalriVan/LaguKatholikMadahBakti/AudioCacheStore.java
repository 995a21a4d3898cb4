/*
 * Declares the audio cache index as per-uri reads and writes of each entry's progress, state, path
 * and downloaded flag, plus file-name and path lookups, with a StatusListener that receives a uri
 * and its new state.
 */
package com.TalriVan.LaguKatholikMadahBakti;

/**
 * The audio cache index, keyed by track uri.
 */
public interface AudioCacheStore {

    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.CacheItemState status);
    }

    CacheItem getItem(String uri);

    String getCacheDirectory();

    void setListener(StatusListener listener);

    void setProgress(String uri, int progress);

    void setProgressStatus(String uri, int progress, CacheItem.CacheItemState status);

    void setStatus(String uri, CacheItem.CacheItemState status);

    void setPath(String uri, String path);

    void setDownloaded(String uri, boolean downloaded);

    boolean contains(String uri);

    boolean isDownloaded(String uri);

    CacheItem.CacheItemState getStatus(String uri);

    String getFilePath(String uri);

    String getFileNameFor(String uri);

    String getDownloadPath(String uri);
}

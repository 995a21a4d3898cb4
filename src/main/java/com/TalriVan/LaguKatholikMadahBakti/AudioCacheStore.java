package com.TalriVan.LaguKatholikMadahBakti;

/**
 * The audio cache index, keyed by track uri.
 */
public interface AudioCacheStore {

    interface StatusListener {
        void onStatusChanged(String fileName, CacheItem.CacheItemState status);
    }

    CacheItem getItem(String fileName);

    String getCacheDirectory();

    void setListener(StatusListener listener);

    void setProgress(String fileName, int progress);

    void setProgressStatus(String fileName, int progress, CacheItem.CacheItemState status);

    void setStatus(String fileName, CacheItem.CacheItemState status);

    void setPath(String fileName, String path);

    void setDownloaded(String fileName, boolean downloaded);

    boolean contains(String fileName);

    boolean isDownloaded(String fileName);

    CacheItem.CacheItemState getStatus(String fileName);

    String getFilePath(String fileName);

    String getFileNameFor(String fileName);

    String getDownloadPath(String fileName);
}

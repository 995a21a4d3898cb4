package com.TalriVan.LaguKatholikMadahBakti;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the title, artist, album and year tags of a file path or an http(s) URL through
 * MediaMetadataRetriever.
 */
public class FileMetadataTask extends TrackInfoTask<String> {

    public FileMetadataTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                // http(s) URLs go through the overload that takes request headers (none here). Any
                // other string is treated as a local path.
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            error = e;
            return TrackMetadata.empty();
        } finally {
            // The retriever is released on success and on failure alike.
            release(retriever);
        }
    }

    /** The file's tags, or the shared empty instance when it has none of them. */
    static TrackMetadata readTags(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // extractMetadata yields null for a missing tag, so all four null means the file has no
        // tags.
        if (title == null && artist == null && album == null && year == null) {
            return TrackMetadata.empty();
        }
        return new TrackMetadata(title, artist, album, year);
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // Nothing is held after a failed release.
        }
    }
}

package com.TalriVan.LaguKatholikMadahBakti;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title, artist, album and year tags of an asset through MediaMetadataRetriever. The
 * descriptor is closed afterwards.
 */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetMetadataTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is read. An empty array throws here, outside the try.
        AssetFileDescriptor afd = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length limit the read to this asset's slice of the underlying file.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return FileMetadataTask.readTags(retriever);
        } catch (RuntimeException e) {
            // The failure is kept in error, and an empty result is returned instead of null.
            error = e;
            return TrackMetadata.empty();
        } finally {
            // The retriever is released before the descriptor it reads from is closed.
            FileMetadataTask.release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                // The tags are read; a failed close changes nothing.
            }
        }
    }
}

package com.TalriVan.LaguKatholikMadahBakti;

/**
 * Listener for a metadata task's result, delivered on the UI thread.
 */
public interface TrackInfoCallback {

    void onTrackInfo(TrackMetadata metadata);

    /** The task was cancelled. */
    default void onCanceled() {
    }

    /** The task failed: by default the lookup ends with no metadata. */
    default void onError(Throwable error) {
        // With this default a failure looks like a lookup that found nothing.
        onTrackInfo(TrackMetadata.empty());
    }
}

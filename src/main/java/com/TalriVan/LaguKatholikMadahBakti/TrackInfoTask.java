package com.TalriVan.LaguKatholikMadahBakti;

import android.os.AsyncTask;

/**
 * A metadata lookup running in the background. The result goes to its TrackInfoCallback on the
 * UI thread: onTrackInfo on success, onError on failure, onCanceled after cancel().
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, TrackMetadata> {

    /**
     * Null means nobody is told; StreamMetadataTask then delivers through its own listener.
     */
    final TrackInfoCallback callback;

    /** Set by doInBackground when the lookup fails. */
    volatile Throwable error;

    TrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (callback == null) {
            return;
        }
        // A set error wins over the returned metadata, which is then the empty instance.
        if (error != null) {
            callback.onError(error);
        } else {
            callback.onTrackInfo(metadata);
        }
    }

    @Override
    protected void onCancelled(TrackMetadata metadata) {
        if (callback != null) {
            callback.onCanceled();
        }
    }
}

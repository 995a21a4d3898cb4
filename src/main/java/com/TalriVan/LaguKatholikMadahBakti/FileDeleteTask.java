package com.TalriVan.LaguKatholikMadahBakti;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and reports the result on the UI thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface Callback {
        void onResult(boolean result);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is deleted and any others are ignored. File.delete reports failure
        // by returning false, not by throwing.
        return Boolean.valueOf(new File(paths[0]).delete());
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // With no callback, the result is simply dropped.
        if (callback != null) {
            callback.onResult(result.booleanValue());
        }
    }
}

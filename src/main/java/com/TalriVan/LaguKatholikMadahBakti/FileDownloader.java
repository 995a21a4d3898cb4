/*
 * Downloads one URL to a file per request on IntentService's worker thread, broadcasting
 * DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR, each with the source uri and the target path.
 * onStartCommand runs on the main thread; when a cancel's uri matches currentUri it sets the
 * volatile cancelled flag, which the copy loop in download checks between reads. onHandleIntent
 * resets the flag and sets currentUri before each download, then clears currentUri afterwards.
 */
package com.TalriVan.LaguKatholikMadahBakti;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time. The CANCEL action stops the download of
 * its FROM_URI while it runs.
 */
public class FileDownloader extends IntentService {

    private static final String CANCEL_ACTION =
            "com.TalriVan.LaguKatholikMadahBakti.FileDownloader.action.CANCEL";
    private static final String BROADCAST =
            "com.TalriVan.LaguKatholikMadahBakti.FileDownloader.broadcast.";
    private static final String EXTRA = "com.TalriVan.LaguKatholikMadahBakti.extra.";

    private volatile String currentUri;
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    /** A cancel is noted here, on the main thread, because the worker is busy downloading. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && CANCEL_ACTION.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            // Only the download running now can be cancelled; a cancel for a queued or finished
            // uri finds no match and is dropped.
            if (fromUri != null && fromUri.equals(currentUri)) {
                cancelled = true;
            }
        }
        // The cancel intent is still queued by super, so onHandleIntent must skip it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || CANCEL_ACTION.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
        boolean autoplay = intent.getBooleanExtra(EXTRA + "AUTOPLAY", false);
        ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
        // Reset for each request, so a cancel aimed at an earlier download does not stop this one.
        cancelled = false;
        currentUri = fromUri;
        try {
            download(fromUri, toPath, accept, autoplay, refused);
        } finally {
            currentUri = null;
        }
    }

    private void download(String fromUri, String toPath, String accept, boolean autoplay,
            ArrayList<String> refused) {
        File file = new File(toPath);
        boolean writing = false;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status other than 200 is an ERROR, and nothing is written.
            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(fromUri, toPath, "HTTP " + code + " for " + fromUri);
                return;
            }
            String type = connection.getContentType();
            if (type != null && refused != null) {
                // The parameters after the semicolon are cut and the type is lowercased, so
                // text/html; charset=UTF-8 is checked as text/html; the refused list must hold
                // lowercase types to match.
                String mimeType = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (refused.contains(mimeType)) {
                    broadcastError(fromUri, toPath, "Unacceptable MIME type " + mimeType + " for " + fromUri);
                    return;
                }
            }
            broadcast("DOWNLOADING", fromUri, toPath);
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            // Set only once the file is opened, so a failure before then never deletes a file
            // already at toPath.
            writing = true;
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked after each read: the chunk just read is dropped, and the partial
                    // file is deleted below.
                    if (cancelled) {
                        break;
                    }
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
                in.close();
            }
            if (cancelled) {
                file.delete();
                broadcast("CANCELLED", fromUri, toPath);
                return;
            }
            Intent downloaded = newBroadcast("DOWNLOADED", fromUri, toPath);
            // Only DOWNLOADED echoes the request's AUTOPLAY flag.
            downloaded.putExtra(EXTRA + "AUTOPLAY", autoplay);
            sendBroadcast(downloaded);
        } catch (IOException e) {
            if (writing) {
                file.delete();
            }
            broadcastError(fromUri, toPath, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Intent newBroadcast(String name, String fromUri, String toPath) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA + "FROM_URI", fromUri);
        intent.putExtra(EXTRA + "TO_PATH", toPath);
        return intent;
    }

    private void broadcast(String name, String fromUri, String toPath) {
        sendBroadcast(newBroadcast(name, fromUri, toPath));
    }

    private void broadcastError(String fromUri, String toPath, String message) {
        Intent error = newBroadcast("ERROR", fromUri, toPath);
        error.putExtra(EXTRA + "ERROR_MESSAGE", message);
        sendBroadcast(error);
    }
}

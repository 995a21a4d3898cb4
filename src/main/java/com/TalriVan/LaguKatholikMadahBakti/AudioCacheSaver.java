/*
 * Saves the audio cache map on IntentService's worker thread, one request at a time:
 * onHandleIntent checks the file name and map extras, serializes the map, writes it to private
 * storage, and reports CANCELLED, SAVED or ERROR through broadcast, which always echoes the file
 * name.
 */
package com.TalriVan.LaguKatholikMadahBakti;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes the AUDIO_CACHE map as JSON to FILENAME in the app's files directory. A request
 * without a map or a file name is answered CANCELLED.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST =
            "com.TalriVan.LaguKatholikMadahBakti.AudioCacheSaver.broadcast.";
    private static final String EXTRA = "com.TalriVan.LaguKatholikMadahBakti.extra.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra(EXTRA + "AUDIO_CACHE");
        // An empty name counts as missing, so the CANCELLED broadcast may carry a null or empty
        // file name.
        if (fileName == null || fileName.length() == 0 || cache == null) {
            broadcast("CANCELLED", fileName);
            return;
        }
        try {
            // The JSON is built before openFileOutput truncates the file, so a JSONException
            // leaves any earlier save intact.
            byte[] data = cache.toJson().getBytes(StandardCharsets.UTF_8);
            OutputStream out = openFileOutput(fileName, MODE_PRIVATE);
            try {
                out.write(data);
            } finally {
                out.close();
            }
            broadcast("SAVED", fileName);
        } catch (IOException | JSONException e) {
            broadcast("ERROR", fileName);
        }
    }

    private void broadcast(String name, String fileName) {
        // The action is BROADCAST plus the name, so a success ends in broadcast.SAVED; setPackage
        // keeps the broadcast inside this app.
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA + "FILENAME", fileName);
        sendBroadcast(intent);
    }
}

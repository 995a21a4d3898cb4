/*
 * Runs each request on the IntentService worker thread, one at a time, and answers it by
 * broadcast: LOADED with the parsed AudioCacheMap in the AUDIO_CACHE extra, or ERROR when the file
 * cannot be read or parsed. Every broadcast is limited to this package and echoes the FILENAME
 * extra so receivers can tell requests apart.
 */
package com.TalriVan.LaguKatholikMadahBakti;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads an AudioCacheMap from the JSON file FILENAME in the app's files directory. A missing file
 * is an empty cache; a request without a file name is answered CANCELLED.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST =
            "com.TalriVan.LaguKatholikMadahBakti.AudioCacheLoader.broadcast.";
    private static final String EXTRA = "com.TalriVan.LaguKatholikMadahBakti.extra.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        // The CANCELLED broadcast carries the same null or empty name it was given.
        if (fileName == null || fileName.length() == 0) {
            sendBroadcast(newBroadcast("CANCELLED", fileName));
            return;
        }
        AudioCacheMap cache;
        try {
            cache = AudioCacheMap.fromJson(read(fileName));
        } catch (FileNotFoundException e) {
            cache = new AudioCacheMap();
        } catch (IOException | JSONException | IllegalArgumentException e) {
            // unreadable, or not a cache file (an unknown state name ends up here too)
            sendBroadcast(newBroadcast("ERROR", fileName));
            return;
        }
        Intent loaded = newBroadcast("LOADED", fileName);
        loaded.putExtra(EXTRA + "AUDIO_CACHE", cache);
        sendBroadcast(loaded);
    }

    /**
     * Reads the whole file in 4096-byte chunks and decodes it as UTF-8; the stream is closed even
     * when a read fails.
     */
    private String read(String fileName) throws IOException {
        InputStream in = openFileInput(fileName);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    private Intent newBroadcast(String name, String fileName) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // setPackage limits delivery to receivers in this app.
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA + "FILENAME", fileName);
        return intent;
    }
}

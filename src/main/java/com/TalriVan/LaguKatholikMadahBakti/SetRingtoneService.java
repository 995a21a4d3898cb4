/*
 * Copies one non-live track into a public sound folder on a background worker and then makes it
 * the default sound. onHandleIntent reads the extras, calls setSound, and broadcasts RINGTONE_SET
 * only when a media-store uri came back, otherwise ERROR. setSound picks the folder from the type
 * and opens the source as an asset, a URL or a file path. It then fills in media-store columns,
 * creates the store entry and the file (order depends on the Android version), copies the bytes
 * and sets the default.
 */
package com.TalriVan.LaguKatholikMadahBakti;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, registers it with the
 * media store and makes it the default sound of its type. Broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.TalriVan.LaguKatholikMadahBakti.SetRingtoneService.";
    static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super(SetRingtoneService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // A missing type extra means the ringtone type.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Uri uri = null;
        // A null item or a live source is never copied, which leads straight to an ERROR
        // broadcast.
        if ((item != null) && !item.source.isLive()) {
            try {
                uri = setSound(item, folder, type);
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent((uri != null) ? RINGTONE_SET : ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Limiting the broadcast to this package keeps other apps' receivers from getting it.
        broadcast.setPackage(getPackageName());
        sendBroadcast(broadcast);
    }

    private Uri setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        // Any type other than notification or alarm falls through to the Ringtones folder.
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
        }
        // Takes the text after the last slash, so "songs/ave.mp3" gives "ave.mp3". With no slash,
        // -1 + 1 = 0 keeps the whole string.
        String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
        InputStream in;
        if (item.isAsset()) {
            // A non-empty folder is prefixed, so folder "audio" and uri "ave.mp3" open the asset
            // "audio/ave.mp3".
            String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + item.uri : item.uri;
            in = getAssets().open(path);
        } else if (item.uri.startsWith("http://") || item.uri.startsWith("https://")) {
            in = new URL(item.uri).openStream();
        } else {
            in = new FileInputStream(item.uri);
        }
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, (item.title != null) ? item.title : name);
            // The MIME type is looked up from the name's extension. When the lookup finds nothing,
            // the column is left out.
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
            if (mimeType != null) {
                values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            }
            // Exactly the flag matching the type is true, and the copy is marked as not music.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            Uri uri;
            OutputStream out;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: the media store owns the file in the public folder.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                // On this path the entry is created first, and its uri is the target to write to.
                // A failed insert yields null, and the method returns null.
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
                out = (uri != null) ? getContentResolver().openOutputStream(uri) : null;
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // The folder is created only when missing, and a failure to create it becomes an
                // ERROR.
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("Cannot create " + dir);
                }
                File file = new File(dir, name);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // The file is opened before the insert, so an existing file with the same name is
                // overwritten.
                out = new FileOutputStream(file);
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            // This can be null only when the insert on the newer path failed.
            if (out == null) {
                return null;
            }
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                // The output is closed before the default is set, so the sound file is complete
                // when it becomes the default.
                out.close();
            }
            // On the older path the insert may fail after the file is written. In that case no
            // default is set and ERROR is broadcast.
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            }
            return uri;
        } finally {
            // The source stream is closed on every exit, including the early null return.
            in.close();
        }
    }
}

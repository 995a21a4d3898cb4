package com.TalriVan.LaguKatholikMadahBakti;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a Shoutcast stream's stats page, scheme://host[:port]/7.html, whose stats line is
 * "current,status,peak,max,unique,bitrate,song" (the song may contain commas). The song becomes
 * the title of the result.
 */
public class StreamMetadataTask extends TrackInfoTask<String> {

    /** The page has no stats line. */
    private static final int ERROR_NO_STATS = -1;
    /** Reading the page failed. */
    private static final int ERROR_IO = -2;
    /** The stats line is malformed. */
    private static final int ERROR_MALFORMED = -3;

    /** Result of a download: the metadata, or the stream uri and an error code. */
    public interface DownloadListener {
        void onMetadataDownloaded(TrackMetadata metadata);

        /** errorCode: -1 no stats line, -2 I/O failure, -3 malformed stats line, >0 HTTP status. */
        void onError(String uri, int errorCode);
    }

    /**
     * Null when built with a callback; results then go through TrackInfoTask.
     */
    private final DownloadListener listener;

    /**
     * Kept for onError, which reports the stream uri rather than the stats URL.
     */
    private String uri;

    /** 0 on success, else the error code. */
    private volatile int errorCode;

    public StreamMetadataTask(TrackInfoCallback callback) {
        super(callback);
        this.listener = null;
    }

    public StreamMetadataTask(DownloadListener listener) {
        super(null);
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        // Only the first uri is looked up.
        uri = uris[0];
        try {
            URL stream = new URL(uri);
            URL stats = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) stats.openConnection();
            try {
                connection.setRequestProperty("User-Agent", "Mozilla");
                int responseCode = connection.getResponseCode();
                // A non-200 answer becomes the error code itself, so codes above 0 are HTTP
                // statuses.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    return fail(responseCode, new IOException("HTTP " + responseCode + " from " + stats));
                }
                String page;
                InputStream in = connection.getInputStream();
                try {
                    page = readAll(in);
                } finally {
                    in.close();
                }
                return parse(page);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return fail(ERROR_IO, e);
        }
    }

    /** The first non-blank text line of the page, outside its tags, is the stats line. */
    private TrackMetadata parse(String page) {
        String line = null;
        // Tags become line breaks, so "<body>12,1,40,100,30,128,Song, Live</body>" yields the line
        // "12,1,40,100,30,128,Song, Live".
        for (String text : page.replaceAll("<[^>]*>", "\n").split("\n")) {
            if (text.trim().length() > 0) {
                line = text.trim();
                break;
            }
        }
        if (line == null) {
            return fail(ERROR_NO_STATS, new IOException("No stats line on 7.html of " + uri));
        }
        // Limit 7 keeps the song's own commas in the last field: "Song, Live" stays whole.
        String[] fields = line.split(",", 7);
        if (fields.length < 7) {
            return fail(ERROR_MALFORMED, new IOException("Malformed stats line: " + line));
        }
        try {
            // Argument order is the stats line order: current, status, peak, max, unique, bitrate,
            // song.
            return new TrackMetadata(
                    Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()),
                    Integer.parseInt(fields[5].trim()),
                    fields[6].trim());
        } catch (NumberFormatException e) {
            return fail(ERROR_MALFORMED, e);
        }
    }

    /**
     * Sets both errorCode and error, so the listener path and the callback path each see the
     * failure; returns the shared empty instance.
     */
    private TrackMetadata fail(int code, Throwable cause) {
        errorCode = code;
        error = cause;
        return TrackMetadata.empty();
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        // ISO-8859-1 maps every byte to one char, so decoding never fails on odd bytes.
        return out.toString("ISO-8859-1");
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        // Callback path: TrackInfoTask turns a set error into callback.onError.
        if (listener == null) {
            super.onPostExecute(metadata);
            return;
        }
        // errorCode stays 0 only when parse succeeded.
        if (errorCode != 0) {
            listener.onError(uri, errorCode);
            // The waiting dialog always closes: the listener still gets a (nothing) result.
            listener.onMetadataDownloaded(TrackMetadata.empty());
        } else {
            listener.onMetadataDownloaded(metadata);
        }
    }
}

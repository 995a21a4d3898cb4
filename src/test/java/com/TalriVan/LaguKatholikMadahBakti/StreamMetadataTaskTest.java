/*
 * Runs StreamMetadataTask against a local HTTP server and records what its listeners hear. The
 * server answers only /7.html, while the task is given a /stream URI on the same host, so the page
 * the task reads comes from that path. Each test sets the status and body with serve. run then
 * starts the task, waits for its background result and idles the main looper, so the callbacks
 * reach the lists before the asserts. The cases cover a parsed stats line, the User-Agent sent,
 * and the error path for an empty page, a non-numeric field and an HTTP error.
 */
package com.TalriVan.LaguKatholikMadahBakti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StreamMetadataTaskTest {

    private HttpServer server;
    /**
     * These fields are volatile because the server's handler thread reads status and page and
     * writes userAgent, while the test thread does the reverse.
     */
    private volatile int status;
    private volatile String page;
    private volatile String userAgent;
    private String streamUri;

    /** What a DownloadListener heard, in order. */
    private final List<Object> heard = new ArrayList<>();

    /**
     * onError is recorded as two entries, the string then the code. A failure followed by its
     * metadata callback therefore leaves three entries.
     */
    private final StreamMetadataTask.DownloadListener listener = new StreamMetadataTask.DownloadListener() {
        @Override
        public void onMetadataDownloaded(TrackMetadata metadata) {
            heard.add(metadata);
        }

        @Override
        public void onError(String badHtml, int errorCode) {
            heard.add(badHtml);
            heard.add(errorCode);
        }
    };

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free loopback port; the chosen port is put into
        // streamUri below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
            // ISO-8859-1 maps each char of these ASCII test pages to one byte, so body.length is
            // the exact Content-Length.
            byte[] body = page.getBytes(StandardCharsets.ISO_8859_1);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        streamUri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    @After
    public void stopServer() {
        // Delay 0 stops the server at once, without waiting for open exchanges to finish.
        server.stop(0);
    }

    private void serve(int status, String page) {
        this.status = status;
        this.page = page;
    }

    private static void run(StreamMetadataTask task, String uri) throws Exception {
        task.execute(uri);
        // Waits at most 10 seconds for the task's result, so a stalled request fails the test
        // instead of blocking it.
        task.get(10, TimeUnit.SECONDS);
        // Runs what is queued on Robolectric's main looper, so listener calls posted there are
        // recorded before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void statsLineOfTheStreamsHostIsParsed() throws Exception {
        // The first six fields are numbers: 12 current listeners, status 1, peak 40, max 100, 9
        // unique and bitrate 128. Everything after the sixth comma, commas included, is the title.
        serve(200, "<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>12,1,40,100,9,128,Band, The - Song, Part 2</body></html>");

        run(new StreamMetadataTask(listener), streamUri);

        assertEquals("Mozilla", userAgent);
        assertEquals(1, heard.size());
        TrackMetadata metadata = (TrackMetadata) heard.get(0);
        assertEquals(12, metadata.currentListeners);
        assertEquals(1, metadata.status);
        assertEquals(40, metadata.peakListeners);
        assertEquals(100, metadata.maxListeners);
        assertEquals(9, metadata.uniqueListeners);
        assertEquals(128, metadata.bitrate);
        assertEquals("Band, The - Song, Part 2", metadata.getStreamTitle());
    }

    @Test
    public void failuresReportTheStreamUriAndCodeThenNoMetadata() throws Exception {
        serve(200, "<html><body></body></html>");
        run(new StreamMetadataTask(listener), streamUri);
        // A body with no stats line gives -1. The first entry is the stream URI, and an empty
        // TrackMetadata follows the error.
        assertEquals(List.of(streamUri, -1, TrackMetadata.empty()), heard);

        heard.clear();
        serve(200, "<html><body>12,1,forty</body></html>");
        run(new StreamMetadataTask(listener), streamUri);
        // A stats line whose third field is not a number gives -3.
        assertEquals(List.of(streamUri, -3, TrackMetadata.empty()), heard);

        heard.clear();
        serve(404, "Not Found");
        run(new StreamMetadataTask(listener), streamUri);
        // A non-200 status is passed on as the error code.
        assertEquals(List.of(streamUri, 404, TrackMetadata.empty()), heard);

        // A TrackInfoCallback gets onError, whose default ends the lookup with no metadata.
        final List<TrackMetadata> results = new ArrayList<>();
        // The server still answers 404, so the callback must receive exactly the shared empty
        // instance, which is checked by identity.
        run(new StreamMetadataTask(new TrackInfoCallback() {
            @Override
            public void onTrackInfo(TrackMetadata metadata) {
                results.add(metadata);
            }
        }), streamUri);
        assertEquals(1, results.size());
        assertSame(TrackMetadata.empty(), results.get(0));
    }
}

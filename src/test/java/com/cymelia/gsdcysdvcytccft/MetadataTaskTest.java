/*
 * Runs MetadataTask against a local HTTP server and checks what its listener receives. serve
 * publishes the given page only at /7.html, yet returns a /stream URL on the same port. run starts
 * the task, waits for it and drains the main looper, so every callback has landed in results
 * before the assertions run. One test expects a single TrackMetadata whose comma-separated fields
 * map in order; the other expects onError with the URL and -1, followed by the shared empty
 * metadata.
 */
package com.cymelia.gsdcysdvcytccft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class MetadataTaskTest {

    private HttpServer server;
    /**
     * Every listener callback appends here in arrival order, so the index checks depend on onError
     * adding the html before the code and on any later onMetadataLoaded coming after both.
     */
    private final List<Object> results = new ArrayList<>();

    private String serve(String page) throws Exception {
        // Port 0 lets the system choose a free port, and a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            // The declared length is the UTF-8 byte count, not the string length, so the header
            // matches the bytes written.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    private void run(String url) throws Exception {
        MetadataTask task = new MetadataTask(new MetadataTask.DownloadListener() {
            public void onMetadataLoaded(TrackMetadata metadata) {
                results.add(metadata);
            }

            public void onError(String html, int code) {
                results.add(html);
                results.add(code);
            }
        });
        // get() blocks until the background work ends, but the listener is called on the main
        // thread. Robolectric's paused main looper only runs it once idled, so the idle must come
        // after get.
        task.execute(url);
        task.get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stop() {
        // stop(0) closes the server at once, which frees the ephemeral port even when a test
        // fails.
        server.stop(0);
    }

    @Test
    public void statusPageYieldsListenersBitrateAndSongTitle() throws Exception {
        // Example: "7,1,12,100,5,128,Artist - Song, Live" gives current 7, online 1, peak 12, max
        // 100, unique 5 and bitrate 128. The rest, including its own comma, becomes the song
        // title.
        run(serve("<html><body>7,1,12,100,5,128,Artist - Song, Live</body></html>"));
        TrackMetadata m = (TrackMetadata) results.get(0);
        assertEquals(1, results.size());
        assertEquals(7, m.currentListeners);
        assertEquals(1, m.online);
        assertEquals(12, m.peakListeners);
        assertEquals(100, m.maxListeners);
        assertEquals(5, m.uniqueListeners);
        assertEquals(128, m.bitrate);
        assertEquals("Artist - Song, Live", m.getSongTitle());
    }

    @Test
    public void pageThatIsNoStatusLineReportsMinusOneThenEmpty() throws Exception {
        String url = serve("<html><body>Icecast status</body></html>");
        run(url);
        assertEquals(url, results.get(0));
        assertEquals(-1, results.get(1));
        // assertSame requires empty() to hand back one shared instance, not merely an equal one.
        assertSame(TrackMetadata.empty(), results.get(2));
    }
}

package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the internet servers the app's data points at (a podcast host with its RSS feed
 * and episode files, a remote audio file, a live stream with its SHOUTcast v1 status page).
 * Serves them on 127.0.0.1, port from the system property "standin.port" (default 8765):
 * /podcast.xml, /audio/*.wav (short silent WAV), /stream (the same WAV), /7.html; 404 otherwise.
 * Run by hand: java -cp target/classes standin.StandInServer
 */
public class StandInServer {

    private final HttpServer server;

    private StandInServer(HttpServer server) {
        this.server = server;
    }

    public static int port() {
        return Integer.getInteger("standin.port", 8765);
    }

    public static StandInServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", StandInServer::handle);
        server.start();
        return new StandInServer(server);
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        start(port());
        System.out.println("Stand-in server on http://localhost:" + port() + "/");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String base = "http://localhost:" + exchange.getLocalAddress().getPort();
        byte[] body;
        String type;
        if (path.equals("/podcast.xml")) {
            body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel><title>Stand-in Podcast</title>"
                    + "<item><title>Episode 1</title><description>First episode</description>"
                    + "<enclosure url=\"" + base + "/audio/episode1.wav\" type=\"audio/wav\" length=\"8044\"/></item>"
                    + "<item><title>Episode 2</title><description>Second episode</description>"
                    + "<enclosure url=\"" + base + "/audio/episode2.wav\" type=\"audio/wav\" length=\"8044\"/></item>"
                    + "</channel></rss>").getBytes(StandardCharsets.UTF_8);
            type = "application/rss+xml";
        } else if (path.startsWith("/audio/") && path.endsWith(".wav") || path.equals("/stream")) {
            body = silentWav(8000);
            type = "audio/wav";
        } else if (path.equals("/7.html")) {
            body = "<html><body>1,1,5,100,3,128,Stand-in Song Title</body></html>".getBytes(StandardCharsets.UTF_8);
            type = "text/html";
        } else {
            body = "Not found".getBytes(StandardCharsets.UTF_8);
            type = null;
        }
        exchange.getResponseHeaders().set("Content-Type", (type == null) ? "text/plain" : type);
        exchange.sendResponseHeaders((type == null) ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Half a second of 16-bit mono PCM silence at 8 kHz, with its 44-byte RIFF header. */
    private static byte[] silentWav(int dataBytes) {
        byte[] wav = new byte[44 + dataBytes];
        int[][] fields = {{4, 36 + dataBytes, 4}, {16, 16, 4}, {20, 1, 2}, {22, 1, 2}, {24, 8000, 4}, {28, 16000, 4},
                {32, 2, 2}, {34, 16, 2}, {40, dataBytes, 4}};
        System.arraycopy("RIFF".getBytes(StandardCharsets.US_ASCII), 0, wav, 0, 4);
        System.arraycopy("WAVEfmt ".getBytes(StandardCharsets.US_ASCII), 0, wav, 8, 8);
        System.arraycopy("data".getBytes(StandardCharsets.US_ASCII), 0, wav, 36, 4);
        for (int[] field : fields) {
            for (int i = 0; i < field[2]; i++) {
                wav[field[0] + i] = (byte) (field[1] >> (8 * i));
            }
        }
        return wav;
    }
}

package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the web server the app fetches tracks and playlists from: a small HTTP server on
 * 127.0.0.1 that serves the real files below its root folder and counts the requests per path.
 * The tests start it on the port of the app's media_server_url setting. It also stands for a
 * Shoutcast server: a live stream at LIVE and its status page /7.html, which reports the title
 * tag and bitrate of the file it streams.
 */
public class MediaServer {
    private static final Map<String, String> TYPES = new ConcurrentHashMap<>();

    static {
        TYPES.put("mp3", "audio/mpeg");
        TYPES.put("m3u", "audio/x-mpegurl");
        TYPES.put("html", "text/html");
    }

    private final HttpServer server;
    private final File root;
    private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
    /** Test hook: while set, each file answer (and those after it) waits until it counts down. */
    public volatile CountDownLatch held;

    private MediaServer(int port, File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.createContext(LIVE, this::live);
        server.createContext("/7.html", this::status);
        server.start();
    }

    /** Starts a server on the port of baseUrl (e.g. the media_server_url setting), serving stubs/media. */
    public static MediaServer start(String baseUrl) throws IOException {
        return new MediaServer(URI.create(baseUrl).getPort(), new File("stubs/media"));
    }

    public void stop() {
        server.stop(0);
    }

    /** How many requests the path has had. */
    public int hits(String path) {
        AtomicInteger n = hits.get(path);
        return n == null ? 0 : n.get();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        hits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
        CountDownLatch latch = held;
        if (latch != null) {
            try {
                latch.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        File file = new File(root, path);
        if (path.contains("..") || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String name = file.getName();
        String type = TYPES.get(name.substring(name.lastIndexOf('.') + 1));
        exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
        exchange.close();
    }

    // The live stream: each listener gets stubs/media/live.mp3 over and over for as long
    // as it stays connected; the status page shows the listeners counted meanwhile and the
    // song and bitrate of that file: its ID3v2 title (TIT2) and its first Layer III frame header.

    /** Path of the live stream. */
    public static final String LIVE = "/live";
    /** Layer III bitrates in kbit/s by the header's bitrate index, for MPEG-1 and for MPEG-2 and 2.5. */
    private static final int[] MPEG1_BITRATES = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] MPEG2_BITRATES = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
    public static final int MAX_LISTENERS = 32;
    /** Test hook: while true, 7.html is a page without the status fields. */
    public volatile boolean unreadableStatus;
    private final AtomicInteger listeners = new AtomicInteger();
    private final AtomicInteger peakListeners = new AtomicInteger();
    private final Set<String> listenerAddresses = ConcurrentHashMap.newKeySet();

    private File liveSource() {
        return new File(root, "live.mp3");
    }

    private void live(HttpExchange exchange) throws IOException {
        if (!LIVE.equals(exchange.getRequestURI().getPath()) || !liveSource().isFile()) {
            handle(exchange);
            return;
        }
        byte[] audio = Files.readAllBytes(liveSource().toPath());
        listenerAddresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        peakListeners.accumulateAndGet(listeners.incrementAndGet(), Math::max);
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.sendResponseHeaders(200, 0);
        new Thread(() -> {
            try (OutputStream out = exchange.getResponseBody()) {
                while (true) {
                    out.write(audio);
                }
            } catch (IOException e) {
                // the listener left or the server stopped
            } finally {
                listeners.decrementAndGet();
                exchange.close();
            }
        }).start();
    }

    /** Where the audio starts: after the ID3v2 tag, if the file has one. */
    private static int tagEnd(byte[] audio) {
        return audio.length >= 10 && new String(audio, 0, 3, StandardCharsets.ISO_8859_1).equals("ID3")
                ? 10 + synchsafe(audio, 6) : 0;
    }

    private static int synchsafe(byte[] audio, int at) {
        return (audio[at] & 0x7f) << 21 | (audio[at + 1] & 0x7f) << 14 | (audio[at + 2] & 0x7f) << 7
                | audio[at + 3] & 0x7f;
    }

    /** The title (TIT2) in the ID3v2.3 or 2.4 tag; "" without one. */
    private static String song(byte[] audio) {
        int end = tagEnd(audio);
        for (int at = 10; at + 10 <= end; ) {
            int size = audio[3] == 4 ? synchsafe(audio, at + 4) : ByteBuffer.wrap(audio, at + 4, 4).getInt();
            if (new String(audio, at, 4, StandardCharsets.ISO_8859_1).equals("TIT2")) {
                // Text encoding 0 is ISO-8859-1, 3 UTF-8, 1 UTF-16 with a byte order mark (2 without).
                byte encoding = audio[at + 10];
                String text = new String(audio, at + 11, size - 1, encoding == 0 ? StandardCharsets.ISO_8859_1
                        : encoding == 3 ? StandardCharsets.UTF_8 : StandardCharsets.UTF_16);
                return text.indexOf('\0') < 0 ? text : text.substring(0, text.indexOf('\0'));
            }
            at += 10 + size;
        }
        return "";
    }

    /** The bitrate in kbit/s of the first Layer III frame after the tag; 0 without one. */
    private static int bitrate(byte[] audio) {
        for (int at = tagEnd(audio); at + 2 < audio.length; at++) {
            // 11 sync bits, then the version (bit 3 set for MPEG-1) and layer (01 for Layer III)
            if ((audio[at] & 0xff) == 0xff && (audio[at + 1] & 0xe6) == 0xe2) {
                return ((audio[at + 1] & 0x08) != 0 ? MPEG1_BITRATES : MPEG2_BITRATES)[(audio[at + 2] & 0xff) >> 4];
            }
        }
        return 0;
    }

    /** Shoutcast's status page: current, stream status, peak, max, unique listeners, bitrate, song. */
    private void status(HttpExchange exchange) throws IOException {
        byte[] audio = liveSource().isFile() ? Files.readAllBytes(liveSource().toPath()) : new byte[0];
        String fields = listeners.get() + "," + (liveSource().isFile() ? 1 : 0) + "," + peakListeners.get()
                + "," + MAX_LISTENERS + "," + listenerAddresses.size() + "," + bitrate(audio) + "," + song(audio);
        byte[] page = ("<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + (unreadableStatus ? "Server busy" : fields) + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        exchange.sendResponseHeaders(200, page.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(page);
        }
        exchange.close();
    }
}

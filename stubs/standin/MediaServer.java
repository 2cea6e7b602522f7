package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the web server the app fetches tracks and playlists from: a small HTTP server on
 * 127.0.0.1 that serves the real files below its root folder (GET and HEAD, byte ranges) and
 * counts the requests per path. Tests and runs start it on the port of the app's
 * media_server_url setting. It also stands for a Shoutcast server: a live stream at LIVE and its
 * status page /7.html.
 */
public class MediaServer {
    private static final Map<String, String> TYPES = new ConcurrentHashMap<>();

    static {
        TYPES.put("mp3", "audio/mpeg");
        TYPES.put("ogg", "audio/ogg");
        TYPES.put("wav", "audio/x-wav");
        TYPES.put("m3u", "audio/x-mpegurl");
        TYPES.put("html", "text/html");
        TYPES.put("txt", "text/plain");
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
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        long length = file.length();
        long start = 0;
        String range = exchange.getRequestHeaders().getFirst("Range");
        int code = 200;
        if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
            start = Long.parseLong(range.substring(6, range.length() - 1));
            if (start >= length) {
                exchange.sendResponseHeaders(416, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (length - 1) + "/" + length);
            code = 206;
        }
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(code, head ? -1 : length - start);
        if (!head) {
            try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
                in.seek(start);
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
        }
        exchange.close();
    }

    // The live stream: each listener gets stubs/media/live.mp3 over and over for as long
    // as it stays connected; the status page shows the listeners counted meanwhile.

    /** Path of the live stream. */
    public static final String LIVE = "/live";
    /** The song title the stream's source announces. */
    public static final String SONG = "Sine tone, 440 Hz";
    /** In kbit/s. */
    public static final int BITRATE = 128;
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

    /** Shoutcast's status page: current, stream status, peak, max, unique listeners, bitrate, song. */
    private void status(HttpExchange exchange) throws IOException {
        String fields = listeners.get() + "," + (liveSource().isFile() ? 1 : 0) + "," + peakListeners.get()
                + "," + MAX_LISTENERS + "," + listenerAddresses.size() + "," + BITRATE + "," + SONG;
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

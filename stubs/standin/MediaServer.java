package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the web server the app fetches tracks and playlists from: a small HTTP server on
 * 127.0.0.1 that serves the real files below its root folder (GET and HEAD, byte ranges) and
 * counts the requests per path. Tests and runs start it on the port of the app's
 * media_server_url setting.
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

    private MediaServer(int port, File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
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
        // A path under /live/ streams the named file over and over, like a live stream, until the
        // client hangs up.
        boolean live = path.startsWith("/live/");
        File file = new File(root, live ? path.substring(5) : path);
        if (path.contains("..") || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String name = file.getName();
        String type = TYPES.get(name.substring(name.lastIndexOf('.') + 1));
        exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (live) {
            byte[] data = java.nio.file.Files.readAllBytes(file.toPath());
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                for (;;) {
                    out.write(data);
                }
            }
        }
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
}

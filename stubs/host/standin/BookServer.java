// Stand-in for the library's book server (reached by OpenBook, the player and NautilusHandler): a
// small JDK HTTP server on 127.0.0.1, port from the constructor or the book.port setting. It serves
// the files of one folder (openbook.json, the audio parts), keeps what the app posts to
// <book>/_d/activity, and answers a POST to <book>/_d/possession with the newest position posted
// there ({"position": …}), else with the folder's own _d/possession file, else 404.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookServer {
    /** Every body posted to a _d/activity address, in order. */
    public final List<JSONObject> activity = new CopyOnWriteArrayList<>();
    private final Map<String, JSONObject> positions = new ConcurrentHashMap<>();
    private final Path root;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newFixedThreadPool(4);

    public static BookServer start(Path root) throws IOException {
        return new BookServer(root, Integer.getInteger("book.port", 8481));
    }

    public BookServer(Path root, int port) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        String book = path.contains("/_d/") ? path.substring(0, path.indexOf("/_d/")) : null;
        if ("POST".equals(exchange.getRequestMethod()) && path.endsWith("/_d/activity")) {
            try {
                JSONObject posted = new JSONObject(new String(body, StandardCharsets.UTF_8));
                activity.add(posted);
                JSONArray list = posted.optJSONObject("activities") == null ? null : posted.getJSONObject("activities").optJSONArray("position");
                if (list != null && list.length() > 0) positions.put(book, list.getJSONObject(list.length() - 1));
                reply(exchange, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                reply(exchange, 400, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
            }
            return;
        }
        if (path.endsWith("/_d/possession") && positions.containsKey(book)) {
            String answer = "{\"position\":" + positions.get(book) + "}";
            reply(exchange, 200, "application/json", answer.getBytes(StandardCharsets.UTF_8));
            return;
        }
        Path file = root.resolve(path.substring(1)).normalize();
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            reply(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = file.getFileName().toString();
        String type = name.endsWith(".json") || name.equals("possession") ? "application/json"
            : name.endsWith(".wav") ? "audio/wav" : name.endsWith(".html") ? "text/html" : "application/octet-stream";
        reply(exchange, 200, type, Files.readAllBytes(file));
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Writes a small audiobook under dir/<scope>: openbook.json (scope, base URL, a spine of one
     * silent 16-bit mono 8 kHz WAV part per given length in seconds, a table of contents with two
     * entries per part) and the parts under dir/<scope>/parts. Returns the book's base URL.
     */
    public String writeBook(String scope, int... seconds) throws Exception {
        Path book = Files.createDirectories(root.resolve(scope + "/parts")).getParent();
        String baseUrl = url() + scope + "/";
        JSONArray spine = new JSONArray();
        JSONArray toc = new JSONArray();
        for (int i = 0; i < seconds.length; i++) {
            String name = String.format("Part%02d.wav", i + 1);
            int samples = seconds[i] * 8000;
            ByteBuffer wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
            wav.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2)
                .putShort((short) 16).put("data".getBytes()).putInt(samples * 2);
            Files.write(book.resolve("parts/" + name), wav.array());
            spine.put(new JSONObject().put("href", "parts/" + name).put("path", name).put("duration", seconds[i]));
            toc.put(new JSONObject().put("title", "Chapter " + (2 * i + 1)).put("path", name));
            toc.put(new JSONObject().put("title", "Chapter " + (2 * i + 2)).put("path", name + "#" + seconds[i] / 2));
        }
        JSONObject json = new JSONObject()
            .put("-odread-bank-scope", scope)
            .put("-odread-bonafides-d", "decree-" + scope)
            .put("rendition-format", "audiobook")
            .put("baseUrl", baseUrl)
            .put("title", new JSONObject().put("main", "Book " + scope))
            .put("creator", new JSONArray().put(new JSONObject().put("name", "Author " + scope).put("role", "author")))
            .put("spine", spine)
            .put("nav", new JSONObject().put("toc", toc));
        Files.writeString(book.resolve("openbook.json"), json.toString());
        return baseUrl;
    }
}

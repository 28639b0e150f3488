/*
 * Checks the roster:* bridge messages against a local HTTP server. setUp starts an HttpServer on a
 * free loopback port that serves whatever is in pages (404 otherwise) and seeds an openbook
 * manifest plus one audio part. send posts a message through the app's bridge and blocks until a
 * roster reply arrives on the replies queue, so each step finishes before the next starts. Tests
 * then look at the store, the cached files on disk, and what is served from the cache after the
 * server's pages are cleared or changed.
 */
package app.roster;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import app.book.OpenBook;
import app.bridge.ClientEvent;
import app.bridge2.DiagnosticLog;
import app.nautilus.NautilusApp;
import app.nautilus.NautilusWebViewClient;

import com.brivavan.mobile.android.nautilus.LexisApp;
import com.sun.net.httpserver.HttpServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

/** The roster:* messages from the client, the files they leave and the responses served from them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LexisApp.class)
public class RosterManagerTest {
    /**
     * Served bodies by request path; tests add, replace or clear entries to make a URL appear,
     * change or go missing.
     */
    private final Map<String, String> pages = new HashMap<>();
    /**
     * A blocking queue because the reply may be delivered on another thread; send polls it with a
     * timeout.
     */
    private final BlockingQueue<JSONObject> replies = new LinkedBlockingQueue<>();
    private HttpServer server;
    private String base;
    private NautilusApp app;

    @Before
    public void setUp() throws Exception {
        app = NautilusApp.getInstance();
        // Port 0 picks a free port, which base reads back from the running server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String page = pages.get(exchange.getRequestURI().getPath());
            if (page == null) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = page.getBytes(StandardCharsets.UTF_8);
                // Every body is typed application/json in utf-8, even the mp3, which is why the
                // cached part1.mp3 response later reports that type and encoding.
                exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // The manifest's baseUrl points back at this server, so its spine href part1.mp3 resolves
        // to /book/part1.mp3.
        pages.put("/book/openbook.json", "{\"baseUrl\":\"" + base + "book/\",\"rendition-format\":\"audiobook\",\"title\":{\"main\":\"Tide\"},"
                + "\"spine\":[{\"href\":\"part1.mp3\",\"path\":\"part1\",\"duration\":30}]}");
        pages.put("/book/part1.mp3", "audio");
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        EventBus.getDefault().unregister(app);
        server.stop(0);
        DiagnosticLog.clearLog();
    }

    @Subscribe
    public void onEvent(ClientEvent event) {
        // Only roster replies are queued, so unrelated client events cannot be taken as an answer.
        if (event.getName().startsWith("roster:")) replies.add(event.getPayload());
    }

    private JSONObject send(String name, String fields) throws Exception {
        // fields is spliced in as raw JSON members after the fixed name, dest and source.
        app.bridge.clientToShellAsJSON("{\"name\":\"" + name + "\",\"dest\":\"shell\",\"source\":\"client\"," + fields + "}");
        // Waits up to 20 seconds; null fails the test with the message name.
        JSONObject reply = replies.poll(20, TimeUnit.SECONDS);
        assertNotNull(name + " answered", reply);
        return reply;
    }

    /**
     * Sends roster:record for id book with each path turned into an absolute URL; for example
     * record("1", "a", "b") sends entries ["<base>a","<base>b"] at version 1.
     */
    private JSONObject record(String version, String... paths) throws Exception {
        StringBuilder urls = new StringBuilder();
        for (String path : paths) urls.append(urls.length() == 0 ? "" : ",").append('"').append(base).append(path).append('"');
        return send("roster:record", "\"id\":\"book\",\"version\":\"" + version + "\",\"entries\":[" + urls + "]");
    }

    @Test
    public void recordedRosterIsServedToTheViewsAndOpenBook() throws Exception {
        JSONObject reply = record("1", "book/openbook.json", "book/part1.mp3");
        assertEquals("client", reply.getString("dest"));
        assertTrue(reply.getBoolean("complete"));
        // With the server's pages cleared, the manifest and audio below can only come from the
        // recorded roster.
        pages.clear();

        OpenBook book = new OpenBook(base + "book/openbook.json");
        assertTrue(book.isFromCache());
        assertEquals("Tide", book.bookTitle);

        // The view argument is null; the request is a non-main-frame GET for the cached audio
        // part.
        WebResourceResponse response = new NautilusWebViewClient(app).shouldInterceptRequest(null, request(base + "book/part1.mp3"));
        assertEquals("application/json", response.getMimeType());
        assertEquals("utf-8", response.getEncoding());
        assertEquals("audio", new String(response.getData().readAllBytes(), StandardCharsets.UTF_8));
        // A URL never recorded has no cached response.
        assertNull(app.rosterResources.getCachedResponse(base + "book/other.mp3"));
    }

    @Test
    public void newVersionReplacesTheOldOnlyOnceComplete() throws Exception {
        record("1", "book/part1.mp3");
        // missing.mp3 returns 404, so version 2 is incomplete and both versions stay in the store.
        JSONObject reply = record("2", "book/part1.mp3", "book/missing.mp3");
        assertFalse(reply.getBoolean("complete"));
        assertEquals(2, app.store.findRosters("book", false).size());
        assertNull(app.rosterResources.getCachedResponse(base + "book/missing.mp3"));
        CachedResponse missing = app.rosterManager.findRosterEntry(base + "book/missing.mp3").second;
        // The failed fetch leaves no partial file behind for that entry.
        assertFalse(missing.getPartialFile().exists());

        pages.put("/book/missing.mp3", "found");
        // Recording version 2 again once the page exists completes it, and the store then keeps
        // only version 2.
        assertTrue(record("2", "book/part1.mp3", "book/missing.mp3").getBoolean("complete"));
        assertEquals("2", app.store.findRosters("book", false).get(0).version);
        assertEquals(1, app.store.findRosters("book", false).size());
    }

    @Test
    public void cleanRemovesPartialAndForeignFilesAndUnknownRostersAreHarmless() throws Exception {
        record("1", "book/part1.mp3");
        CachedResponse entry = app.rosterManager.findRosterEntry(base + "book/part1.mp3").second;
        File dir = entry.getCompleteFile().getParentFile();
        // Plants a partial file, an unknown file beside the complete one, and a directory named
        // 999 with a file, next to the roster's own directory.
        Files.write(entry.getPartialFile().toPath(), new byte[1]);
        Files.write(new File(dir, "stray").toPath(), new byte[1]);
        File foreign = new File(dir.getParentFile(), "999");
        foreign.mkdirs();
        Files.write(new File(foreign, "old").toPath(), new byte[1]);

        app.bridge.cleanRoster();
        // An unknown roster message expects no reply; the release that follows shows the bridge
        // still answers.
        app.bridge.clientToShellAsJSON("{\"name\":\"roster:bogus\",\"dest\":\"shell\"}");
        JSONObject reply = send("roster:release", "\"id\":\"unknown\"");
        // Releasing an id with no roster reports zero released.
        assertEquals(0, reply.getInt("released"));

        // Cleaning keeps the complete file but removes the partial file, the unknown file and the
        // unknown directory.
        assertTrue(entry.isAvailable());
        assertFalse(entry.getPartialFile().exists());
        assertFalse(new File(dir, "stray").exists());
        assertFalse(foreign.exists());

        assertEquals(1, send("roster:release", "\"id\":\"book\"").getInt("released"));
        // Releasing book removes its directory, and its URL no longer finds an entry.
        assertFalse(dir.exists());
        assertNull(app.rosterManager.findRosterEntry(base + "book/part1.mp3"));
    }

    /**
     * A non-main-frame GET with an empty header map, as a sub-resource request from a page would
     * arrive.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }
}

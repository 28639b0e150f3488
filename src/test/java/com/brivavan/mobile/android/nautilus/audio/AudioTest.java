/*
 * Drives the app's audio features from start to finish under Robolectric: titles, book opening,
 * the audio proxy, saved and posted progress, the media library service, widget controls and media
 * buttons. Each test sends JSON to the client view's BRIDGE interface as the page would, then
 * advances the bridge executor and the main looper's clock so the replies arrive. Replies are the
 * ClientEvent and BifocalEvent payloads the app posts on the default EventBus, and they are
 * collected in order. setUp binds the media library service by hand, and tearDown clears the
 * process-wide state that would otherwise carry over into the next test.
 */
package com.brivavan.mobile.android.nautilus.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;

import app.bridge.BifocalEvent;
import app.bridge.ClientEvent;
import app.bridge.WebBridge;
import app.book.ReadingPosition;
import app.bridge2.PlayerPrefs;
import app.nautilus.NautilusApp;
import app.nautilus.NautilusHandler;
import app.store.ConfigEntry;

import androidx.media3.common.MediaItem;
import androidx.media3.session.MediaBrowser;
import androidx.media3.session.MediaLibraryService;
import androidx.media3.session.SessionCommand;
import androidx.media3.session.SessionError;

import com.google.common.util.concurrent.ListenableFuture;
import com.sun.net.httpserver.HttpServer;

import com.brivavan.mobile.android.nautilus.LexisApp;
import com.brivavan.mobile.android.nautilus.NautilusAppWidgetProvider;
import com.brivavan.mobile.android.nautilus.R;

import java.net.CookieHandler;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import standin.BookServer;

/**
 * The titles, book view, audio proxy and progress features, driven as the page drives them (BRIDGE of
 * the client view) against the book server stand-in, with the media service bound as Android
 * binds it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LexisApp.class)
public class AudioTest {
    private NautilusApp app;
    private WebBridge page;
    private BookServer server;
    private Path root;
    private String book;
    /**
     * The media library service is built and created by Robolectric, but its binder is handed to
     * the app's connection in setUp, so the app sees it as bound.
     */
    private ServiceController<NautilusMediaLibraryService> controller;
    /**
     * Written by the EventBus subscribers on whichever thread posts each event and read by the
     * test thread. The copy-on-write list lets the test stream over it while writes arrive.
     */
    private final List<JSONObject> sent = new CopyOnWriteArrayList<>();

    @Before public void setUp() throws Exception {
        app = (NautilusApp) RuntimeEnvironment.getApplication();
        app.ensureWebViews();
        // The bridge instance registered on a fresh client view under the name BRIDGE, so send
        // reaches the app as page script would.
        page = (WebBridge) shadowOf(app.createClientWebView(null, null, false)).getJavascriptInterface("BRIDGE");
        root = Files.createTempDirectory("book");
        server = new BookServer(root, 0);
        // writeBook returns the book's base URL, so openbook.json and the parts resolve against
        // it. b1 is the book most tests open, and b2 is the second shelf title.
        book = server.writeBook("b1", 3, 20);
        server.writeBook("b2", 1);
        controller = Robolectric.buildService(NautilusMediaLibraryService.class).create();
        // Takes the first connection the app has bound and calls it with the service's binder;
        // this binding is how the app obtains the service (app.mediaService).
        ServiceConnection connection = shadowOf(app).getBoundServiceConnections().get(0);
        connection.onServiceConnected(new ComponentName(app, NautilusMediaLibraryService.class), controller.get().onBind(new Intent()));
        // Registered last, so setup traffic goes out before the test listens; the collected
        // messages start with each test's own sends.
        EventBus.getDefault().register(this);
    }

    @After public void tearDown() throws Exception {
        // The default EventBus is a static singleton that outlives this test's application, so
        // every subscriber registered here is removed again.
        EventBus.getDefault().unregister(this);
        controller.destroy();
        // The app registers itself on the same bus; if it stayed registered it would receive the
        // next test's events.
        EventBus.getDefault().unregister(app);
        // shutdownNow interrupts bridge tasks still running, so none of them run on against the
        // stopped server.
        app.bridge.executor.shutdownNow();
        server.stop();
        // The default CookieHandler is JVM-wide, so it is cleared and the next test starts without
        // this test's cookies.
        CookieHandler.setDefault(null);
        // PlayerPrefs keeps its preferences in a private static field, cleared by reflection so
        // the next test's application does not read the old one.
        java.lang.reflect.Field prefs = PlayerPrefs.class.getDeclaredField("prefs");
        prefs.setAccessible(true);
        prefs.set(null, null);
    }

    @Subscribe public void onClient(ClientEvent e) { sent.add(e.getPayload()); }
    @Subscribe public void onBifocal(BifocalEvent e) { sent.add(e.getPayload()); }

    /**
     * Each message is followed by 200 ms of settling, enough for simple request and reply
     * exchanges; longer work uses waitFor.
     */
    private void send(String json) throws Exception {
        page.clientToShellAsJSON(json);
        settle(200);
    }

    // Lets the bridge executor, the service's executor and the player's threads run while the
    // main looper's clock advances.
    private void settle(long ms) throws Exception {
        // With ms = 200 this makes 10 rounds, each waiting for an empty bridge task, sleeping 5 ms
        // of real time, then moving the main looper on 20 ms.
        for (long t = 0; t < ms; t += 20) {
            app.bridge.executor.submit(() -> { }).get();
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /**
     * Up to 50 rounds of settle(100), so 5 s of looper time. It returns quietly on timeout, and
     * the assertions after it report the failure.
     */
    private void waitFor(java.util.function.BooleanSupplier done) throws Exception {
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) settle(100);
    }

    /**
     * Scans the whole list and keeps the latest match, so a repeated message name yields the
     * newest reply; null when none was sent.
     */
    private JSONObject last(String name) {
        JSONObject found = null;
        for (JSONObject m : sent) {
            if (m.optString("name").equals(name)) found = m;
        }
        return found;
    }

    /**
     * Puts two titles on the shelf, then opens b1 in the book view. t1 carries both a url and an
     * openbookUrl for b1, while t2 has only the openbookUrl of b2.
     */
    private void openBook() throws Exception {
        String openbook = book + "openbook.json";
        send("{\"name\":\"title:list:playable\",\"dest\":\"shell\",\"titles\":[{\"id\":\"t1\",\"sourceId\":\"s1\",\"title\":\"Book b1\",\"author\":\"Author b1\",\"format\":\"audiobook\",\"url\":\"" + openbook + "\",\"openbookUrl\":\"" + openbook + "\"},"
            + "{\"id\":\"t2\",\"sourceId\":\"s2\",\"title\":\"Book b2\",\"author\":\"Author b2\",\"format\":\"audiobook\",\"openbookUrl\":\"" + server.url() + "b2/openbook.json\"}]}");
        send("{\"name\":\"bifocal:view:open\",\"dest\":\"shell\",\"url\":\"" + book + "\",\"openbookURL\":\"" + openbook + "\"}");
    }

    private NautilusPlayer player() {
        // The service exposes one session here, and its player is the app's NautilusPlayer, which
        // the tests query directly.
        return (NautilusPlayer) controller.get().getSessions().get(0).getPlayer();
    }

    private JSONObject savedPosition() throws Exception {
        // The position is stored as a JSON string under the key possession:position in scope b1,
        // and the first record read is parsed.
        return new JSONObject((String) app.store.read("b1", "possession:position").get(0).values.get("possession:position"));
    }

    @Test
    public void titleListFillsTheShelfAndTitleInfoSavesTheCurrentTitle() throws Exception {
        // A widget must exist for the app to send its update broadcast, which the last assertion
        // looks for.
        shadowOf(AppWidgetManager.getInstance(app)).createWidget(NautilusAppWidgetProvider.class, R.layout.widget);
        openBook();
        assertEquals(2, app.titleList.getValue().size());
        // title:info for t2 makes it the current title and writes its metadata to PlayerPrefs.
        send("{\"name\":\"title:info\",\"dest\":\"shell\",\"id\":\"t2\",\"sourceId\":\"s2\",\"title\":\"Other\",\"author\":\"A\",\"path\":\"/t2\"}");
        assertEquals("t2", app.currentTitle.id);
        assertEquals("Other", PlayerPrefs.getTitleMetadata(app).title);
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "com.brivavan.widget.update".equals(i.getAction())));
    }

    @Test
    public void bookViewOpensTheBookOrReportsTheServersStatus() throws Exception {
        openBook();
        assertEquals("Book b1", app.currentRequest.bookTitle);
        assertEquals(23000L, app.currentRequest.getAccumulatedTime());
        // The requests come from b1's openbook.json: the second spine item has index 1, and the
        // fourth table-of-contents entry starts 10000 ms into spine item 1.
        assertEquals(1, app.currentRequest.spine.get(1).index);
        assertEquals(4, app.currentRequest.toc.size());
        assertEquals(1, app.currentRequest.toc.get(3).spineIndex);
        assertEquals(10000L, app.currentRequest.toc.get(3).offsetMillis);
        assertEquals(book, shadowOf(app.createHiddenWebView(null, null, false)).getLastLoadedUrl());
        // Nothing was written under gone/, so the server answers 404 and the app reports that
        // status in bifocal:view:failure.
        send("{\"name\":\"bifocal:view:open\",\"dest\":\"shell\",\"url\":\"" + server.url() + "gone/\",\"openbookURL\":\"" + server.url() + "gone/openbook.json\"}");
        assertEquals(404, last("bifocal:view:failure").getInt("httpStatusCode"));
    }

    @Test
    public void bookViewOpensABookWithoutATitleBeforeTheServiceIsBound() throws Exception {
        // b3 is rewritten without its title field to check that the book still opens with no title
        // in openbook.json.
        String plain = server.writeBook("b3", 1);
        Path file = root.resolve("b3/openbook.json");
        JSONObject json = new JSONObject(Files.readString(file));
        json.remove("title");
        Files.writeString(file, json.toString());
        send("{\"name\":\"title:info\",\"dest\":\"shell\",\"id\":\"t2\",\"sourceId\":\"s2\",\"title\":\"Other\",\"path\":\"/t2\"}");
        // Clearing mediaService makes the app behave as if the service were not yet bound.
        app.mediaService = null;
        send("{\"name\":\"bifocal:view:open\",\"dest\":\"shell\",\"url\":\"" + plain + "\",\"openbookURL\":\"" + plain + "openbook.json\"}");
        assertEquals("b3", app.currentRequest.bankScope);
        assertEquals(plain, shadowOf(app.createHiddenWebView(null, null, false)).getLastLoadedUrl());
    }

    @Test
    public void audioProxyConfiguresSeeksPlaysEndsAndReportsErrors() throws Exception {
        openBook();
        // With autoplay false, init only answers with the current configuration: rate 1.0 and a
        // volume.
        send("{\"name\":\"audioproxy:init\",\"dest\":\"shell\",\"autoplay\":false}");
        assertEquals(1.0, last("audioproxy:configure").getDouble("playbackRate"), 0.0);
        assertTrue(last("audioproxy:configure").has("volume"));
        // A new rate reaches both the player's requested speed and the stored preference.
        send("{\"name\":\"audioproxy:configure\",\"dest\":\"shell\",\"playbackRate\":1.5}");
        assertEquals(1.5f, player().getRequestedSpeed(), 0.001f);
        assertEquals(1.5f, PlayerPrefs.getRate(app), 0.001f);
        send("{\"name\":\"audioproxy:seek\",\"dest\":\"shell\",\"path\":\"parts/Part02.wav\",\"ms\":500}");
        waitFor(() -> "parts/Part02.wav".equals(player().getPartName()));
        assertEquals("parts/Part02.wav", player().getPartName());
        assertEquals(500L, player().getCurrentComponentPosition());
        // Part02 is the second spine item, so the request's current spine index follows the seek
        // to 1.
        assertEquals(1, app.currentRequest.currentSpine);
        sent.clear();
        // The shadow audio track plays all data at once, so within one settle the part reports
        // playing and then ended, with no error.
        send("{\"name\":\"audioproxy:play\",\"dest\":\"shell\"}");
        assertTrue(sent.stream().anyMatch(m -> m.optBoolean("playing") && m.optString("path").equals("parts/Part02.wav")));
        assertNotNull(last("audioproxy:ended"));
        assertNull(last("audioproxy:error"));
        // Part09 must end in audioproxy:error; the loop below moves the looper 500 ms per round,
        // up to 40 rounds, and stops early once the error is seen.
        send("{\"name\":\"audioproxy:seek\",\"dest\":\"shell\",\"path\":\"parts/Part09.wav\",\"ms\":0}");
        for (int i = 0; i < 40 && last("audioproxy:error") == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        assertNotNull(last("audioproxy:error"));
    }

    // The shadow audio track plays out all it is given at once. The tests below flush it on each
    // write, so its head stays at the start and the player plays on until paused or stopped.
    private void playHeld() throws Exception {
        sent.clear();
        send("{\"name\":\"audioproxy:play\",\"dest\":\"shell\"}");
        waitFor(() -> sent.stream().anyMatch(m -> m.optBoolean("playing")));
        assertTrue(player().isPlaying());
    }

    @Test
    public void audioProxyPauseWhilePlayingSavesAndReportsThePartPosition() throws Exception {
        // Flushing each write keeps the track's head at the start, so the player stays playing
        // until it is paused.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> track.flush());
        openBook();
        send("{\"name\":\"audioproxy:seek\",\"dest\":\"shell\",\"path\":\"parts/Part02.wav\",\"ms\":500}");
        waitFor(() -> "parts/Part02.wav".equals(player().getPartName()));
        playHeld();
        sent.clear();
        send("{\"name\":\"audioproxy:pause\",\"dest\":\"shell\"}");
        // the part position (from 500 ms on, as the clock ran), not the title's time (3000 ms on)
        long saved = player().getSavedPosition();
        // The saved position must lie between the seek point and the part's 3000 ms span, as the
        // comment above explains.
        assertTrue(saved >= 500L && saved < 3000L);
        JSONObject paused = last("audioproxy:position");
        assertEquals(false, paused.getBoolean("playing"));
        assertEquals(saved, paused.getLong("ms"));
        assertEquals("parts/Part02.wav", paused.getString("path"));
    }

    @Test
    public void backgroundOpenFailureEjectsOnlyAPlayingTitle() throws Exception {
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> track.flush());
        openBook();
        // Fails only while playing: a prepared but paused player is left prepared, and a playing
        // one is stopped back to idle.
        waitFor(() -> player().isPrepared());
        send("{\"name\":\"title:open:background:failure\",\"dest\":\"shell\",\"reason\":\"r\"}");
        assertTrue(player().isPrepared());
        playHeld();
        send("{\"name\":\"title:open:background:failure\",\"dest\":\"shell\",\"reason\":\"r\"}");
        assertTrue(player().isIdleState());
    }

    // While a book plays, the widget's next and previous reach the player through the media-button receiver
    @Test
    @Config(shadows = com.brivavan.mobile.android.nautilus.NautilusAppWidgetProviderTest.ShadowWidgetManager.class)
    public void widgetNextAndPreviousMoveThePlayingBook() throws Exception {
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> track.flush());
        // Robolectric makes the widget, and this test's config shadows the widget manager so the
        // widget's view can be fetched and clicked.
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(NautilusAppWidgetProvider.class, R.layout.widget);
        openBook();
        send("{\"name\":\"audioproxy:seek\",\"dest\":\"shell\",\"path\":\"parts/Part02.wav\",\"ms\":500}");
        waitFor(() -> "parts/Part02.wav".equals(player().getPartName()));
        playHeld();
        // Rebuilds the widget's views for the playing book; settle lets the update apply before
        // the view is read.
        app.updateAppWidget();
        settle(100);
        android.view.View widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
        long before = player().getCurrentComponentPosition();
        widget.findViewById(R.id.play_next).performClick();
        settle(100);
        long next = player().getCurrentComponentPosition();
        widget.findViewById(R.id.play_pre).performClick();
        settle(100);
        long previous = player().getCurrentComponentPosition();
        // Next jumps 15 s ahead. The 1 s margin allows for clock time between clicks, and previous
        // brings the position back by nearly the same 15 s.
        assertTrue(next - before >= 15000L && next - before < 16000L);
        assertTrue(next - previous > 14000L && next - previous <= 15000L);
    }

    @Test
    public void progressIsSavedPostedAndHeldWhileOffline() throws Exception {
        openBook();
        send("{\"name\":\"audioproxy:seek\",\"dest\":\"shell\",\"path\":\"parts/Part02.wav\",\"ms\":500}");
        // Two seeks in a row: the saved position follows the last one, so spine 1 at 800 ms.
        send("{\"name\":\"audioproxy:seek\",\"dest\":\"shell\",\"path\":\"parts/Part02.wav\",\"ms\":800}");
        assertEquals(1, savedPosition().getInt("spinePosition"));
        assertEquals(800L, savedPosition().getLong("componentMilliseconds"));
        // Takes the latest post recorded by the book server and reads the first entry of its
        // position list.
        JSONObject posted = server.activity.get(server.activity.size() - 1).getJSONObject("activities").getJSONArray("position").getJSONObject(0);
        assertEquals(1, posted.getInt("spinePosition"));
        // offline: the position is held, reported as pending, and sent when the network returns
        ShadowConnectivityManager network = shadowOf(app.getSystemService(ConnectivityManager.class));
        NetworkInfo connected = app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        // A null active network makes the app treat itself as offline, so the dispatch below must
        // not reach the server.
        network.setActiveNetworkInfo(null);
        int before = server.activity.size();
        send("{\"name\":\"dervish:activity:dispatch\",\"dest\":\"shell\",\"activities\":{\"position\":[{\"spinePosition\":0,\"componentMilliseconds\":700,\"timestamp\":1,\"sessionStart\":1}]}}");
        assertEquals(before, server.activity.size());
        send("{\"name\":\"dervish:activity:pending\",\"dest\":\"shell\",\"source\":\"bifocal\"}");
        // Held activity is keyed by the book URL plus _d/activity, and the newest held position is
        // the 700 ms one just dispatched.
        JSONObject pending = last("dervish:activity:pending").getJSONObject("activity").getJSONObject(book + "_d/activity");
        assertEquals(700L, pending.getJSONArray("position").getJSONObject(pending.getJSONArray("position").length() - 1).getLong("componentMilliseconds"));
        network.setActiveNetworkInfo(connected);
        // The restored network also needs the internet capability before onNetworkChanged(true)
        // sends the held positions.
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        network.setNetworkCapabilities(app.getSystemService(ConnectivityManager.class).getActiveNetwork(), internet);
        app.onNetworkChanged(true);
        settle(200);
        assertTrue(server.activity.size() > before);
        // Once the held positions are posted, nothing remains stored under the shell scope.
        assertTrue(app.store.read("shell", null).isEmpty());
    }

    @Test
    public void positionsAddedWhileAPostIsInFlightAreSentNext() throws Exception {
        List<String> posted = new CopyOnWriteArrayList<>();
        CountDownLatch arrived = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // A local server that records each request body and then holds its response until release
        // is counted down, at most 10 s. This lets a post stay in flight.
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/", exchange -> {
            posted.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            arrived.countDown();
            try { release.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) { }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        slow.start();
        String base = "http://127.0.0.1:" + slow.getAddress().getPort() + "/";
        // %<d reuses the timestamp argument for sessionStart, so each dispatch needs only a
        // milliseconds value and a timestamp.
        String dispatch = "{\"name\":\"dervish:activity:dispatch\",\"dest\":\"shell\",\"scope\":\"s9\",\"baseUrl\":\"" + base + "\",\"activities\":{\"position\":[{\"componentMilliseconds\":%d,\"timestamp\":%d,\"sessionStart\":%<d}]}}";
        send(String.format(dispatch, 1111, 1));
        // The first post, carrying 1111, is now held in the server's handler.
        assertTrue(arrived.await(10, TimeUnit.SECONDS));
        // the player's position arrives (unforced) while the post is held
        Message message = new Message();
        message.obj = new ReadingPosition(new JSONObject("{\"scope\":\"s9\",\"baseUrl\":\"" + base + "\",\"componentMilliseconds\":2222,\"timestamp\":2,\"sessionStart\":2}"));
        // dispatchMessage runs the handler on the test thread straight away, so the 2222 position
        // is handed over while the first post is still blocked.
        app.mainHandler.dispatchMessage(message);
        release.countDown();
        // NautilusHandler's private executor runs the posts; an empty task submitted to it and
        // awaited is the point at which the test continues.
        java.lang.reflect.Field executor = NautilusHandler.class.getDeclaredField("executor");
        executor.setAccessible(true);
        ExecutorService posts = (ExecutorService) executor.get(app.mainHandler);
        posts.submit(() -> { }).get();
        send(String.format(dispatch, 3333, 3));
        posts.submit(() -> { }).get();
        slow.stop(0);
        // Exactly two posts go out: the first with 1111, and the second with the 2222 position
        // held during the first, together with 3333. The message shows the body on failure.
        assertEquals(2, posted.size());
        assertTrue(posted.get(1), posted.get(1).contains("2222") && posted.get(1).contains("3333"));
    }

    /**
     * Waits up to waitFor's 5 s for the future to finish, then get returns its value or throws its
     * failure.
     */
    private <T> T await(ListenableFuture<T> future) throws Exception {
        waitFor(future::isDone);
        return future.get();
    }

    private List<String> children(MediaBrowser browser, String id) throws Exception {
        List<String> ids = new ArrayList<>();
        // Reads only the first page of up to 50 children and keeps their media ids in order.
        for (MediaItem item : await(browser.getChildren(id, 0, 50, null)).value) ids.add(item.mediaId);
        return ids;
    }

    @Test
    public void mediaLibraryBrowsesSearchesAndPlays() throws Exception {
        openBook();
        // One audio mark stored for b1 gives t1 a MARKS node in the library tree.
        ConfigEntry marks = new ConfigEntry();
        marks.scope = "b1";
        marks.values.put("possession:marks", "{\"audiomarks\":[{\"spinePosition\":1,\"componentMilliseconds\":12000,\"percentageOfBook\":0.6,\"note\":\"n\"}]}");
        app.store.save(marks);
        Bundle hints = new Bundle();
        hints.putBoolean("androidx.media3.session.MediaNotificationManager", true);
        MediaBrowser browser = await(new MediaBrowser.Builder(app, controller.get().getSessions().get(0).getToken()).setConnectionHints(hints).buildAsync());
        assertEquals("ROOT", await(browser.getLibraryRoot(null)).value.mediaId);
        assertEquals(List.of("SHELF"), children(browser, "ROOT"));
        // The tree goes from ROOT to SHELF to one TITLE node for each shelf title. t1, the opened
        // book, also lists its chapters and marks, while t2 lists only its resume item.
        assertEquals(List.of("TITLE|t1", "TITLE|t2"), children(browser, "SHELF"));
        assertEquals(List.of("RESUME|t2"), children(browser, "TITLE|t2"));
        assertEquals(List.of("RESUME|t1", "CHAPTERS|t1", "MARKS|t1"), children(browser, "TITLE|t1"));
        assertEquals(4, children(browser, "CHAPTERS|t1").size());
        assertEquals("Chapter 4 (00:13)", await(browser.getChildren("MARKS|t1", 0, 50, null)).value.get(0).mediaMetadata.title.toString());
        // An unknown parent id is answered with ERROR_UNKNOWN rather than an empty list.
        assertEquals(SessionError.ERROR_UNKNOWN, await(browser.getChildren("NOPE", 0, 50, null)).resultCode);
        await(browser.search("book B1", null));
        // The search ignores case: book B1 matches only Book b1, while book matches both titles.
        assertEquals(1, await(browser.getSearchResult("book B1", 0, 50, null)).value.size());
        assertEquals(2, await(browser.getSearchResult("book", 0, 50, null)).value.size());
        Bundle artist = new Bundle();
        artist.putString("android.intent.extra.focus", "vnd.android.cursor.item/artist");
        artist.putString("android.intent.extra.artist", "author b2");
        // With the artist focus extras, the author in the extras decides the match, so author b2
        // finds one title even though the query is x.
        assertEquals(1, await(browser.getSearchResult("x", 0, 50, new MediaLibraryService.LibraryParams.Builder().setExtras(artist).build())).value.size());
        assertEquals(0, await(browser.getSearchResult("zzz", 0, 50, null)).value.size());
        // a chapter item plays its part from the chapter's offset
        sent.clear();
        // The fourth chapter matches the fourth table-of-contents entry, so it plays Part02 from
        // 10000 ms.
        browser.setMediaItem(await(browser.getChildren("CHAPTERS|t1", 0, 50, null)).value.get(3));
        browser.prepare();
        waitFor(() -> last("audioproxy:ended") != null);
        assertTrue(sent.stream().anyMatch(m -> m.optBoolean("playing") && m.optLong("ms") == 10000L && m.optString("path").equals("parts/Part02.wav")));
        // speed and skip
        browser.sendCustomCommand(new SessionCommand("nautilus.speed.up", Bundle.EMPTY), Bundle.EMPTY);
        browser.sendCustomCommand(new SessionCommand("nautilus.speed.up", Bundle.EMPTY), Bundle.EMPTY);
        settle(200);
        assertEquals(1.1f, PlayerPrefs.getRate(app), 0.001f);
        assertEquals(1.1f, player().getRequestedSpeed(), 0.001f);
        // paused, so the seek does not resume playback (which runs a part out at once here)
        send("{\"name\":\"audioproxy:pause\",\"dest\":\"shell\"}");
        sent.clear();
        send("{\"name\":\"audioproxy:seek\",\"dest\":\"shell\",\"path\":\"parts/Part02.wav\",\"ms\":500}");
        // the seek is done when the page is told so
        waitFor(() -> sent.stream().anyMatch(m -> !m.optBoolean("seeking", true) && m.optLong("ms") == 500L && m.optString("path").equals("parts/Part02.wav")));
        browser.sendCustomCommand(new SessionCommand("nautilus.skip.fwd", Bundle.EMPTY), Bundle.EMPTY);
        waitFor(() -> player().getSavedPosition() != 500L);
        // Skip forward adds 15 s to the 500 ms position: 500 + 15000 = 15500.
        assertEquals(15500L, player().getSavedPosition());
        // the resume item plays from the saved position
        ConfigEntry saved = new ConfigEntry();
        saved.scope = "b1";
        // The timestamp is 100 s past the current time in seconds, and the resume item below plays
        // spine 1 from 5000 ms.
        saved.values.put("possession:position", "{\"spinePosition\":1,\"componentMilliseconds\":5000,\"timestamp\":" + (System.currentTimeMillis() / 1000 + 100) + "}");
        app.store.save(saved);
        sent.clear();
        browser.setMediaItem(await(browser.getChildren("TITLE|t1", 0, 50, null)).value.get(0));
        browser.prepare();
        waitFor(() -> last("audioproxy:ended") != null);
        assertTrue(sent.stream().anyMatch(m -> m.optBoolean("playing") && m.optLong("ms") == 5000L && m.optString("path").equals("parts/Part02.wav")));
        // another title's resume item opens its book and makes it the current title
        browser.setMediaItem(await(browser.getChildren("TITLE|t2", 0, 50, null)).value.get(0));
        browser.prepare();
        waitFor(() -> "t2".equals(app.currentTitle.id) && player().isPrepared());
        assertEquals("Book b2", app.currentRequest.bookTitle);
        // a play-from-search query (Activity_Main hands it on) plays the matching title
        app.mediaService.playFromQuery("book b1");
        waitFor(() -> "t1".equals(app.currentTitle.id) && player().isPrepared());
        assertEquals("Book b1", app.currentRequest.bookTitle);
        // a title with neither creator nor date is listed too
        send("{\"name\":\"title:list:playable\",\"dest\":\"shell\",\"titles\":[{\"id\":\"t3\",\"sourceId\":\"s3\",\"title\":\"Untold\",\"format\":\"audiobook\"}]}");
        assertEquals(List.of("TITLE|t3"), children(browser, "SHELF"));
        browser.release();
    }

    private void pressMediaButton(int keyCode) {
        // An explicit intent to the media-button receiver carries a key-down event; idle delivers
        // the broadcast on the main looper.
        Intent button = new Intent("com.brivavan.mobile.android.lexisdl.action_media_button").setClass(app, BroadcastReceiver_MediaButton.class);
        button.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        app.sendBroadcast(button);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void mediaButtonsStopAndResumeTheBook() throws Exception {
        openBook();
        waitFor(() -> player().isPrepared());
        // Stop returns the prepared player to idle.
        pressMediaButton(KeyEvent.KEYCODE_MEDIA_STOP);
        settle(200);
        assertTrue(player().isIdleState());
        sent.clear();
        pressMediaButton(KeyEvent.KEYCODE_MEDIA_PLAY);
        waitFor(() -> last("audioproxy:ended") != null);
        // Play after stop starts the book again from Part01.
        assertTrue(sent.stream().anyMatch(m -> m.optBoolean("playing") && m.optString("path").equals("parts/Part01.wav")));
        // before the service is bound the key waits, and is handled once it is
        NautilusMediaLibraryService service = app.mediaService;
        app.mediaService = null;
        pressMediaButton(KeyEvent.KEYCODE_MEDIA_STOP);
        // With no service bound the key event is kept on the app; binding the service again
        // handles it and clears it.
        assertEquals(KeyEvent.KEYCODE_MEDIA_STOP, app.pendingKeyEvent.getKeyCode());
        shadowOf(app).getBoundServiceConnections().get(0).onServiceConnected(new ComponentName(app, NautilusMediaLibraryService.class), service.onBind(new Intent()));
        assertNull(app.pendingKeyEvent);
    }
}

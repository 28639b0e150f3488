/*
 * Drives the app's core bridge features under Robolectric. Each test pushes JSON into the client
 * view's BRIDGE object, waits for the bridge executor and the main looper, then inspects the
 * ClientEvent and BifocalEvent payloads collected in sent, or the script or page last loaded into
 * the WebView. setUp must build the client view and register this test on the default EventBus
 * before any message is sent. tearDown unregisters both the test and the app, stops the executor
 * and clears the static caches, so the next test's application starts fresh. RestartedApp replaces
 * the application for the one test that needs a saved title and an earlier crash handler in place
 * at startup.
 */
package app.nautilus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Base64;
import android.util.Pair;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import app.bridge.BifocalEvent;
import app.bridge.ClientEvent;
import app.bridge.WebBridge;
import app.bridge2.AssetResourceReader;
import app.bridge2.DiagnosticLog;
import app.bridge2.PlayerPrefs;
import app.store.DataStore;

import com.brivavan.mobile.android.nautilus.LexisApp;
import com.brivavan.mobile.android.nautilus.R;
import com.brivavan.mobile.android.nautilus.data.TitleMetadata;

import java.io.File;
import java.net.CookieHandler;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's core features, driven as the page drives them: BRIDGE from the client view, then the bridge
 * executor drained and the main looper idled. Replies are the events dispatched to the views.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LexisApp.class)
public class CoreTest {
    /**
     * The running application, taken from RuntimeEnvironment; tests read and replace its public
     * fields directly.
     */
    private NautilusApp app;
    /**
     * The client WebView whose BRIDGE and AnalyticsWebInterface objects the tests call, and whose
     * last script and loaded page they inspect.
     */
    private ScriptWebView client;
    /**
     * The object registered as BRIDGE, so calls on it are the calls the page's script would make.
     */
    private WebBridge page;
    /**
     * Every payload dispatched to either view, in arrival order; reply returns the first match, so
     * tests clear it when they need only the replies that come later.
     */
    private final List<JSONObject> sent = new ArrayList<>();

    /** An app started with a title saved by an earlier run, after the platform's crash handler. */
    public static class RestartedApp extends LexisApp {
        /**
         * Static so the test can read what the handler caught through the class rather than
         * through the application instance.
         */
        static final List<Throwable> crashes = new ArrayList<>();
        @Override public void onCreate() {
            try {
                // Runs before super.onCreate so this application builds its own prefs and log file
                // instead of reusing ones cached by an earlier test's application.
                resetCaches();
                // Installed before startup so it is the handler already in place when the app
                // starts; the test later expects an uncaught exception to reach this list.
                Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
                // The stored title (id t1, path /t1) is what the test expects as currentTitle once
                // startup has finished.
                PlayerPrefs.setTitleMetadata(this, new TitleMetadata(new JSONObject("{\"sourceId\":\"s1\",\"id\":\"t1\",\"name\":\"Moby\",\"path\":\"/t1\"}")));
            } catch (Exception e) {
                // JSON parsing and reflection throw checked exceptions, which onCreate cannot
                // declare, so they are rethrown unchecked.
                throw new RuntimeException(e);
            }
            super.onCreate();
        }
    }

    /**
     * ensureWebViews runs before the client view is created. The BRIDGE object is read back from
     * the view's shadow, and the test joins the EventBus last, so it records only events sent
     * after setup.
     */
    @Before public void setUp() {
        app = (NautilusApp) RuntimeEnvironment.getApplication();
        app.ensureWebViews();
        client = app.createClientWebView(null, null, false);
        page = (WebBridge) shadowOf(client).getJavascriptInterface("BRIDGE");
        EventBus.getDefault().register(this);
    }

    /**
     * EventBus.getDefault() is process-wide, so the test and the app (which registers itself at
     * startup) must leave it, or the next test's events would also reach these old subscribers.
     */
    @After public void tearDown() throws Exception {
        EventBus.getDefault().unregister(this);
        EventBus.getDefault().unregister(app);
        // Stops the bridge executor so no task queued by this test runs during the next one.
        app.bridge.executor.shutdownNow();
        // The default CookieHandler is JVM-wide; the app installs a WebViewCookieHandler there at
        // startup.
        CookieHandler.setDefault(null);
        resetCaches();
    }

    /**
     * Nulls the private static PlayerPrefs.prefs and DiagnosticLog.logFile fields by reflection.
     * It is static because RestartedApp calls it before any test instance exists.
     */
    static void resetCaches() throws Exception {
        for (java.lang.reflect.Field cache : new java.lang.reflect.Field[] {
                PlayerPrefs.class.getDeclaredField("prefs"), DiagnosticLog.class.getDeclaredField("logFile")}) {
            cache.setAccessible(true);
            cache.set(null, null);
        }
    }

    /**
     * Both subscribers add to the same list, so reply tells the two views apart by the payload's
     * dest field.
     */
    @Subscribe public void onClient(ClientEvent e) { sent.add(e.getPayload()); }
    @Subscribe public void onBifocal(BifocalEvent e) { sent.add(e.getPayload()); }

    /**
     * The message goes to the bridge, then the test waits for an empty task on the bridge executor
     * and idles the main looper, so replies posted to the main thread have been dispatched before
     * the caller reads sent.
     */
    private void send(String json) throws Exception {
        page.clientToShellAsJSON(json);
        app.bridge.executor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * optString returns "" for a missing key, so a payload without name or dest never matches;
     * returns null when nothing matches.
     */
    private JSONObject reply(String name, String dest) {
        for (JSONObject m : sent) {
            if (m.optString("name").equals(name) && m.optString("dest").equals(dest)) return m;
        }
        return null;
    }

    private String lastScript(WebView view) {
        return shadowOf(view).getLastEvaluatedJavascript();
    }

    @Test @Config(application = RestartedApp.class)
    public void appStartSetsUpTheAppAndRestoresTheSavedTitle() throws Exception {
        // Runs the work that startup posted to the main looper before any of the checks below.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(app.store);
        assertNotNull(app.mainHandler);
        assertNotNull(app.rosterManager);
        assertTrue(EventBus.getDefault().isRegistered(app));
        assertTrue(CookieHandler.getDefault() instanceof WebViewCookieHandler);
        assertEquals("t1", app.currentTitle.id);
        // migrations ran and recorded the app's version
        assertEquals(1L, PlayerPrefs.getVersion(app).longValue());
        // Startup writes a line containing "[APP STARTED" into dewey.log in the files directory.
        assertTrue(new String(Files.readAllBytes(new File(app.getFilesDir(), "dewey.log").toPath())).contains("[APP STARTED"));
        // an uncaught exception is logged, then handed to the crash handler that was in place
        Throwable crash = new IllegalStateException("crash-7");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        // Equality with a one-element list means the earlier handler received this exact throwable
        // once.
        assertEquals(List.of(crash), RestartedApp.crashes);
        assertTrue(new String(Files.readAllBytes(new File(app.getFilesDir(), "dewey.log").toPath())).contains("crash-7"));
        // outbound messages reach the page as the event it listens for
        app.postToClient(new JSONObject("{\"name\":\"x:y\"}"));
        shadowOf(Looper.getMainLooper()).idle();
        // The script dispatches a CustomEvent on window whose name comes from the
        // bridge_event_name string resource.
        assertTrue(lastScript(client).startsWith("window.dispatchEvent(new CustomEvent('" + app.getString(R.string.bridge_event_name) + "'"));
    }

    @Test
    public void handshakeFlushesTheHeldEventAndAsksForTitles() throws Exception {
        // capabilities returns a JSON string; bank, notifier:receive and a pending
        // dervish:activity entry must all be advertised.
        JSONObject caps = new JSONObject(page.capabilities());
        assertTrue(caps.getBoolean("bank"));
        assertTrue(caps.has("notifier:receive"));
        assertTrue(caps.getJSONObject("dervish:activity").getBoolean("pending"));
        assertEquals(app.getString(R.string.platform_environment), page.environment());

        // Before ready only the last event is held
        app.bridge.sendToClient("nav:title", new Pair<>("id", "a"));
        app.bridge.sendToClient("nav:title", new Pair<>("id", "b"));
        app.currentTitle = new TitleMetadata(new JSONObject("{\"sourceId\":\"s1\",\"id\":\"t1\",\"path\":\"/t1\"}"));
        // goToPendingPath before the handshake also sends nothing to the client; its nav:go only
        // appears after environment:ready.
        app.bridge.goToPendingPath();
        assertNull(reply("nav:title", "client"));
        send("{\"name\":\"environment:ready\",\"dest\":\"shell\",\"source\":\"client\"}");
        // Exactly one nav:title arrives after ready, and it carries id "b", so the earlier held
        // "a" was replaced rather than queued.
        assertEquals(1, sent.stream().filter(m -> m.optString("name").equals("nav:title")).count());
        assertEquals("b", reply("nav:title", "client").getString("id"));
        assertEquals("/t1", reply("nav:go", "client").getString("path"));
        // The handshake also asks for the playable title list and subscribes to its updates.
        assertTrue(reply("title:list:playable", "client").getBoolean("subscribe"));
        assertTrue(app.bridge.isReady());
    }

    @Test
    public void networkInfoIsSentWhenAskedAndRepeatsAreDropped() throws Exception {
        send("{\"name\":\"network:info\",\"dest\":\"shell\",\"source\":\"client\"}");
        String script = lastScript(client);
        assertTrue(script, script.contains("\"name\":\"network:info\""));
        assertTrue(script.contains("\"reachable\""));
        // Evaluating "marker" makes it the last script, so if the network change had sent anything
        // to the page it would have replaced it.
        client.evaluateJavascript("marker", null);
        app.onNetworkChanged(false);
        shadowOf(Looper.getMainLooper()).idle();
        // marker is still the last script, so onNetworkChanged(false) evaluated nothing in the
        // client view after the info had already been sent.
        assertEquals("marker", lastScript(client));
    }

    @Test
    public void traitsAndSurfaceMessages() throws Exception {
        send("{\"name\":\"platform:traits\",\"dest\":\"shell\",\"source\":\"client\"}");
        JSONObject traits = reply("platform:traits", "client");
        assertEquals("Android", traits.getJSONObject("device").getString("platform"));
        // The error correlation id in the profile is the install id.
        assertEquals(app.getInstallId(), traits.getJSONObject("profile").getString("errorCorrelationId"));

        send("{\"name\":\"surface:orientation\",\"dest\":\"shell\",\"orientation\":\"landscape\"}");
        // The orientation value "landscape" maps to SCREEN_ORIENTATION_SENSOR_LANDSCAPE.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, app.bridge.getOrientation());
        send("{\"name\":\"surface:tint\",\"dest\":\"shell\",\"tint\":\"none\"}");
        // A tint of "none" makes the surface immersive, and the tint message is kept as the
        // current tint settings.
        assertTrue(app.bridge.isImmersive());
        assertEquals("none", app.bridge.getTintSettings().getString("tint"));

        // A settings change resends the traits to both views
        sent.clear();
        // Changing the FONT_SCALE setting is observed by the app; after idling, traits have been
        // sent to both client and bifocal, and sent was empty just before.
        app.getContentResolver().notifyChange(Settings.System.getUriFor(Settings.System.FONT_SCALE), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(reply("platform:traits", "client"));
        assertNotNull(reply("platform:traits", "bifocal"));
    }

    @Test
    public void bankKeepsValuesAcrossRestartsUntilWiped() throws Exception {
        send("{\"name\":\"bank:write\",\"dest\":\"shell\",\"scope\":\"reader\",\"key\":\"theme\",\"value\":\"dark\",\"source\":\"client\"}");
        // Closing the store and opening a new DataStore over the same app acts as a restart, so
        // the value read next must have been persisted rather than held in memory.
        app.store.close();
        app.store = new DataStore(app);
        send("{\"name\":\"bank:read\",\"dest\":\"shell\",\"scopes\":[\"reader\",\"unknown\"],\"source\":\"client\"}");
        JSONObject scopes = reply("bank:read", "client").getJSONObject("scopes");
        assertEquals("dark", scopes.getJSONObject("reader").getString("theme"));
        // A scope with no stored values comes back as an empty object, not missing and not an
        // error.
        assertEquals(0, scopes.getJSONObject("unknown").length());

        // Cleared because reply returns the first match, which would otherwise be the earlier read
        // that still held "dark".
        sent.clear();
        send("{\"name\":\"bank:wipe:all\",\"dest\":\"shell\",\"source\":\"client\"}");
        send("{\"name\":\"bank:read\",\"dest\":\"shell\",\"scopes\":[\"reader\"],\"source\":\"client\"}");
        assertEquals(0, reply("bank:read", "client").getJSONObject("scopes").getJSONObject("reader").length());
    }

    @Test
    public void hapticsVibrate() throws Exception {
        Vibrator vibrator = app.getSystemService(Vibrator.class);
        // haptic:notify:success must start the system Vibrator.
        send("{\"name\":\"haptic:notify:success\",\"dest\":\"shell\"}");
        assertTrue(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void shortcutsReplaceTheDynamicOnes() throws Exception {
        // Of the three shortcuts, the one with type none and no title is dropped. Ids are
        // positions in the sent list, so the two kept get "0" and "2", not "0" and "1".
        send("{\"name\":\"nav:shortcuts\",\"dest\":\"shell\",\"shortcuts\":[{\"title\":\"Shelf\",\"type\":\"shelf\"},{\"type\":\"none\"},{\"title\":\"Search\",\"type\":\"search\"}]}");
        List<ShortcutInfo> shortcuts = app.getSystemService(ShortcutManager.class).getDynamicShortcuts();
        assertEquals(2, shortcuts.size());
        assertEquals("0", shortcuts.get(0).getId());
        assertEquals("2", shortcuts.get(1).getId());
        assertEquals("shelf", shortcuts.get(0).getIntent().getStringExtra("shortcut"));
    }

    @Test
    public void dictionaryOpensTheChooserAndDismisses() throws Exception {
        // The request comes from bifocal, so the dismiss reply is expected on the bifocal side.
        send("{\"name\":\"ui:dictionary:define\",\"dest\":\"shell\",\"phrase\":\"wharf\",\"source\":\"bifocal\"}");
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a PROCESS_TEXT intent carrying the phrase; its title is "Define "
        // followed by the phrase.
        Intent process = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("wharf", process.getStringExtra(Intent.EXTRA_PROCESS_TEXT));
        assertEquals("Define wharf", chooser.getStringExtra(Intent.EXTRA_TITLE));
        assertNotNull(reply("ui:dictionary:dismiss", "bifocal"));
    }

    @Test
    public void pageAnalyticsReachTheAnalyticsService() {
        AnalyticsBridge analytics = (AnalyticsBridge) shadowOf(client).getJavascriptInterface("AnalyticsWebInterface");
        analytics.logEvent("title_open", "{\"id\":\"t1\",\"count\":2,\"flag\":true}");
        analytics.setUserProperty("library", "central");
        // Log lines under the Analytics tag, in call order: the event first, then the user
        // property.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Analytics");
        assertTrue(logs.get(0).msg, logs.get(0).msg.contains("title_open") && logs.get(0).msg.contains("id=t1") && logs.get(0).msg.contains("count=2"));
        // String and number parameters appear in the logged event as key=value, but the boolean
        // flag does not.
        assertFalse(logs.get(0).msg.contains("flag"));
        assertTrue(logs.get(1).msg.contains("library = central"));
    }

    /**
     * A GET request for the main frame with no headers, the kind of request a top-level page load
     * reports with its errors.
     */
    private static WebResourceRequest mainFrame(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    private String lastPage(WebView view) {
        // The view was loaded from base64 data, so the page is decoded back to text before
        // comparing.
        return new String(Base64.decode(shadowOf(view).getLastLoadData().data, Base64.DEFAULT));
    }

    @Test
    public void clientLoadErrorRetriesThenShowsTroubleshooting() throws Exception {
        WebViewClient viewClient = shadowOf(client).getWebViewClient();
        // The href string resource is the page URL the client view loads.
        String href = app.getString(R.string.href);
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            public CharSequence getDescription() { return "net::ERR_CONNECTION_REFUSED"; }
        };
        // a script queued for the page before the failure is still evaluated
        app.postToClient(new JSONObject("{\"name\":\"x:queued\"}"));
        // A connection error on the main frame replaces the page with the retrying asset.
        viewClient.onReceivedError(client, mainFrame(href), error);
        assertEquals(AssetResourceReader.readAssetString("retrying.html"), lastPage(client));
        assertTrue(lastPage(client).startsWith("<!DOCTYPE html>\n<html>"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lastScript(client).contains("x:queued"));
        // Each five-second wait reloads href, and the test fails that load again. Trace: retries
        // at 5, 10 and 15 s are each failed (i = 0 to 2); at 20 s (i = 3) there is no further
        // reload check, and troubleshooting.html has replaced the page.
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            if (i < 3) {
                assertEquals(href, client.getUrl());
                viewClient.onReceivedError(client, mainFrame(href), error);
            }
        }
        assertEquals(AssetResourceReader.readAssetString("troubleshooting.html"), lastPage(client));
    }

    @Test
    public void sslErrorOpensTheDialog() {
        // The client is attached to a fully set-up Activity before the error is raised, and the
        // error dialog is then looked up.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        client.attach(activity, null);
        SslCertificate certificate = new SslCertificate("library.test", "Test CA", new Date(), new Date());
        // Passed a null handler; the error is SSL_UNTRUSTED with a certificate for library.test.
        shadowOf(client).getWebViewClient().onReceivedSslError(client, null, new SslError(SslError.SSL_UNTRUSTED, certificate, "https://library.test/"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The dialog's header shows the message matching the untrusted-certificate error.
        TextView header = dialog.findViewById(R.id.header);
        assertEquals(app.getString(R.string.ssl_error_untrusted), header.getText().toString());
    }
}

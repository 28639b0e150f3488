/*
 * Drives Activity_Main under Robolectric as the page would: JSON messages go to the client view's
 * BRIDGE interface, and the replies the app posts on the default EventBus are collected as
 * ClientEvent and BifocalEvent payloads in two lists. Tests launch the activity with an intent,
 * send messages or new intents, and then check the payloads, started intents, view visibility,
 * dialogs, files and download requests. tearDown clears the static caches and bus registrations
 * that would otherwise leak into the next test.
 */
package com.brivavan.mobile.android.nautilus.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.DownloadManager;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import app.bridge.BifocalEvent;
import app.bridge.ClientEvent;
import app.bridge.WebBridge;
import app.bridge2.DiagnosticLog;
import app.bridge2.PlayerPrefs;
import app.nautilus.NautilusApp;

import com.brivavan.mobile.android.nautilus.LexisApp;
import com.brivavan.mobile.android.nautilus.R;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * The main screen's messages and intents, driven as the page does: messages go to
 * the client view's BRIDGE, replies are the events the app dispatches to the views.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LexisApp.class)
public class Activity_MainTest {
    /**
     * Payloads bound for the client view and for the bifocal view are kept apart, so a test can
     * check which view a reply was sent to.
     */
    private final List<JSONObject> client = new CopyOnWriteArrayList<>();
    private final List<JSONObject> bifocal = new CopyOnWriteArrayList<>();
    private NautilusApp app;
    private ActivityController<Activity_Main> controller;
    private Activity_Main activity;

    /** Answers for a download as the platform does once it is done, media type included. */
    @Implements(DownloadManager.class)
    public static class ShadowDownloads extends ShadowDownloadManager {
        /**
         * Returns one row for the first id in the query: the request's destination as a file URI,
         * its title and its MIME type. This lets the app resolve a finished download.
         */
        @Implementation
        protected Cursor query(DownloadManager.Query query) {
            ShadowRequest request = shadowOf(getRequest(shadowOf(query).getIds()[0]));
            MatrixCursor cursor = new MatrixCursor(new String[]{DownloadManager.COLUMN_LOCAL_URI, DownloadManager.COLUMN_TITLE, DownloadManager.COLUMN_MEDIA_TYPE});
            cursor.addRow(new Object[]{Uri.fromFile(new File(request.getDestination().getPath())).toString(), request.getTitle(), request.getMimeType()});
            return cursor;
        }
    }

    @Subscribe
    public void onClient(ClientEvent e) { client.add(e.getPayload()); }

    @Subscribe
    public void onBifocal(BifocalEvent e) { bifocal.add(e.getPayload()); }

    @Before
    public void setUp() {
        // The application is taken through NautilusApp's own instance accessor, and the test
        // registers on the bus before any activity exists.
        app = NautilusApp.getInstance();
        // The log file is cached statically; an earlier test's one is gone
        DiagnosticLog.clearLog();
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() throws Exception {
        EventBus bus = EventBus.getDefault();
        // The activity is null when a test did not launch one, and each object is unregistered
        // only if it is registered.
        for (Object o : new Object[]{this, app, activity}) {
            if (o != null && bus.isRegistered(o)) bus.unregister(o);
        }
        AuthFragment.reset();
        // Caches that hold the previous test's files directory
        DiagnosticLog.clearLog();
        staticField(PlayerPrefs.class, "prefs").set(null, null);
        ((Map<?, ?>) staticField(FileProvider.class, "sCache").get(null)).clear();
    }

    /**
     * Opens a private static field for reading and writing; a renamed field fails here with
     * NoSuchFieldException.
     */
    private static Field staticField(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private Activity_Main launch(Intent intent) {
        // setup() runs the activity through create, start, resume and visible, so its fragments
        // and web views exist on return.
        controller = Robolectric.buildActivity(Activity_Main.class, intent).setup();
        activity = controller.get();
        return activity;
    }

    private WebView webView(Fragment fragment) {
        // The WebView is the first child of the fragment's root view group.
        return (WebView) ((ViewGroup) fragment.getView()).getChildAt(0);
    }

    private WebView clientView() {
        return webView(activity.getSupportFragmentManager().findFragmentById(R.id.clientView));
    }

    /** Sends a message as the page does, then lets the bridge executor and the main looper run. */
    private void send(String json) throws Exception {
        WebBridge bridge = (WebBridge) shadowOf(clientView()).getJavascriptInterface("BRIDGE");
        bridge.clientToShellAsJSON(json);
        settle();
    }

    /**
     * Waits for one empty bridge task and then runs only what is already due on the main looper;
     * unlike a clock advance, delayed work stays pending.
     */
    private void settle() throws Exception {
        app.bridge.executor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the first message with that name, or null, so repeated replies after the first are
     * ignored.
     */
    private static JSONObject find(List<JSONObject> list, String name) {
        for (JSONObject m : list) if (m.optString("name").equals(name)) return m;
        return null;
    }

    /**
     * Pops the next started activity intent from the application shadow; null when nothing was
     * launched since the last call.
     */
    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    // Launch, navigation and the views
    @Test
    public void launchShowsClientViewAndDeepLinkGoesToPath() throws Exception {
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://nautilus.localhost/title/42")));
        WebView view = clientView();
        // Launching loads the href resource URL, not the deep link; the link's path is sent later
        // as nav:go.
        assertEquals(app.getString(R.string.href), shadowOf(view).getLastLoadedUrl());
        // The activity's client view uses the app's single bridge instance.
        assertSame(app.bridge, shadowOf(view).getJavascriptInterface("BRIDGE"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.clientFragment).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.bifocalFragment).getVisibility());
        // nav:go is held until the page is ready
        assertNull(find(client, "nav:go"));
        send("{\"name\":\"environment:ready\",\"dest\":\"shell\"}");
        assertEquals("/title/42", find(client, "nav:go").getString("path"));
    }

    @Test
    public void widgetShortcutAndSearchIntentsNavigate() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        send("{\"name\":\"environment:ready\",\"dest\":\"shell\"}");
        // Widget and shortcut extras on a new intent become navigation messages to the page.
        controller.newIntent(new Intent(Intent.ACTION_MAIN).putExtra("widget", "true"));
        assertNotNull(find(client, "nav:title"));
        controller.newIntent(new Intent(Intent.ACTION_MAIN).putExtra("shortcut", "library"));
        controller.newIntent(new Intent(Intent.ACTION_MAIN).putExtra("shortcut", "nav:library"));
        // Only the outcome is checked here: no message is named library, and nav:library does
        // arrive.
        assertNull(find(client, "library"));
        assertNotNull(find(client, "nav:library"));
        // A search action's query is passed on as nav:search.
        controller.newIntent(new Intent("com.google.android.gms.actions.SEARCH_ACTION").putExtra(SearchManager.QUERY, "whales"));
        assertEquals("whales", find(client, "nav:search").getString("query"));
    }

    @Test
    public void backAsksThePageAndFinishesOnNoop() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        send("{\"name\":\"environment:ready\",\"dest\":\"shell\"}");
        // Back is handed to the page as nav:back rather than finishing the activity at once.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertNotNull(find(client, "nav:back"));
        assertFalse(activity.isFinishing());
        // The page answers nav:back:noop when it has nowhere to go back, and only then does the
        // activity finish.
        send("{\"name\":\"nav:back:noop\",\"dest\":\"shell\"}");
        assertTrue(activity.isFinishing());
        // an auth view asked for while finishing is not made
        send("{\"name\":\"auth:view:open\",\"dest\":\"shell\",\"url\":\"http://127.0.0.1:8480/signin\"}");
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("fragAuth"));
    }

    @Test
    public void shellMessagesSwapViewsAndLoadPages() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        // Reveal and conceal swap which of the two fragments is visible; the other becomes
        // INVISIBLE.
        send("{\"name\":\"bifocal:view:reveal\",\"dest\":\"shell\"}");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bifocalFragment).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.clientFragment).getVisibility());
        send("{\"name\":\"bifocal:view:conceal\",\"dest\":\"shell\"}");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.clientFragment).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.bifocalFragment).getVisibility());

        // The client's size is sent to the bifocal view, with dest set to bifocal.
        send("{\"name\":\"client:dimensions\",\"dest\":\"shell\"}");
        JSONObject dims = find(bifocal, "client:dimensions");
        assertEquals("bifocal", dims.getString("dest"));
        assertTrue(dims.has("width") && dims.has("height"));

        // environment:launch loads the environment_url resource into the client view.
        send("{\"name\":\"environment:launch\",\"dest\":\"shell\"}");
        assertEquals(app.getString(R.string.environment_url), shadowOf(clientView()).getLastLoadedUrl());

        // A load failure makes the client view load local data in place of a URL.
        send("{\"name\":\"client:view:failure\",\"dest\":\"shell\",\"error\":\"offline\"}");
        assertNotNull(shadowOf(clientView()).getLastLoadData());
    }

    // Date picker
    @Test
    public void datePickerAnswersWithPickedDate() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        // A request opens a date picker set to the given date.
        send("{\"name\":\"ui:datepicker:request\",\"dest\":\"shell\",\"field\":\"dob\",\"date\":\"2020-05-17\"}");
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // A second request while open moves the same dialog and answers for the newest field
        send("{\"name\":\"ui:datepicker:request\",\"dest\":\"shell\",\"field\":\"start\",\"date\":\"2021-01-02\"}");
        assertSame(dialog, ShadowDialog.getLatestDialog());
        // The date is not changed before the click, so the answer carries the second request's
        // date.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject answer = find(client, "ui:datepicker:response");
        assertEquals("start", answer.getString("field"));
        assertEquals("2021-01-02", answer.getString("date"));
    }

    // OAuth
    @Test
    public void oauthOpensCustomTabAndReportsCallback() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        // The OAuth URL opens in an external VIEW intent.
        send("{\"name\":\"ui:oauth:request\",\"dest\":\"shell\",\"url\":\"http://127.0.0.1:8480/oauth\"}");
        Intent tab = nextStarted();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals("http://127.0.0.1:8480/oauth", tab.getDataString());
        // Returning through the callback scheme reports the full URL, query included.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("nautilus-oauth://done?code=7")));
        assertEquals("nautilus-oauth://done?code=7", find(client, "ui:oauth:callback").getString("url"));
        assertNull(find(client, "ui:oauth:canceled"));
    }

    @Test
    public void oauthReturnWithoutCallbackOrUrlIsCanceled() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        String request = "{\"name\":\"ui:oauth:request\",\"dest\":\"shell\",\"url\":\"http://127.0.0.1:8480/oauth\"}";
        send(request);
        assertNotNull(nextStarted());
        // Pausing and resuming with no callback intent in between counts as a canceled sign-in.
        controller.pause().resume();
        assertNotNull(find(client, "ui:oauth:canceled"));
        // A request without a url launches nothing and cancels the pending one
        client.clear();
        send(request);
        // Discards the intent started for the second request, so the check below sees only what
        // the URL-less request starts.
        nextStarted();
        send("{\"name\":\"ui:oauth:request\",\"dest\":\"shell\"}");
        assertNull(nextStarted());
        assertNotNull(find(client, "ui:oauth:canceled"));
    }

    // Geolocation
    @Test
    public void geolocationNeedsPermissionThenSendsCoordinates() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        // Without the location permission and without authorize, the reply only says authorization
        // is required and no prompt is shown.
        send("{\"name\":\"geolocation:coordinates\",\"dest\":\"shell\"}");
        assertEquals("required", find(client, "geolocation:coordinates").getString("authorization"));

        client.clear();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = app.getSystemService(LocationManager.class);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(52.5);
        fix.setLongitude(13.4);
        // Every provider gets the same last fix, so any provider the app queries returns 52.5 and
        // 13.4.
        for (String p : lm.getAllProviders()) shadowOf(lm).setLastKnownLocation(p, fix);
        send("{\"name\":\"geolocation:coordinates\",\"dest\":\"shell\"}");
        JSONObject coords = find(client, "geolocation:coordinates");
        assertEquals(52.5, coords.getDouble("latitude"), 0.001);
        assertEquals(13.4, coords.getDouble("longitude"), 0.001);
    }

    @Test
    public void geolocationFailures() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        // authorize prompts; a refusal is reported
        send("{\"name\":\"geolocation:coordinates\",\"dest\":\"shell\",\"authorize\":true}");
        // The prompt asks for coarse location only.
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // A denial is fed back with the request code the activity used, as the platform would.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
            new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("authorization denied", find(client, "geolocation:coordinates").getString("failure"));

        client.clear();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = app.getSystemService(LocationManager.class);
        // With every provider disabled, the reply reports location services disabled, even though
        // the permission is granted.
        for (String p : lm.getAllProviders()) shadowOf(lm).setProviderEnabled(p, false);
        send("{\"name\":\"geolocation:coordinates\",\"dest\":\"shell\"}");
        assertEquals("location services disabled", find(client, "geolocation:coordinates").getString("failure"));
    }

    // Sharing and email
    @Test @Config(shadows = ShadowDownloads.class)
    public void shareUrlAndFileStartTheChooser() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        // A shared URL becomes a chooser that wraps the share intent.
        send("{\"name\":\"nav:share:url\",\"dest\":\"shell\",\"title\":\"Moby\",\"subtitle\":\"Dick\",\"url\":\"http://127.0.0.1:8480/b/1\"}");
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("http://127.0.0.1:8480/b/1", share.getStringExtra(Intent.EXTRA_TEXT));
        // The subject joins title and subtitle with a spaced hyphen: Moby and Dick give Moby -
        // Dick.
        assertEquals("Moby - Dick", share.getStringExtra(Intent.EXTRA_SUBJECT));

        // The file's data is sent Base64-encoded, as the page does.
        String data = Base64.encodeToString("hello".getBytes(), Base64.NO_WRAP);
        send("{\"name\":\"nav:share:file\",\"dest\":\"shell\",\"title\":\"Notes\",\"filename\":\"notes.txt\",\"data\":\"" + data + "\"}");
        share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        // The written file is exposed through the app's FileProvider authority, not as a plain
        // file URI.
        assertEquals(app.getString(R.string.file_provider_authority), stream.getAuthority());
        // Files are written under the external Documents directory in the shared_folder subfolder.
        File written = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), app.getString(R.string.shared_folder) + "/notes.txt");
        assertEquals("hello", new String(Files.readAllBytes(written.toPath())));

        // Without data the file is downloaded from its url into the same folder instead
        send("{\"name\":\"nav:share:file\",\"dest\":\"shell\",\"title\":\"Book\",\"filename\":\"My Book.pdf\",\"url\":\"http://127.0.0.1:8480/b.pdf\"}");
        // With a URL and no data, no chooser starts yet; one download request is queued instead.
        assertNull(nextStarted());
        assertEquals(1, shadowOf(app.getSystemService(DownloadManager.class)).getRequestCount());
        DownloadManager.Request request = shadowOf(app.getSystemService(DownloadManager.class)).getRequest(0);
        assertEquals("http://127.0.0.1:8480/b.pdf", shadowOf(request).getUri().toString());
        // The download's destination keeps the filename as given, space included, in the same
        // shared folder.
        assertEquals(new File(written.getParentFile(), "My Book.pdf").getPath(), shadowOf(request).getDestination().getPath());
        // once it is downloaded, the file is shared
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, shadowOf(request).getId()));
        shadowOf(Looper.getMainLooper()).idle();
        share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        // The shared file's type is the MIME type recorded on the download request.
        assertEquals("application/pdf", share.getType());
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class).getPath().endsWith("/My Book.pdf"));
    }

    @Test
    public void emailAndDiagnosticsLogStartTheMailChooser() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        // The mail intent has type message/rfc822, with the recipient as an array and the body as
        // text.
        send("{\"name\":\"email:send\",\"dest\":\"shell\",\"to\":\"help@127.0.0.1\",\"subject\":\"Hi\",\"body\":\"Text\"}");
        Intent mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("message/rfc822", mail.getType());
        assertEquals("help@127.0.0.1", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Text", mail.getStringExtra(Intent.EXTRA_TEXT));

        // The diagnostics log is copied to log.txt in the shared folder and attached for the
        // recipient from resources.
        send("{\"name\":\"diagnostics:log:email\",\"dest\":\"shell\"}");
        mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(app.getString(R.string.diagnostics_recipient), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        Uri log = mail.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertTrue(log.getPath().endsWith("/log.txt"));
        File attached = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), app.getString(R.string.shared_folder) + "/log.txt");
        // setUp cleared the log, so its content here comes from this test's run.
        assertTrue(new String(Files.readAllBytes(attached.toPath())).contains("Log start"));
    }

    // Store review
    @Test
    public void storeReviewOpensListingOnlyWithAStore() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        // With nothing that resolves the store query, the review request starts nothing.
        send("{\"name\":\"feedback:store:review\",\"dest\":\"shell\"}");
        assertNull(nextStarted());

        // A resolver entry for the market search intent makes a store present; its package name is
        // the one the listing intent targets.
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "com.android.vending.AssetBrowserActivity";
        store.activityInfo.applicationInfo = new ApplicationInfo();
        store.activityInfo.applicationInfo.packageName = "com.android.vending";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
            new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=foo")), store);
        send("{\"name\":\"feedback:store:review\",\"dest\":\"shell\"}");
        Intent listing = nextStarted();
        // The listing URI is built from the app's own package name.
        assertEquals("market://details?id=" + app.getPackageName(), listing.getDataString());
        assertEquals("com.android.vending", listing.getComponent().getPackageName());

        // The review API has no Play Store to answer here: its failure launches nothing
        send("{\"name\":\"feedback:store:rate\",\"dest\":\"shell\"}");
        assertNull(nextStarted());
    }

    // Auth view
    @Test
    public void authViewOpensRevealsGoesBackAndHides() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        // Opening creates the auth fragment, tagged fragAuth, and loads the URL, but leaves it
        // hidden until it is revealed.
        send("{\"name\":\"auth:view:open\",\"dest\":\"shell\",\"url\":\"http://127.0.0.1:8480/signin\"}");
        AuthFragment auth = (AuthFragment) activity.getSupportFragmentManager().findFragmentByTag("fragAuth");
        WebView view = webView(auth);
        assertEquals("http://127.0.0.1:8480/signin", shadowOf(view).getLastLoadedUrl());
        assertFalse(auth.isVisible());

        send("{\"name\":\"auth:view:reveal\",\"dest\":\"shell\"}");
        assertTrue(auth.isVisible());
        // Revealing the auth view pauses the client view's WebView.
        assertTrue(shadowOf(clientView()).wasOnPauseCalled());
        // With history in the auth view, back goes back once there instead of reaching the page.
        shadowOf(view).setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(view).getGoBackInvocations());

        send("{\"name\":\"auth:view:conceal\",\"dest\":\"shell\"}");
        assertFalse(auth.isVisible());
        send("{\"name\":\"auth:view:reveal\",\"dest\":\"shell\"}");
        // Clear hides the auth view and marks the fragment for removal on pause.
        send("{\"name\":\"auth:view:clear\",\"dest\":\"shell\"}");
        assertFalse(auth.isVisible());
        assertTrue(auth.removeOnPause);
    }

    @Test
    public void backInAuthViewWithoutHistoryConcealsIt() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        send("{\"name\":\"auth:view:open\",\"dest\":\"shell\",\"url\":\"http://127.0.0.1:8480/signin\"}");
        send("{\"name\":\"auth:view:reveal\",\"dest\":\"shell\"}");
        AuthFragment auth = (AuthFragment) activity.getSupportFragmentManager().findFragmentByTag("fragAuth");
        // With no history in the auth view, back conceals the auth view and does not finish the
        // activity.
        shadowOf(webView(auth)).setCanGoBack(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        settle();
        assertFalse(auth.isVisible());
        assertFalse(activity.isFinishing());
    }
}

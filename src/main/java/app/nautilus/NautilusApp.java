/*
 * Application-wide hub for a reader and audio player that is built around two WebViews: a visible
 * client page and a hidden bifocal page. onCreate wires the shared services, binds the media
 * library service, registers for EventBus events, settings changes, network changes and power-save
 * changes, and restores the last title and book request from PlayerPrefs. EventBus events and
 * client messages are turned into JavaScript that runs on the matching view on the main thread.
 * State for the current title and open book lives here and is mirrored to PlayerPrefs and the
 * home-screen widget. Network changes are debounced, deduplicated and pushed to the client page.
 */
package app.nautilus;

import app.settings.SettingsObserver;

import app.roster.Roster;

import app.store.ConfigEntry;

import app.bridge2.AssetResourceReader;
import app.bridge2.DateFormatter;
import app.bridge2.DiagnosticLog;
import app.bridge2.ErrorInfo;
import app.bridge2.PlayerPrefs;
import app.bridge2.SpeechProxy;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.os.HandlerCompat;
import androidx.lifecycle.MutableLiveData;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.brivavan.mobile.android.nautilus.NautilusAppWidgetProvider;
import com.brivavan.mobile.android.nautilus.R;
import com.brivavan.mobile.android.nautilus.audio.NautilusMediaLibraryService;
import com.brivavan.mobile.android.nautilus.data.TitleMetadata;

import java.net.CookieHandler;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import notifications.NotificationPermissionReporter;
import app.store.DataStore;
import app.book.OpenBook;
import app.bridge.BifocalEvent;
import app.bridge.ClientEvent;
import app.bridge.WebBridge;
import app.roster.RosterManager;
import app.roster.RosterResourceHandler;

/**
 * Abstract Application subclass whose onCreate publishes the instance, so getInstance returns null
 * until the process has started this object.
 */
public abstract class NautilusApp extends Application {

    /**
     * Set in onCreate and read by runnables on the bridge executor and on the handler, which have
     * no direct reference to the app.
     */
    private static NautilusApp instance;

    public DataStore store;
    public WebBridge bridge;
    public NotificationPermissionReporter notificationReporter;
    public RosterManager rosterManager;
    public RosterResourceHandler rosterResources;
    public NautilusMediaLibraryService mediaService;
    public TitleMetadata currentTitle;
    public OpenBook currentRequest;
    /**
     * Loads the R.string.href page when created. It is reused across activities by detaching it
     * and attaching it again.
     */
    private ScriptWebView clientWebView;
    /**
     * Starts on about:blank and only receives a real page through handleBifocalRequest.
     */
    private ScriptWebView hiddenWebView;

    public boolean initialized = false;
    public boolean inBackground = false;
    public boolean hasPendingWork = false;
    public int insetTop, insetBottom, insetLeft, insetRight;
    /**
     * Shared by both retry sources. Each delayed retry increments it, and it returns to 0 once it
     * goes past maxRetries. The delay of the next retry is retryDelayMs times the count at the
     * time of posting, so a third attempt waits 500 * 2 = 1000 ms.
     */
    int retryCount = 0;
    int maxRetries = 3;
    int retryDelayMs = 500;
    /**
     * Used only as a Handler token, so removeCallbacksAndMessages(retryToken) clears pending
     * retries and leaves the handler's other work alone.
     */
    private final Object retryToken = new Object();
    public int sessionCount = 0;
    public int errorCount = 0;
    public int pendingCount = 0;
    public int failureCount = 0;

    private Vibrator vibrator;
    private ConnectivityManager connectivityManager;

    /**
     * Built on the main looper in onCreate. It runs the delayed media-key dispatch and receives
     * flushPending calls on each reported network change.
     */
    public NautilusHandler mainHandler;
    private WebViewCookieHandler cookieHandler;

    /**
     * Lazily read from the store by getChipId. Stays null after a failed read, and clearChipId
     * forces a fresh read.
     */
    private String chipId = null;
    private String installId = null;
    /**
     * The last network:info JSON sent to the client. onNetworkChanged compares it by string to
     * drop repeats.
     */
    private JSONObject lastNetworkInfo = null;

    /**
     * Null until the first title:list:playable reply arrives. Replaced as a whole list on each
     * reply, and searched by the findTitleBy methods.
     */
    public MutableLiveData<List<TitleMetadata>> titleList = new MutableLiveData<>();
    public SpeechProxy session;
    /**
     * A media button press held until the service binds. onServiceConnected delivers it once and
     * then clears it.
     */
    public KeyEvent pendingKeyEvent = null;

    /**
     * Debounce delay in milliseconds between a connectivity signal and the refresh it triggers.
     */
    private int delayMs = 500;
    private int reservedValue = 2728348;
    boolean loaded = false;
    /**
     * Created during construction of the Application, which happens on the main thread, so
     * runnables posted here may touch the WebViews.
     */
    public Handler handler = new Handler();

    /**
     * Calls onNetworkChanged without force. If several signals post this in a row, only the first
     * run that sees new info sends anything, and the later runs return early.
     */
    private Runnable delayedRefresh = new Runnable() {
        @Override
        public void run() {
            onNetworkChanged(false);
        }
    };

    /**
     * Connectivity receiver used before Android P. It only schedules the debounced refresh.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) {
            handler.postDelayed(delayedRefresh, delayMs);
        }
    };

    /**
     * A power-save mode change resends platform traits to both pages, but only while the app is in
     * the foreground.
     */
    private BroadcastReceiver powerSaveReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) {
            if (!inBackground) {
                bridge.sendPlatformTraits(null, "client", null);
                bridge.sendPlatformTraits(null, "bifocal", null);
            }
        }
    };

    /**
     * Receives the binding started by bindMediaService. mediaService is assigned only when the
     * binder is the service's local binder.
     */
    private ServiceConnection mediaConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName className, IBinder service) {
            DiagnosticLog.logMessage(0, "MediaService connected");
            // A binder of another type leaves mediaService null, so a later bindMediaService call
            // will try again.
            if (!(service instanceof NautilusMediaLibraryService.LocalBinder)) return;
            mediaService = ((NautilusMediaLibraryService.LocalBinder)service).getService();

            // Handle any event that occurred before this point.
            if (pendingKeyEvent != null) {
                mediaService.handleMediaButton(pendingKeyEvent);
                pendingKeyEvent = null;
            }
        }
        // Only logs. The mediaService reference is kept after a disconnect.
        @Override public void onServiceDisconnected(ComponentName className) {
            DiagnosticLog.logMessage(0, "MediaService disconnected");
        }
    };

    /**
     * Handles events posted to EventBus for the hidden page. Events with any other dest are
     * ignored. The script is evaluated through the handler because WebView calls must run on the
     * main thread. If the hidden view does not exist yet, the event is dropped.
     */
    @Subscribe
    public void onEvent(BifocalEvent e) {
        if (e != null && e.getDest().equals("bifocal")) {
            final String script = e.toScript();
            if (isDebuggable()) {
                Log.i("nautilus", "APP BIFOCAL SEND: " + script);
            }
            if (script != null && hiddenWebView != null) {
                handler.post(new Runnable() {
                    @Override public void run() {
                        hiddenWebView.evaluateJavascript(script, null);
                    }
                });
            }
        }
    }

    /**
     * Counterpart of the bifocal handler for the client page. onNetworkChanged also calls it
     * directly instead of going through EventBus.
     */
    @Subscribe
    public void onEvent(ClientEvent e) {
        if (e != null && e.getDest().equals("client")) {
            final String script = e.toScript();
            if (isDebuggable()) {
                Log.i("nautilus", "APP CLIENT SEND: " + script);
            }
            if (script != null && clientWebView != null) {
                handler.post(new Runnable() {
                    @Override public void run() {
                        clientWebView.evaluateJavascript(script, null);
                    }
                });
            }
        }
    }

    public static boolean isDebuggable() {
        return true;
    }

    /**
     * Sends a synthetic eject key to the player, and only when a player is prepared.
     * setCurrentTitle reaches this through postDispatchMediaKey.
     */
    private void dispatchMediaKey() {
        if (mediaService != null && mediaService.isPlayerPrepared()) {
            mediaService.handleMediaButton(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_EJECT));
        }
    }

    /**
     * Asks the client page for the playable titles and subscribes to later updates. The reply with
     * the same name is parsed in handleClientMessage. A JSON failure is logged as 7006 and nothing
     * is sent.
     */
    public void requestPlayableTitles() {
        try {
            JSONObject request = new JSONObject();
            request.put("name", "title:list:playable");
            request.put("subscribe", true);
            request.put("dest", "client");
            bridge.routeMessage(request);
        } catch (JSONException je) {
            DiagnosticLog.logException(7006, je);
        }
    }

    /**
     * One-time upgrade steps keyed on the version stored in PlayerPrefs. The new version is stored
     * after the checks whether or not a step ran. For example, a stored 110000 skips the dewey
     * step and releases the title-map rosters only if the device is online at that moment; if it
     * is offline, the step is not tried again.
     */
    private void runMigrations() {
        try {
            NautilusApp app = this;
            PackageInfo pInfo = getPackageManager().getPackageInfo(app.getPackageName(), 0);
            Long oldVersion = PlayerPrefs.getVersion(app);
            // versionCode is the only version field before Android P, and getLongVersionCode is
            // used from P on.
            Long newVersion = (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
                ? pInfo.versionCode
                : pInfo.getLongVersionCode();

            if (oldVersion < 108000) {
                // Release cached "dewey" rosters from versions before 108000
                List<Roster> records = app.store.findRosters("dewey", true);
                if (records != null) {
                    for (Roster r : records) {
                        r.release(app);
                    }
                }
            }

            if (oldVersion < 118000 && isNetworkConnected()) {
                // Release the cached title map from versions before 118000 while online
                List<Roster> records = app.store.findRosters("title-map", true);
                if (records != null) {
                    for (Roster r : records) {
                        r.release(app);
                    }
                }
            }

            // Written last, so a failure in an earlier step jumps to the catch and leaves the old
            // version stored for the next launch.
            PlayerPrefs.setVersion(app, newVersion);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static NautilusApp getInstance() { return instance; }

    public boolean isMediaPlaying() {
        return mediaService != null && mediaService.isPlaying();
    }

    /**
     * Reads an HTML asset and loads it as base64 data, so characters such as # and % in the markup
     * are not read as URL syntax. A missing asset is logged as 7003 with its name, and the view is
     * left unchanged.
     */
    public void loadEncodedHtml(WebView view, String assetName) {
        String html = AssetResourceReader.readAssetString(assetName);
        if (html != null) {
            String encoded = Base64.encodeToString(html.getBytes(), Base64.DEFAULT);
            view.loadData(encoded, "text/html; charset=utf-8", "base64");
        } else {
            DiagnosticLog.logMessage(7003, assetName);
        }
    }

    /**
     * Rebuilds the open-book request from the saved URL on the bridge executor. setCurrentRequest
     * ignores a request that has no bank scope.
     */
    public void loadCurrentTitle() {
        bridge.executor.execute(new Runnable() {
            public void run() {
                String url = PlayerPrefs.getBookUrl(NautilusApp.getInstance());
                if (url != null) {
                    setCurrentRequest(new OpenBook(url));
                }
            }
        });
    }

    /**
     * Restores the title from PlayerPrefs if memory has none, reloads the saved request when it is
     * missing or unusable, and then either prepares the audiobook in the media service or sends it
     * an error event. Any failure is logged as 7013.
     */
    public void refreshTitleState() {
        bridge.executor.execute(new Runnable() {
            public void run() {
                try {
                    NautilusApp app = NautilusApp.getInstance();

                    if (currentTitle == null) {
                        app.currentTitle = PlayerPrefs.getTitleMetadata(app);
                    }

                    if (app.currentTitle != null && (currentRequest == null ||
                            currentRequest.isUsable() == false)) {
                        // Only queues work on the executor, so the checks below still see the
                        // request that was current before this call.
                        loadCurrentTitle();
                    }

                    if (app.currentRequest != null && app.currentRequest.isAudiobook()) {
                        if (app.mediaService != null) {
                            if (app.currentRequest.isUsable()) {
                                mediaService.prepare(app.currentRequest,
                                    NautilusMediaLibraryService.MediaType.SHELL);
                            } else {
                                mediaService.sendAudioProxyEvent("error");
                            }
                        }
                    }
                } catch (Throwable error) {
                    DiagnosticLog.logException(7013, error);
                }
            }
        });
    }

    /**
     * Schedules a reload after a view fails to load. A client page with no URL falls back to
     * R.string.href. After maxRetries attempts, the client shows the troubleshooting page and logs
     * the state, while other sources report a view failure to the client.
     */
    public void retryLoad(final String source, final WebView webView,
        final ErrorInfo error, final String url
    ) {
        // Retry only while the view still shows the failing URL, one of the encoded placeholder
        // pages (data:), or a blank page. If it has moved elsewhere, or the failing URL names an
        // error, the retry is dropped. Without a failing URL it always goes ahead.
        String currentUrl = webView.getUrl();
        if (currentUrl != null && url != null &&
            currentUrl.startsWith(url) == false &&
            currentUrl.startsWith("data:") == false &&
            currentUrl.equals("about:blank") == false &&
            url.contains("error") == false) {

            return;
        }
        // The placeholder is a data: URL, so a retryLoad for the same failure that arrives while
        // it is showing still passes the check above.
        loadEncodedHtml(webView, "retrying.html");
        // Only an earlier retry is dropped; other callbacks on the shared handler stay queued.
        handler.removeCallbacksAndMessages(retryToken);
        HandlerCompat.postDelayed(handler, new Runnable() {
            @Override public void run() {
                // With maxRetries 3, attempts 1 to 3 reload and the fourth gives up. Giving up
                // resets the count, so the next failure starts a new cycle.
                retryCount++;
                if (source.equals("client")) {
                    if (retryCount <= maxRetries && url != null) {
                        webView.loadUrl(url);
                    } else if (retryCount <= maxRetries) {
                        webView.loadUrl(getString(R.string.href));
                    } else {
                        retryCount = 0;
                        loadEncodedHtml(webView, "troubleshooting.html");
                        DiagnosticLog.logMessage(4016, String.format(
                            "Troubleshooting displayed. Connected: %s; Client: %s; Error: %s; URL: %s; cachePath: %s",
                            instance.isNetworkConnected(),
                            rosterManager.describeClientRoster(),
                            (error != null) ? error.toString() : "",
                            url, rosterManager.getResponseDirPath()
                        ));
                    }
                } else {
                    if (retryCount <= maxRetries && url != null) {
                        webView.loadUrl(url);
                    } else {
                        retryCount = 0;
                        postViewFailure(source, error, url);
                    }
                }
            }
        }, retryToken, retryDelayMs * retryCount);
    }

    /**
     * Tags the message for the client page and posts it through EventBus, where
     * onEvent(ClientEvent) runs it in clientWebView. A JSON error drops the message silently.
     */
    public void postToClient(JSONObject json) {
        if (json != null) {
            try {
                json.put("dest", "client");
                EventBus.getDefault().post(new ClientEvent(json));
            } catch (JSONException je) {
                /* do nothing */
            }
        }
    }

    /**
     * Reloads the client start page on the main thread. Does nothing if the view has not been
     * created.
     */
    public void reloadClient() {
        handler.post(new Runnable() {
            @Override public void run() {
                if (clientWebView != null) {
                    clientWebView.loadUrl(getString(R.string.href));
                }
            }
        });
    }

    public void scheduleTitleRequest() {
        try {
            // Runs on the bridge executor: the views are made on the main thread, before the request.
            if (instance.inBackground == false) {
                handler.post(() -> instance.ensureWebViews());
            }
            // If the bridge is not ready yet, the request waits 3000 ms. Otherwise it is queued at
            // once, after the view creation posted above.
            handler.postDelayed(() -> requestPlayableTitles(),
                (instance.bridge.isReady()) ? 0 : 3000
            );
        } catch (Throwable error) {
            error.printStackTrace();
        }
    }

    public void clearChipId() { chipId = null; }

    /**
     * Must run on the main thread. Creates whichever view is missing and tells each one its window
     * is visible, even when no activity holds it.
     */
    public void ensureWebViews() {
        if (clientWebView == null) {
            clientWebView = createClientWebView(null, null, false);
        }
        clientWebView.dispatchWindowVisibilityChanged(View.VISIBLE);
        if (hiddenWebView == null) {
            hiddenWebView = createHiddenWebView(null, null, false);
        }
        hiddenWebView.dispatchWindowVisibilityChanged(View.VISIBLE);
    }

    /**
     * Builds the current network JSON and sends it to the client unless it matches the last one
     * sent; force skips that comparison. After sending, it flushes work held by mainHandler and,
     * when online, reloads a request that has no book title yet.
     */
    public void onNetworkChanged(boolean force) {
        try {
            JSONObject info = buildNetworkInfo();
            if (
                force == false &&
                lastNetworkInfo != null &&
                lastNetworkInfo.toString().equals(info.toString())
            ) {
                return;
            } else {
                if (inBackground == false) {
                    ensureWebViews();
                }
                // Stored only after a change, so the next call compares against what the client
                // actually received.
                lastNetworkInfo = info;
            }

            onEvent(new ClientEvent(info));
            DiagnosticLog.logMessage(2, String.format("[NETWORK] connection: %s, reachable: %s, metered: %s",
                info.opt("connection"), info.optBoolean("reachable"), info.optBoolean("metered")));

            // Defaults to true when the key is absent, which happens when buildNetworkInfo failed
            // before writing it.
            boolean reachable = info.optBoolean("reachable", true);
            mainHandler.flushPending(reachable);
            if (reachable && instance.currentRequest != null && instance.currentRequest.bookTitle == null) {
                instance.loadCurrentTitle();
            }
        } catch (Throwable error) {
            DiagnosticLog.logException(4001, error);
        }
    }

    /**
     * Sends a failure message named after the source, for example bifocal:view:failure.
     * httpStatusCode is included only for codes above zero, and url only when present. Any
     * exception while building or posting is swallowed.
     */
    public void postViewFailure(String source, ErrorInfo error, String url) {
        try {
            JSONObject msg = new JSONObject();
            String name = String.format("%s:view:failure", source);
            msg.accumulate("name", name);
            msg.accumulate("dest", "client");
            if (error != null) {
                int errorCode = error.getCode();
                if (errorCode > 0) {
                    msg.accumulate("httpStatusCode", errorCode);
                }
                if (error.getExceptionType() != null) {
                    msg.accumulate("exceptionCode", error.getExceptionType());
                }
                msg.accumulate("reason", error.getDetail());
            }
            if (url != null) {
                msg.accumulate("url", url);
            }
            EventBus.getDefault().post(new ClientEvent(msg));
            DiagnosticLog.logMessage(4005,
                String.format("%s | status: %s | type: %s | reason: %s | url: %s",
                    name, error.getCode(), error.getExceptionType(), error.getDetail(), url
                ));
        } catch (Throwable e) {
            /* do nothing */
        }
    }

    /**
     * Replaces the open-book request only when it carries a bank scope, and persists its URL. A
     * request with the same scope as the current one keeps the current spine and bookmark
     * position. The method then tries to link the request to a title and refreshes the widget.
     */
    public void setCurrentRequest(OpenBook request) {
        final String bankScope = request.bankScope;
        if (bankScope != null) {
            if (currentRequest != null &&
                    currentRequest.bankScope != null &&
                    currentRequest.bankScope.equals(bankScope)) {
                request.currentSpine = currentRequest.currentSpine;
                request.bookmarkIndex = currentRequest.bookmarkIndex;
            }
            currentRequest = request;
            PlayerPrefs.setBookUrl(instance, request.getUrl());

            if (currentTitle == null && currentRequest.isAudiobook()) {
                // The query string is stripped before matching titles by URL, so a request for
                // a/b?c=1 is looked up as a/b.
                String path = request.getUrl().split("\\?")[0];
                TitleMetadata t = findTitleByPath(path);
                if (t != null) {
                    setCurrentTitle(t);
                }
            }
            if (currentTitle != null && currentTitle.openBook == null && currentRequest.bookTitle != null) {
                // Titles are linked when the book title starts with the title name, ignoring case.
                // For example, a book titled The Sea Around Us matches the title The Sea.
                String bookTitle = currentRequest.bookTitle.toLowerCase(Locale.US);
                String match = currentTitle.title.toLowerCase(Locale.US);
                if (bookTitle.startsWith(match)) {
                    currentTitle.openBook = currentRequest;
                }
            }
            instance.updateAppWidget();
        }
    }

    /**
     * An empty or missing source id clears the title, the request and both stored prefs, then
     * ejects the media. Otherwise the title is stored, linked to its own open book or to a current
     * request whose book title starts with the title name, and the widget is refreshed.
     */
    public void setCurrentTitle(TitleMetadata title) {
        if (title == null || title.sourceId == null || title.sourceId.isEmpty()) {
            currentTitle = null;
            currentRequest = null;
            PlayerPrefs.setTitleMetadata(this, null);
            PlayerPrefs.setBookUrl(this, null);
            postDispatchMediaKey();
        } else {
            // A different title replaces the current one: eject the current media first
            if (currentTitle != null && title.mediaId.equals(currentTitle.getMediaId()) == false) {
                postDispatchMediaKey();
            }
            PlayerPrefs.setTitleMetadata(this, title);
            currentTitle = title;

            if (title.openBook != null) {
                // Hands the title's own request to setCurrentRequest, which may link it back to
                // currentTitle or keep the old request if it has no scope.
                setCurrentRequest(title.openBook);
            } else if (currentRequest != null && currentRequest.bookTitle != null &&
                    currentRequest.bookTitle.toLowerCase(Locale.US).startsWith(currentTitle.title.toLowerCase(Locale.US))) {
                currentTitle.openBook = currentRequest;
            }
            updateAppWidget();
        }
    }

    /**
     * Adds the app title after the message, as in "message: title".
     */
    public void showToast(String message) {
        Toast.makeText(this, String.format("%s: %s", message, getString(R.string.title)),
            Toast.LENGTH_SHORT
        ).show();
    }

    /**
     * Shows a dialog that describes a certificate error and lets the user abort or proceed. The
     * handler parameter shadows the field of the same name, so the buttons act on the SSL handler.
     * Any failure while building the dialog is logged as 4003.
     */
    public void showSslErrorDialog(Activity activity, final WebView webView,
        final SslErrorHandler handler, SslError error
    ) {
        try {
            // Default text for primary errors not listed below and for a null error. Not-yet-valid
            // and date-invalid errors share one message.
            String errors = getString(R.string.ssl_error_invalid);
            String issuedTo = "";
            String issuedBy = "";
            String issuedOn = "";
            String expiresOn = "";
            if (error != null) {
                switch (error.getPrimaryError()) {
                    case SslError.SSL_UNTRUSTED:
                        errors = getString(R.string.ssl_error_untrusted);
                        break;
                    case SslError.SSL_EXPIRED:
                        errors = getString(R.string.ssl_error_expired);
                        break;
                    case SslError.SSL_IDMISMATCH:
                        errors = getString(R.string.ssl_error_mismatch);
                        break;
                    case SslError.SSL_NOTYETVALID:
                        errors = getString(R.string.ssl_error_date);
                        break;
                    case SslError.SSL_DATE_INVALID:
                        errors = getString(R.string.ssl_error_date);
                        break;
                }
                // Certificate fields are read one after another. A failure keeps the values read
                // so far and leaves the rest empty.
                try {
                    issuedTo = error.getCertificate().getIssuedTo().getCName();
                    issuedBy = String.format("%s (%s)",
                        error.getCertificate().getIssuedBy().getOName(),
                        error.getCertificate().getIssuedBy().getCName());
                    issuedOn = DateFormatter.formatIsoDateTime(error.getCertificate().getValidNotBeforeDate());
                    expiresOn = DateFormatter.formatIsoDateTime(error.getCertificate().getValidNotAfterDate());
                } catch (Throwable ignored) {
                    // keep the certificate details read so far
                }
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(activity,
                R.style.AlertDialogTheme);
            builder.setIcon(R.drawable.ic_dialog_warning);
            builder.setTitle(R.string.ssl_warning_title);
            builder.setMessage(R.string.ssl_warning_prompt);
            LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View content = inflater.inflate(R.layout.dialog_ssl_error, null);
            builder.setView(content);

            TextView header = content.findViewById(R.id.header);
            header.setText(errors);
            TextView link = content.findViewById(R.id.link);
            link.setText(String.format("%s %s", getString(R.string.ssl_warning_link), error.getUrl()));
            TextView name = content.findViewById(R.id.issued_to);
            name.setText(String.format("%s %s", getString(R.string.ssl_warning_issued_to), issuedTo));
            TextView authority = content.findViewById(R.id.issued_by);
            authority.setText(String.format("%s %s", getString(R.string.ssl_warning_issued_by), issuedBy));
            TextView when = content.findViewById(R.id.issued_on);
            when.setText(String.format("%s %s - %s", getString(R.string.ssl_warning_validity),
                issuedOn, expiresOn));

            // Abort cancels the load and then steps two entries back in the view's history.
            builder.setNegativeButton(R.string.ssl_warning_abort,new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    if (handler != null) {
                        handler.cancel();
                    }
                    webView.goBackOrForward(-2);
                    dialog.dismiss();
                }
            });
            builder.setPositiveButton(R.string.ssl_warning_proceed,new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    if (handler != null) {
                        handler.proceed();
                    }
                    dialog.dismiss();
                }
            });
            // Dismissing by back press or an outside tap only stops loading; neither cancel nor
            // proceed is called on the SSL handler.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override public void onCancel(DialogInterface dialog) {
                    webView.stopLoading();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();

            // Logged after the dialog is shown, so it records what the user was shown.
            DiagnosticLog.logSslError(error.getUrl(), errors, issuedTo, issuedBy, issuedOn, expiresOn);
        } catch (Throwable e) {
            DiagnosticLog.logException(4003, e);
        }
    }

    /**
     * Broadcasts an explicit update to the widget provider, and only when at least one widget is
     * placed.
     */
    public void updateAppWidget() {
        ComponentName cn = new ComponentName(this, NautilusAppWidgetProvider.class);
        AppWidgetManager am = AppWidgetManager.getInstance(this);
        int[] ids = am.getAppWidgetIds(cn);
        if (ids != null && ids.length > 0) {
            Intent i = new Intent("com.brivavan.widget.update");
            i.setClass(this, NautilusAppWidgetProvider.class);
            sendBroadcast(i);
        }
    }

    /**
     * Maps a haptic name to a waveform of alternating off and on durations in milliseconds that
     * starts with a zero delay. Repeat -1 plays it once. For example, success is 25 ms on, 80 off,
     * 25 on. Unknown names, a null name or a device without a vibrator do nothing.
     */
    public void playHaptic(String haptic) {
        if (haptic != null && vibrator != null && vibrator.hasVibrator()) {
            long pattern[] = null;
            switch (haptic) {
                case "haptic:impact:light":
                    pattern = new long[] {0, 25};
                    break;
                case "haptic:impact:medium":
                    pattern = new long[] {0, 50};
                    break;
                case "haptic:impact:hard":
                    pattern = new long[] {0, 100};
                    break;
                case "haptic:notify:success":
                    pattern = new long[] {0, 25, 80, 25};
                    break;
                case "haptic:notify:warning":
                    pattern = new long[] {0, 25, 120, 100};
                    break;
                case "haptic:notify:error":
                    pattern = new long[] {0, 100, 120, 100};
            }
            if (pattern != null) {
                vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1));
            }
        }
    }

    /**
     * Clears the client view's cache, including disk files, and removes every cookie in the app's
     * CookieManager. The toast is shown from the removal callback. Nothing happens if the client
     * view does not exist.
     */
    public void clearWebCache(final boolean showMessage) {
        if (clientWebView != null) {
            handler.post(new Runnable() {
                @Override public void run() {
                    clientWebView.clearCache(true);
                    CookieManager.getInstance().removeAllCookies((Boolean removed) -> onCookiesRemoved(showMessage, removed));
                }
                private void onCookiesRemoved(boolean showMessage, Boolean removed) {
                    if (showMessage) {
                        showToast(getString(R.string.clear_cache));
                    }
                }
            });
        }
    }

    /**
     * Starts a binding only while no service is connected. BIND_AUTO_CREATE creates the service if
     * needed, and the result arrives in mediaConnection.
     */
    public void bindMediaService() {
        if (mediaService == null) {
            Intent intent = new Intent();
            intent.setClass(this, NautilusMediaLibraryService.class);
            bindService(intent, mediaConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Defers the eject to the main looper so that callers on other threads do not touch the player
     * directly.
     */
    public void postDispatchMediaKey() {
        mainHandler.post(() -> dispatchMediaKey());
    }

    /**
     * Ejects only when the service reports that the given id is the book it is playing.
     */
    public void sendMediaKey(String id) {
        if (mediaService != null && mediaService.isCurrentBook(id)) {
            mediaService.handleMediaButton(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_EJECT));
        }
    }

    /**
     * Returns an empty string if the package lookup fails.
     */
    public String getVersionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Throwable error) {
            // do nothing
        }
        return "";
    }

    /**
     * Reads the persisted install id and creates a random UUID only the first time, so the id
     * stays the same across launches. If the read fails, the value cached in memory is returned,
     * which is null before the first success.
     */
    public String getInstallId() {
        try {
            installId = PlayerPrefs.getEcid(this);
            if (installId == null) {
                installId = UUID.randomUUID().toString();
                PlayerPrefs.setEcid(this, installId);
            }
        } catch (Throwable error) {
            DiagnosticLog.reportError(null, error);
        }
        return installId;
    }

    public boolean isLoaded() { return loaded; }

    /**
     * Reads the first stored entry under the bridge's app name and chip key. An empty result
     * throws inside the try, so the id stays null and is read again on the next call.
     */
    public String getChipId() {
        if (TextUtils.isEmpty(chipId)) {
            try {
                List<ConfigEntry> entries = store.read(bridge.appName, bridge.chipKey);
                chipId = (String) entries.get(0).values.get(bridge.chipKey);
            } catch (Throwable error) {
                DiagnosticLog.reportError(null, error);
            }
        }
        return chipId;
    }

    /**
     * Order matters here: the instance is published first so the static accessor works for
     * everything built below, and the crash hook and install id are set before the services start.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // Crashlytics
        final Thread.UncaughtExceptionHandler crashHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Logs the crash as 900 and then passes it to the handler that was in place before.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                DiagnosticLog.logException(900, e);
                // The handler in place before reports the crash and ends the process.
                if (crashHandler != null) crashHandler.uncaughtException(t, e);
            }
        });
        FirebaseCrashlytics.getInstance().setUserId(getInstallId());

        mainHandler = new NautilusHandler(Looper.getMainLooper());

        store = new DataStore(this);
        bridge = new WebBridge(this);
        notificationReporter = new NotificationPermissionReporter(this);
        rosterManager = new RosterManager(this);
        rosterResources = new RosterResourceHandler(this);
        vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
        connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        bindMediaService();

        // Registration is what makes the onEvent methods receive posted events. Each settings
        // observer watches its whole URI tree and reports on the main looper.
        EventBus.getDefault().register(this);
        SettingsObserver observer = new SettingsObserver(this, new Handler(Looper.getMainLooper()));
        getContentResolver().registerContentObserver(android.provider.Settings.System.CONTENT_URI, true, observer);
        getContentResolver().registerContentObserver(android.provider.Settings.Secure.CONTENT_URI, true, observer);

        CookieManager.getInstance().setAcceptCookie(true);
        // Installed as the process-wide default for java.net connections with an accept-all
        // policy, alongside the WebView cookie manager.
        this.cookieHandler = new WebViewCookieHandler(null, CookiePolicy.ACCEPT_ALL);
        CookieHandler.setDefault(cookieHandler);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            builder.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
            builder.addCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL);
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
            builder.addTransportType(NetworkCapabilities.TRANSPORT_VPN);
            builder.addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET);
            // From Android P, every change to the default network posts the debounced refresh, and
            // the callbacks are delivered on handler.
            connectivityManager.registerDefaultNetworkCallback(
                new ConnectivityManager.NetworkCallback() {
                    @Override public void onAvailable(Network network) {
                        handler.postDelayed(delayedRefresh, delayMs);
                    }
                    @Override public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                        handler.postDelayed(delayedRefresh, delayMs);
                    }
                    @Override public void onLost(Network network) {
                        handler.postDelayed(delayedRefresh, delayMs);
                    }
                },
                handler
            );
        } else {
            // Before P, the legacy connectivity broadcast and the device idle change feed the same
            // debounced refresh.
            IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
            filter.addAction("android.os.action.DEVICE_IDLE_MODE_CHANGED");
            ContextCompat.registerReceiver(this, connectivityReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
        // Registered on every Android version, not exported to other apps.
        IntentFilter filter2 = new IntentFilter("android.os.action.POWER_SAVE_MODE_CHANGED");
        ContextCompat.registerReceiver(this, powerSaveReceiver, filter2, ContextCompat.RECEIVER_NOT_EXPORTED);

        // The title is restored synchronously, while the request is rebuilt later on the bridge
        // executor.
        currentTitle = PlayerPrefs.getTitleMetadata(instance);
        loadCurrentTitle();
        runMigrations();

        bridge.cleanRoster();
        DiagnosticLog.logAppStarted(rosterManager.describeClientRoster());
    }

    /**
     * Builds the network:info message. From Android P it uses the active network's capabilities:
     * internet access counts as reachable, a captive portal forces unreachable, and the transport
     * is picked in the order wifi, cellular, bluetooth, ethernet, vpn. Older APIs, or a network
     * without a recognized transport, fall back to the legacy type. connection is added only when
     * reachable.
     */
    public JSONObject buildNetworkInfo() {
        JSONObject result = new JSONObject();
        NetworkInfo network = connectivityManager.getActiveNetworkInfo();
        boolean connected = network != null && network.isConnected();
        boolean metered = connectivityManager.isActiveNetworkMetered();

        try {
            int connectionName = R.string.connection_unknown;
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
                Network n = connectivityManager.getActiveNetwork();
                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(n);
                connected = (capabilities != null &&
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                );

                if (capabilities != null) {
                    // For example, wifi behind a captive portal yields reachable false and no
                    // connection key, even though the wifi transport is detected.
                    connected = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)
                        ? false : connected;

                    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        connectionName = R.string.connection_wifi;
                    } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        connectionName = R.string.connection_mobile;
                    } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
                        connectionName = R.string.connection_bluetooth;
                    } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                        connectionName = R.string.connection_ethernet;
                    } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                        connectionName = R.string.connection_vpn;
                    }
                }
            }

            if (connectionName == R.string.connection_unknown) {
                // TYPE_DUMMY stands in for having no active network and keeps the unknown name.
                switch ((network != null) ? network.getType() : ConnectivityManager.TYPE_DUMMY) {
                    case ConnectivityManager.TYPE_BLUETOOTH:
                        connectionName = R.string.connection_bluetooth;
                        break;
                    case ConnectivityManager.TYPE_DUMMY:
                        break;
                    case ConnectivityManager.TYPE_ETHERNET:
                        connectionName = R.string.connection_ethernet;
                        break;
                    case ConnectivityManager.TYPE_MOBILE:
                    case ConnectivityManager.TYPE_MOBILE_DUN:
                    case ConnectivityManager.TYPE_MOBILE_HIPRI:
                    case ConnectivityManager.TYPE_MOBILE_MMS:
                    case ConnectivityManager.TYPE_MOBILE_SUPL:
                        connectionName = R.string.connection_mobile;
                        break;
                    case ConnectivityManager.TYPE_VPN:
                        connectionName = R.string.connection_vpn;
                        break;
                    case ConnectivityManager.TYPE_WIFI:
                        connectionName = R.string.connection_wifi;
                        break;
                    case ConnectivityManager.TYPE_WIMAX:
                        connectionName = R.string.connection_wimax;
                        break;

                }
            }

            String connection = getString(connectionName);

            result.accumulate("name", "network:info");
            result.accumulate("dest", "client");
            result.accumulate("reachable", connected);
            result.accumulate("metered", metered);
            if (connected) {
                result.accumulate("connection", connection);
            }
        } catch (Throwable error) {
            // A failure here is logged, and the partly filled object is still returned.
            DiagnosticLog.logException(4006, error);
        }
        return result;
    }

    /**
     * Returns the first title whose id equals the given one, or null when nothing matches or no
     * list has been loaded.
     */
    public TitleMetadata findTitleById(String id) {
        TitleMetadata result = null;
        if (titleList.getValue() != null) {
            for (TitleMetadata title : titleList.getValue()) {
                if (title.id.equals(id)) {
                    result = title;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Compares the full URL exactly. setCurrentRequest passes it a path without the query string.
     */
    public TitleMetadata findTitleByPath(String path) {
        TitleMetadata result = null;
        if (titleList.getValue() != null) {
            for (TitleMetadata title : titleList.getValue()) {
                if (title.url.equals(path)) {
                    result = title;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * The artist key searches authors; any other key searches titles. Matching is a
     * case-insensitive substring test that returns the first hit, and a null query returns null.
     */
    public TitleMetadata findTitleByQuery(String key, String query) {
        TitleMetadata result = null;
        if (titleList.getValue() != null && query != null) {
            for (TitleMetadata title : titleList.getValue()) {
                if (TextUtils.equals(key, MediaStore.EXTRA_MEDIA_ARTIST)) {
                    if (title.author != null &&
                            title.author.toLowerCase(Locale.US).contains(query.toLowerCase(Locale.US))) {
                        result = title;
                    }
                } else if (title.title != null) {
                    if (title.title.toLowerCase(Locale.US).contains(query.toLowerCase(Locale.US))) {
                        result = title;
                    }
                }

                if (result != null) {
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Empty until the client view exists.
     */
    public String getUserAgent() {
        return (clientWebView != null) ? clientWebView.getUserAgent() : "";
    }

    /**
     * Creates the client view if it is missing, or replaces it when recreate is set by destroying
     * the old one first. The same instance is returned and kept in the field.
     */
    public ScriptWebView createClientWebView(Activity activity, View view, boolean recreate) {
        if (clientWebView == null || recreate) {
            if (clientWebView != null) {
                clientWebView.destroy();
            }
            clientWebView = new ScriptWebView(this, false);
            clientWebView.loadUrl(getString(R.string.href));
        }

        // Always detach WebView and re-attach only to supplied Activity
        clientWebView.detach();
        if (activity != null) {
            clientWebView.attach(activity, view);
        }
        return clientWebView;
    }

    /**
     * Same lifecycle as the client view, but built with the true flag and starting from a blank
     * page.
     */
    public ScriptWebView createHiddenWebView(Activity activity, View view, boolean recreate) {
        if (hiddenWebView == null || recreate) {
            if (hiddenWebView != null) {
                hiddenWebView.destroy();
            }
            hiddenWebView = new ScriptWebView(this, true);
            hiddenWebView.loadUrl("about:blank");
        }

        // Always detach WebView and re-attach only to supplied Activity
        hiddenWebView.detach();
        if (activity != null) {
            hiddenWebView.attach(activity, view);
        }
        return hiddenWebView;
    }

    /**
     * Rebuilds the open-book request when a reload is asked for, when no request exists, when the
     * base URL differs, or when the current request is expired, failed or has a query string.
     * Rebuilding stops playback, stores the new request, flushes cookies and either reports the
     * failure or prepares audio. The hidden view then loads the URL if the current request has no
     * error.
     */
    public void handleBifocalRequest(JSONObject message) {
        if (hiddenWebView != null && message != null) {
            String url = message.optString("url");
            String openBookUrl = message.optString("openbookURL");
            boolean reload = message.optBoolean("reload", false);

            if (url != null && openBookUrl != null) {
                if (reload || currentRequest == null || currentRequest.getBaseUrl() == null ||
                        currentRequest.getBaseUrl().equals(url) == false ||
                        currentRequest.isExpired() || currentRequest.getError() != null ||
                        currentRequest.getUrl().contains("?")) {
                    // The bind is asynchronous, so the service may not be connected yet.
                    bindMediaService();
                    if (mediaService != null && mediaService.isPlayerPrepared()) {
                        mediaService.handleStop(null);
                    }
                    OpenBook request = new OpenBook(url, openBookUrl);
                    setCurrentRequest(request);
                    // Flushed after the new request is built, so that the cookies it received are
                    // written out.
                    cookieHandler.flushCookies();

                    // A request that failed has no scope, so setCurrentRequest kept the old one:
                    // the failure is read from the new request.
                    if (request.getError() != null) {
                        postViewFailure("bifocal", request.getError(), openBookUrl);
                    } else if (currentRequest != null && currentRequest.isAudiobook() && mediaService != null) {
                        mediaService.prepare(currentRequest,
                            NautilusMediaLibraryService.MediaType.BIFOCAL);
                    }
                }
            }
            // Posted to the main thread because the hidden WebView may only be driven there.
            if (currentRequest != null && currentRequest.getError() == null) {
                handler.post(new Runnable() {
                    @Override public void run() {
                        hiddenWebView.loadUrl(url);
                    }
                });
            }
        }
    }

    /**
     * Dispatches a message from the client page by name, and ignores unknown names.
     */
    public void handleClientMessage(String name, JSONObject message) {
        switch (name) {
            case "title:list:playable":
                JSONArray array = message.optJSONArray("titles");
                if (array != null) {
                    List<TitleMetadata> titles = new ArrayList<TitleMetadata>();
                    for (int index = 0; index < array.length(); index += 1) {
                        try {
                            // A malformed entry is logged as 7012 and skipped, so the remaining
                            // titles are still published.
                            TitleMetadata t = new TitleMetadata(array.getJSONObject(index));
                            titles.add(t);
                        } catch (Throwable error) {
                            DiagnosticLog.logException(7012, error);
                        }
                    }
                    DiagnosticLog.logMessage(0, "NautilusApp received PlayableTitles: " + titles.size());
                    // postValue is used so this is safe to call off the main thread; observers get
                    // the list on the main thread.
                    titleList.postValue(titles);
                }
                break;
            case "title:info":
                setCurrentTitle(new TitleMetadata(message));
                break;
            case "title:open:background:failure":
                // On the main thread: the player may not be read from the bridge executor.
                handler.post(() -> {
                    try {
                        // Runs only while audio is playing; otherwise the failure is ignored. A
                        // null media service throws here and is logged as 7010.
                        if (mediaService.isPlaying()) {
                            // Background open failed during playback: eject the current media
                            postDispatchMediaKey();
                            String reason = message.optString("reason", "");
                            DiagnosticLog.logMessage(0,
                                String.format("%s %s %s", name,
                                    (message.has("loan")) ? message.getJSONObject("loan").toString() : "",
                                    reason));
                        }
                    } catch (Throwable error) {
                        DiagnosticLog.logException(7010, error);
                    }
                });
                break;
        }
    }

    /**
     * Applies dark mode to whichever views exist. Views created later do not get it from this
     * call.
     */
    public void applyDarkModeToWebViews() {
        if (clientWebView != null) {
            clientWebView.applyDarkMode();
        }
        if (hiddenWebView != null) {
            hiddenWebView.applyDarkMode();
        }
    }

    /**
     * Uses only the legacy NetworkInfo check, so unlike buildNetworkInfo it does not treat a
     * captive portal as offline.
     */
    public boolean isNetworkConnected() {
        NetworkInfo network = connectivityManager.getActiveNetworkInfo();
        return (network != null && network.isConnected());
    }
}

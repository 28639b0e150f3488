/*
 * Connects WebView JavaScript to the Android shell. JavaScript passes JSON strings to
 * clientToShellAsJSON, and messages with dest "shell" go to dispatchMessage. dispatchMessage takes
 * the text before the first colon as the root: roster messages run on a one-thread roster
 * executor, and the rest run on a second one-thread executor through dispatchEvent. dispatchEvent
 * either handles a message here (bank storage, settings intents, shortcuts, dictionary, speech) or
 * reposts it as an EventBus event. Every reply leaves through routeMessage, which posts by dest.
 * The ready, pendingEvent and navPending fields hold client-bound messages until
 * environment:ready, and other fields keep the latest surface and view state for the accessors.
 */
package app.bridge;

import app.nautilus.AuthMode;
import app.nautilus.NautilusApp;

import app.bridge2.DiagnosticLog;
import app.bridge2.PasskeyBridge;
import app.bridge2.PlayerPrefs;
import app.bridge2.ShareHelper;
import app.bridge2.ShellException;
import app.bridge2.SpeechProxy;
import app.bridge2.DeviceStateUtils;
import app.bridge2.ReviewUtils;

import app.store.ConfigEntry;
import notifications.NotificationPermissionReporter;
import org.greenrobot.eventbus.EventBus;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.Icon;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.brivavan.mobile.android.nautilus.R;
import com.brivavan.mobile.android.nautilus.ui.Activity_Main;
import com.brivavan.mobile.android.nautilus.ui.diagnostics.Activity_Diagnostics;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Message bridge between the web client and the Android shell.
 *
 * Messages from JavaScript arrive through clientToShellAsJSON and are routed by their "dest":
 * shell messages are handled here on the bridge executors, client and bifocal messages are
 * handed to the app. Outbound messages are posted on the event bus by routeMessage.
 */
public class WebBridge {

    private final NautilusApp app;
    private final EventBus eventBus;
    /**
     * Divisor that turns the raw music stream volume into a fraction in sendAudioConfig, for
     * example volume 6 of a maximum 15 is reported as 0.4.
     */
    private final int maxVolume;
    /**
     * Lower-cased with Locale.US so the result does not depend on the device locale. It is the
     * only scope that auditRead and auditWrite check for chip and identity consistency.
     */
    public final String appName = NautilusApp.getInstance().getString(R.string.default_client_domain).toLowerCase(Locale.US);

    /**
     * Key inside the appName scope. A bank:write of this key or identityKey is audited before it
     * is saved.
     */
    public final String chipKey = "sentry.chip";
    private final String identityKey = "sentry.identity";
    /**
     * Set true by environment:ready and never set back to false here. While it is false,
     * sendToClient and goToPendingPath queue their output instead of sending it.
     */
    private boolean ready = false;
    /**
     * Written on every sendPlatformTraits call; true when the call had no display areas.
     */
    private boolean plainTraits = false;
    /**
     * A single thread runs roster messages one at a time in arrival order, apart from other shell
     * messages, so a slow roster task does not hold up the rest.
     */
    private final ExecutorService rosterExecutor = Executors.newFixedThreadPool(1);
    /**
     * A single thread runs all non-roster shell messages in arrival order, so state such as ready
     * and viewMode is changed by one thread at a time from this path.
     */
    public final ExecutorService executor = Executors.newFixedThreadPool(1);
    /**
     * Updated only when bifocal:view:open arrives; true only when that request's format is exactly
     * "book".
     */
    private boolean bookFormat = false;

    /**
     * Follows the full sensor until a surface:orientation message replaces it.
     */
    private int orientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;

    /**
     * Replaced on each surface:tint message by applySurface.
     */
    private boolean immersive = false;

    // Which view is currently revealed
    private AuthMode viewMode = AuthMode.CLIENT;

    // Holds a single outbound event until the front-end signals ready
    private JSONObject pendingEvent = null;

    // Last surface:tint message
    private JSONObject tintSettings = null;

    // Queued navigation request, flushed when the front-end signals ready
    private boolean navPending = false;



    // Constructor wires the app ref and resolves the max music volume used to scale the reported volume
    public WebBridge(NautilusApp app) {
        // Falls back to 10 when the audio service is missing, so sendAudioConfig still has a
        // non-zero divisor.
        this.app = app;
        eventBus = EventBus.getDefault();
        int mv = 10;
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        if (audio != null) mv  = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        maxVolume = mv;
    }

    // Applies orientation and tint flags from surface: events; called synchronously on the bridge executor
    private void applySurface(String name, JSONObject json) {
        if (name == null || json == null) return;

        switch (name) {
            // optString returns "" for a missing key, so a message without "orientation" still
            // passes the null check and sets SCREEN_ORIENTATION_USER. Only "portrait" and
            // "landscape" (any case) select a sensor-locked orientation.
            case "surface:orientation": {
                String requested = json.optString("orientation");
                if (requested != null) {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_USER;
                    if (requested.equalsIgnoreCase("portrait")) orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
                    else if (requested.equalsIgnoreCase("landscape")) orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
                }
                break;
            }
            case "surface:tint":
                // An explicit "immersive" flag wins; otherwise a "none" tint means immersive
                if (json.has("immersive")) immersive = json.optBoolean("immersive", false);
                else immersive = json.optString("tint", "").equals("none");
                break;
        }
    }

    // Routes ui: messages; dictionary lookups are handled locally
    private void handleUi(String name, JSONObject json) {
        // Every ui: name except the dictionary lookup is reposted unchanged as a ShellEvent for UI
        // subscribers.
        switch (name) {
            case "ui:dictionary:define":
                showDictionary(json);
                break;
            default:
                eventBus.post(new ShellEvent(json));
                break;
        }
    }

    // Runs on the roster executor and forwards roster messages
    private void handleRoster(String name, JSONObject json) {
        // Runs on the roster executor thread, not the main thread, so the roster manager must not
        // touch views directly from here.
        app.rosterManager.onRosterMessage(name, json);
    }

    // Routes a shell-bound message by its name prefix to the appropriate handler
    private void dispatchEvent(String name, JSONObject json, String nameRoot) {

        // Runs before any routing, so viewMode is already updated when the matching handler or
        // subscriber sees the reveal or conceal message.
        if (name.endsWith(":reveal") || name.endsWith(":conceal")) setViewMode(name);
        // Failure messages skip root routing. For example "bifocal:view:failure" becomes a
        // ShellEvent and never reaches the bifocal branch below.
        if (name.endsWith(":view:failure")) {
            eventBus.post(new ShellEvent(json));
            return;
        }

        // A root with no case here, such as "foo:bar", is dropped without any reply or log.
        switch (nameRoot) {
            case "ui":
                handleUi(name, json);
                break;
            case "dervish":
                app.mainHandler.onEvent(name, json);
                break;
            case "audioproxy":
                eventBus.post(new AudioProxyEvent(json));
                break;
            case "speechproxy":
                handleSpeech(name, json);
                break;
            case "client":
                eventBus.post(new ShellEvent(json));
                break;
            case "bifocal":
                if (name.equals("bifocal:view:open")) {
                    // Set before the app handles the request, so isBookFormat already reflects
                    // this open request while handleBifocalRequest runs.
                    bookFormat = json.optString("format").equals("book");
                    app.handleBifocalRequest(json);
                } else {
                    eventBus.post(new ShellEvent(json));
                }
                break;
            case "diagnostics":
                handleDiagnostics(name, json);
                break;
            case "email":
                sendEmail(json);
                break;
            case "feedback":
            case "auth":
            case "notifier":
                eventBus.post(new ShellEvent(json));
                break;
            case "geolocation":
                eventBus.post(new ShellEvent(json));
                break;
            case "environment":
                handleEnvironment(name, json);
                break;
            case "bank":
                handleBank(name, json);
                break;
            case "surface":
                // The orientation and immersive fields are updated before the event is posted.
                // tintSettings keeps the whole latest tint message for later readers.
                applySurface(name, json);
                eventBus.post(new ShellEvent(json));
                if (name.equals("surface:tint")) tintSettings = json;
                break;
            case "title":
                app.handleClientMessage(name, json);
                break;
            case "platform":
                if (name.equals("platform:traits")) {
                    // When a ShellEvent subscriber exists, it answers the traits request, since it
                    // can supply an activity and display areas. Otherwise the bridge replies
                    // itself with no activity (darkTheme reads false) and no display areas
                    // (plainTraits becomes true).
                    if (eventBus.hasSubscriberForEvent(ShellEvent.class)) {
                        eventBus.post(new ShellEvent(json));
                    } else {
                        sendPlatformTraits(null, json.optString("source"), null);
                    }
                }
                break;
            case "screenshot-state":
                // Screenshot state is dropped when no subscriber is registered, not queued.
                if (eventBus.hasSubscriberForEvent(ScreenshotStateEvent.class)) eventBus.post(new ScreenshotStateEvent(json));
                break;
            case "haptic":
                app.playHaptic(name);
                break;
            case "nav":
                // Only nav:shortcuts is handled here; nav:go and other nav names go to NavEvent
                // subscribers.
                if (name.equals("nav:shortcuts")) setShortcuts(json);
                else eventBus.post(new NavEvent(json));
                break;
            case "network":
                // On the main thread, where onNetworkChanged may touch the views
                if (name.equals("network:info")) app.handler.post(() -> app.onNetworkChanged(true));
                break;
        }
    }

    private void openDiagnostics() {
        Intent intent = new Intent(app, Activity_Diagnostics.class);
        // NEW_TASK is required because the activity is started from the app context rather than
        // from an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        app.startActivity(intent);
    }

    // Tracks which view is revealed based on reveal/conceal event names
    private void setViewMode(String name) {
        // Names ending in :reveal or :conceal that are not listed, such as "client:view:reveal",
        // leave viewMode unchanged.
        switch (name) {
            case "bifocal:view:reveal":
                viewMode = AuthMode.BIFOCAL;
                break;
            case "auth:view:reveal":
                viewMode = AuthMode.AUTH;
                break;
            case "bifocal:view:conceal":
            case "auth:view:conceal":
                viewMode = AuthMode.CLIENT;
                break;
        }
    }

    // Logs read events and warns when chip is non-empty but identity is empty
    private void auditRead(String scope, List <ConfigEntry> entries, String source) {
        // Only lengths are logged, never the values. The catch-all keeps an audit failure, such as
        // a non-String value or a null scope, from interrupting readBank.
        try {
            if (scope.equals(appName) && entries != null) {
                for (ConfigEntry entry : entries) {
                    String chip = (String) entry.values.get(chipKey);
                    String identity = (String) entry.values.get(identityKey);
                    int chipLen = TextUtils.isEmpty(chip) ? 0 : chip.length();
                    int idLen = TextUtils.isEmpty(identity) ? 0 : identity.length();
                    DiagnosticLog.logMessage(3024, String.format("read %s; length %s", chipKey, chipLen));
                    DiagnosticLog.logMessage(3024, String.format("read %s; length %s", identityKey, idLen));

                    // For example chip "abc" with no identity entry reports "null", and chip "abc"
                    // with identity "" reports "empty". A missing chip never reports.
                    if (chipLen > 0 && idLen == 0) {
                        String desc = identity == null ? "null" : "empty";
                        DiagnosticLog.reportError(chip, new ShellException(String.format("Read %s identity with non-empty chip. source: %s", desc, source)));
                    }
                }
            }
        } catch (Throwable e) {
            DiagnosticLog.reportError(null, e);
        }
    }

    // Logs length of chip and identity on write; warns if identity wiped while chip is non-empty
    private void auditWrite(String scope, String key, String value, String source) {
        try {
            // Every audited write is logged with its length, whatever its scope. A null value is
            // logged as "null".
            DiagnosticLog.logMessage(3023, String.format("write %s; length %s; source %s", key, value == null ? "null" : value.length(), source));
            // The chip check runs only when identity is being set to null or "" in the appName
            // scope.
            if (scope.equals(appName) && key.equals(identityKey) && TextUtils.isEmpty(value)) {
                // Only check for non-empty chip when identity is explicitly being cleared
                List <ConfigEntry> entries = app.store.read(scope, chipKey);
                if (entries != null && !entries.isEmpty()) {
                    ConfigEntry entry = entries.get(0);
                    String chip = (String) entry.values.get(chipKey);
                    if (!TextUtils.isEmpty(chip)) {
                        DiagnosticLog.reportError(chip, new ShellException("Write empty identity with non-empty chip. source: " + source));
                    }
                }
            }
        } catch (Throwable e) {
            DiagnosticLog.reportError(null, e);
        }
    }

    // Builds the profile part of platform:traits from accessibility and device settings
    private JSONObject buildProfile(Activity activity, ContentResolver contentResolver) {
        // Each setting is read in its own try block, so one unreadable or missing value leaves
        // that key out and the rest of the profile intact.
        JSONObject profile = new JSONObject();

        try {
            // The default of 0 means a missing font scale is left out instead of being reported as
            // 0.
            float fontScale = Settings.System.getFloat(contentResolver, Settings.System.FONT_SCALE, 0);
            if (fontScale > 0.0f) profile.accumulate("fontScale", fontScale);
        } catch (Throwable ignored) {
        }
        try {
            int fontSize = Settings.System.getInt(contentResolver, "font_size", 0);
            if (fontSize > 0) profile.accumulate("fontSize", fontSize);
        } catch (Throwable ignored) {
        }
        try {
            int inverted = Settings.Secure.getInt(contentResolver, "accessibility_display_inversion_enabled", 0);
            // The key is present whenever the setting can be read. It is true only for the value
            // 1.
            profile.accumulate("invertColors", inverted == 1);
        } catch (Throwable ignored) {
        }
        try {
            // This overload has no default and throws when the setting is absent, which leaves
            // animationScale out of the profile.
            float animationScale = Settings.Global.getFloat(contentResolver, Settings.Global.TRANSITION_ANIMATION_SCALE);
            profile.accumulate("animationScale", animationScale);
        } catch (Throwable ignored) {
        }
        try {
            // Dark theme is read from the activity's UI mode
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
                boolean darkTheme = activity != null && (activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
                profile.accumulate("darkTheme", darkTheme);
            }
        } catch (Throwable ignored) {
        }
        try {
            List<String> services = DeviceStateUtils.getAccessibilityServices();
            // An empty service list is left out rather than sent as an empty array.
            if (services.size() > 0) profile.accumulate("accessibilityServices", new JSONArray(services.toArray()));
        } catch (Throwable ignored) {
        }
        try {
            profile.accumulate("cleanMaster", DeviceStateUtils.isCleanMasterInstalled() ? "found" : "not found");
        } catch (Throwable ignored) {
        }
        try {
            String screenReader = DeviceStateUtils.getAccessibilityServiceLabel();
            if (!TextUtils.isEmpty(screenReader)) profile.accumulate("screenReader", screenReader);
        } catch (Throwable ignored) {
        }
        try {
            profile.accumulate("powerMode", DeviceStateUtils.getPowerSaveMode());
        } catch (Throwable ignored) {
        }
        try {
            profile.accumulate("backgroundActivity", DeviceStateUtils.getBackgroundRestriction());
        } catch (Throwable ignored) {
        }
        try {
            profile.accumulate("storagePath", app.rosterManager.getStoragePath());
        } catch (Throwable ignored) {
        }
        try {
            profile.accumulate("installer", ReviewUtils.getStoreName(false));
        } catch (Throwable ignored) {
        }
        try {
            profile.accumulate("errorCorrelationId", app.getInstallId());
        } catch (Throwable ignored) {
        }
        return profile;
    }

    // Opens a platform settings screen; settings param selects which ACTION_* to fire
    private void openSettings(String settings) {
        // "app" and any unrecognised value fall to the default branch.
        if (settings == null) return;

        Intent intent = new Intent();
        // NEW_TASK is needed because the intent is started from the app context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        switch (settings) {
            case "app-geolocation-permissions":
                intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                break;
            case "app-notifications":
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                // The package extra tells the notification settings screen which app to show.
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, app.getPackageName());
                break;
            case "app-language":
                intent.setAction(Settings.ACTION_APP_LOCALE_SETTINGS);
                intent.setData(Uri.parse("package:" + app.getPackageName()));
                break;
            case "network":
                // Settings.Panel exists from API 29; older versions open the wireless settings
                intent.setAction(Build.VERSION.SDK_INT > Build.VERSION_CODES.P ? Settings.Panel.ACTION_INTERNET_CONNECTIVITY : Settings.ACTION_WIRELESS_SETTINGS);
                break;
            default:
                // Fallback is the app's details screen
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + app.getPackageName()));
                break;
        }
        try {
            // Logging is wrapped so a logging failure cannot stop the settings screen from
            // opening.
            DiagnosticLog.logMessage(0, String.format("go to %s settings", settings));
        } catch (Throwable ignored) {
        }
        app.startActivity(intent);
    }

    // Routes bank:* messages to read, write, or wipe handlers
    private void handleBank(String name, JSONObject json) {
        // Any other bank: name is ignored without a reply.
        switch (name) {
            case "bank:read": readBank(json); break;
            case "bank:write": writeBank(json); break;
            case "bank:wipe:all":
                // The order of steps is: clear the stored entries, then the web cache without its
                // flag, then the chip id.
                app.store.wipe();
                app.clearWebCache(false);
                app.clearChipId();
                try {
                    DiagnosticLog.logMessage(26, "Wipe bank; source: " + json.optString("source", ""));
                } catch (Throwable ignored) {
                }
                break;
        }
    }

    // Reads one or more scopes from the keystore and replies with name/dest/scopes event
    private void readBank(JSONObject json) {
        JSONObject outgoing = null;
        try {
            // optString returns "" when there is no source, and routeMessage then drops the reply
            // because "" matches no dest.
            String dest = json.optString("source");

            JSONArray scopes = json.optJSONArray("scopes");
            if (scopes != null) {
                outgoing = new JSONObject();
                outgoing.accumulate("name", "bank:read");
                outgoing.accumulate("dest", dest);

                JSONObject scopesValue = new JSONObject();
                // Each requested scope becomes a key. A scope with no stored entries maps to {},
                // and only the first stored entry is used. For example scopes ["a","b"] with only
                // "a" stored gives {"a":{...},"b":{}}. A duplicated scope name makes accumulate
                // turn that key into an array.
                for (int i = 0; i < scopes.length(); i++) {
                    JSONObject entryValue = new JSONObject();
                    String scope = scopes.getString(i);
                    List<ConfigEntry> entries = app.store.read(scope, null);
                    auditRead(scope, entries, dest);
                    if (entries != null && entries.size() > 0) {
                        ConfigEntry entry = entries.get(0);
                        entryValue = entry.toJson();
                    }
                    scopesValue.accumulate(scope, entryValue);
                }
                outgoing.accumulate("scopes", scopesValue);
            }
        } catch (Throwable e) {
            DiagnosticLog.logException(3020, e);
            outgoing = null;
        }
        // With no "scopes" array, or a failure while the reply is built, outgoing is null and no
        // reply is sent. The reply's dest is the request's source.
        routeMessage(outgoing);
    }

    // Builds a ConfigEntry from the message, persists it to the store, and publishes position entries on the event bus
    private void writeBank(JSONObject json) {
        try {
            // A missing scope becomes "".
            String scope = json.optString("scope");
            // has() separates an absent key (nothing saved) from a present one. An absent value is
            // saved as null under the given key.
            String key = json.has("key") ? json.optString("key") : null;
            String value = json.has("value") ? json.optString("value") : null;

            if (key != null) {
                if (key.equals(chipKey) || key.equals(identityKey)) {
                    String source = json.optString("source", "");
                    // The audit runs before save so it can compare against the chip value that is
                    // already stored.
                    auditWrite(scope, key, value, source);
                }

                ConfigEntry entry = new ConfigEntry();
                entry.scope = scope;
                entry.values.put(key, value);

                app.store.save(entry);

                // The match ignores case. The saved entry itself is posted, so subscribers get the
                // scope and the value.
                if (key.equalsIgnoreCase("position")) {
                    eventBus.post(entry);
                }
            }
        } catch (Throwable e) {
            DiagnosticLog.logException(3021, e);
        }
    }

    // Offers the selected phrase to apps that process text through a chooser
    private void showDictionary(JSONObject json) {
        // The null fallback applies only when "phrase" is absent, in which case no chooser opens
        // and no dismiss is sent.
        String phrase = json.optString("phrase", null);
        if (phrase != null) {
            // If no "text-title" is given, the title is the define_word string followed by the
            // phrase, for example "<define_word> serendipity".
            String title = json.optString("text-title", String.format("%s %s", app.getString(R.string.define_word), phrase));

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_PROCESS_TEXT);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setType("text/plain");
            intent.putExtra(SearchManager.QUERY, phrase);
            // The phrase goes into both the search query extra and the process-text extra, so
            // handlers of either can receive it.
            intent.putExtra(Intent.EXTRA_PROCESS_TEXT, phrase);

            Intent chooser = Intent.createChooser(intent, title);
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intent);
            app.startActivity(chooser);
            // Tell the sender that the dictionary request was handled
            try {
                // The dismiss is sent right after the chooser is launched, whatever the user then
                // picks. Its dest is the request's source.
                String dest = json.optString("source");
                if (dest != null) {
                    JSONObject jsonDismiss = new JSONObject();
                    jsonDismiss.accumulate("name", "ui:dictionary:dismiss");
                    jsonDismiss.accumulate("dest", dest);
                    jsonDismiss.accumulate("source", "shell");
                    NautilusApp.getInstance().bridge.routeMessage(jsonDismiss);
                }
            } catch (Throwable ignored) {
            }
        }
    }

    // Routes diagnostics:* messages
    private void handleDiagnostics(String name, JSONObject json) {
        switch (name) {
            case "diagnostics:show": openDiagnostics(); break;
            case "diagnostics:client:error": DiagnosticLog.logServerError(json); break;
            case "diagnostics:log:email":
                // When the log is empty, a toast is shown instead of an email with nothing
                // attached.
                if (DiagnosticLog.getLogSize() > 0) {
                    DiagnosticLog.sendDiagnosticsEmail(json.optString("toAddress"), json.optString("subject"), json.optString("body"));
                } else {
                    // A Toast needs a Looper thread, and this runs on the bridge executor, so it
                    // is posted to the main looper.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(() -> Toast.makeText(NautilusApp.getInstance(), R.string.diagnostics_no_log, Toast.LENGTH_LONG).show());
                }
                break;
            case "diagnostics:platform-settings":
                // A missing "settings" value becomes "app", which openSettings sends to the app
                // details screen.
                String settings = json.optString("settings", "app");
                openSettings(settings);
                break;
        }
    }

    // Sends an email through the share helper
    private void sendEmail(JSONObject json) {
        // Missing fields become "", so an email can open with an empty recipient, subject or body.
        ShareHelper.sendShareIntent(json.optString("to"), json.optString("subject"),
                json.optString("body"), null, null);
    }

    // Handles environment:ready (marks the bridge ready and flushes pending events) and environment:launch (posted to shell subscribers)
    private void handleEnvironment(String name, JSONObject json) {
        switch (name) {
            case "environment:ready":
                // ready must be set before flushing: routeMessage then delivers the queued event,
                // and goToPendingPath sees ready and sends nav:go instead of re-queuing it.
                ready = true;
                flushPending();
                app.scheduleTitleRequest();
                app.notificationReporter.flushPending();
                // Screenshot subscribers receive the environment:ready payload itself.
                if (eventBus.hasSubscriberForEvent(ScreenshotStateEvent.class)) eventBus.post(new ScreenshotStateEvent(json));
                break;
            case "environment:launch":
                eventBus.post(new ShellEvent(json));
                break;
        }
    }


    // Sends any events that arrived before the front-end was ready
    private void flushPending() {
        // Only one queued event exists, because sendToClient overwrites pendingEvent on each call.
        // Earlier unsent events are lost.
        if (pendingEvent != null) {
            routeMessage(pendingEvent);
            pendingEvent = null;
        }
        // ready is already true at this point, so goToPendingPath sends the current title path and
        // clears the flag.
        if (navPending) {
            goToPendingPath();
        }
    }

    // Routes roster:* and other shell-targeted messages onto the bridge executors

    private void dispatchMessage(JSONObject json) {
        // A missing name becomes "" and a name with no colon is dropped, so every handled name has
        // a root.
        String name = json.optString("name");
        if (name != null && name.contains(":")) {
            // The root is the text before the first colon. For example "bank:wipe:all" gives
            // "bank" and "roster:clean" gives "roster".
            String nameRoot = name.substring(0, name.indexOf(":"));
            if (nameRoot.equals("roster")) {
                // Roster messages run on their own executor
                rosterExecutor.execute(() -> handleRoster(name, json));
            } else {
                // The lambda captures name and root, so the message is handled later on the
                // executor thread in arrival order.
                executor.execute(() -> dispatchEvent(name, json, nameRoot));
            }
        }
    }

    // Parses shortcuts[] from the event, builds ShortcutInfo list, and replaces any existing dynamic shortcuts
    private void setShortcuts(JSONObject json) {
        try {
            // getJSONArray throws when "shortcuts" is missing or not an array. The outer catch
            // then logs it and leaves the existing shortcuts unchanged.
            JSONArray entries = json.getJSONArray("shortcuts");
            if (entries != null) {
                ShortcutManager manager = app.getSystemService(ShortcutManager.class);
                if (manager != null) {
                    Icon icon = Icon.createWithResource(app, R.drawable.ic_shortcut_icon);
                    List<ShortcutInfo> shortcuts = new ArrayList<>();
                    for (int i = 0; i < entries.length(); i++) {
                        try {
                            JSONObject entry = entries.getJSONObject(i);
                            String title = entry.optString("title");
                            String name = entry.optString("type");
                            // An entry without a title is logged and skipped, while the others are
                            // still built.
                            if (TextUtils.isEmpty(title)) {
                                DiagnosticLog.logMessage(3019, entry.toString());
                            } else {
                                Intent intent = new Intent(app, Activity_Main.class);
                                intent.setAction(Intent.ACTION_VIEW);
                                intent.putExtra("shortcut", name);
                                // The id is the array index, so skipped entries leave gaps. For
                                // example a bad entry at index 1 yields ids "0" and "2".
                                ShortcutInfo shortcut = new ShortcutInfo.Builder(app, String.valueOf(i))
                                        .setShortLabel(title)
                                        .setLongLabel(title)
                                        .setIcon(icon)
                                        .setIntent(intent)
                                        .build();
                                shortcuts.add(shortcut);
                            }
                        } catch (Throwable e) {
                            DiagnosticLog.logException(3019, e);
                        }
                    }

                    // Replaces every dynamic shortcut, so an array with no valid entries clears
                    // them all.
                    manager.setDynamicShortcuts(shortcuts);
                }
            }
        } catch (Throwable e) {
            DiagnosticLog.logException(3003, e);
        }
    }

    // Routes speechproxy:* messages to the active SpeechProxy session
    private void handleSpeech(String name, JSONObject json) {
        // The speech session is created on first use and stored on the app, so later speak and
        // cancel calls reach the same instance.
        if (app.session == null) app.session = new SpeechProxy();
        switch(name) {
            case "speechproxy:parameters":
                // Defaults to "bifocal" when the request names no source.
                String source = json.optString("source", "bifocal");
                app.session.initialize(source);
                break;
            case "speechproxy:speak": app.session.speakJson(json); break;
            case "speechproxy:cancel": app.session.stop(); break;
        }
    }

    // Resets the view mode as if the bifocal view had been concealed
    public void conceal() {
        // Uses the same mapping as a received conceal message, setting viewMode back to CLIENT.
        setViewMode("bifocal:view:conceal");
    }

    // Assembles a single-key event payload and either publishes or queues it based on ready state
    public void sendToClient(String name, Pair arg) {
        if (name != null) {
            try {
                // A new object replaces any unsent event, so while not ready only the latest call
                // survives until flushPending.
                pendingEvent = new JSONObject();
                pendingEvent.accumulate("name", name);
                pendingEvent.accumulate("dest", "client");
                // The pair's first element must be a String key. Anything else throws
                // ClassCastException, which is swallowed, and the event is neither routed nor
                // logged, though it stays queued.
                if (arg != null && arg.first != null) {
                    pendingEvent.accumulate((String) arg.first, arg.second);
                    if (((String) arg.first).equals("path")) DiagnosticLog.logMessage(3004, String.format("%s; path: %s", name, arg.second));
                }
                // When not ready, the event stays in pendingEvent until environment:ready flushes
                // it.
                if (ready) {
                    routeMessage(pendingEvent);
                    pendingEvent = null;
                }
            } catch (Throwable ignored) {
            }
        }
    }

    // Queues a roster:clean message for the roster handler
    public void cleanRoster() {
        try {
            JSONObject outgoing = new JSONObject();
            outgoing.accumulate("name", "roster:clean");
            outgoing.accumulate("dest", "shell");
            // Goes through dispatchMessage, so it runs on the roster executor in order with roster
            // messages from JavaScript.
            dispatchMessage(outgoing);
        } catch (Throwable ignored) {
        }
    }

    // Sends current volume level and saved playback rate to the audio proxy
    public void sendAudioConfig() {
        try {
            AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
            int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
            JSONObject jsonConfig = new JSONObject();
            jsonConfig.accumulate("name", "audioproxy:configure");
            jsonConfig.accumulate("dest", "bifocal");
            // The volume is a fraction of maxVolume, for example 6 of 15 gives 0.4. A missing
            // audio service throws here and the failure is logged.
            jsonConfig.accumulate("volume", (float)volume / maxVolume);
            jsonConfig.accumulate("playbackRate", PlayerPrefs.getRate(app));
            EventBus.getDefault().post(new BifocalEvent(jsonConfig));
        } catch (Throwable e) {
            DiagnosticLog.logException(3001, e);
        }
    }

    // Delivers the saved path to the client, or marks it pending until the client is ready
    public void goToPendingPath() {
        try {
            if (ready) {
                navPending = false;
                // navPending is cleared first. The path is read from currentTitle at send time, so
                // the latest title path is used, not the one present when the request was queued.
                NautilusApp.getInstance().bridge.sendToClient("nav:go", new Pair<>("path", app.currentTitle.path));
            } else {
                navPending = true;
            }
        } catch (Throwable e) {
            DiagnosticLog.logException(9024, e);
        }
    }

    // Publishes a message onto the event bus tagged for the bifocal or client WebView, or the local shell
    public void routeMessage(JSONObject message) {
        if (message != null) {
            // A missing or unknown dest, and a null message such as a failed readBank reply, are
            // dropped.
            switch (message.optString("dest")) {
                case "bifocal":
                    eventBus.post(new BifocalEvent(message));
                    break;
                case "client":
                    eventBus.post(new ClientEvent(message));
                    break;
                case "shell":
                    eventBus.post(new ShellEvent(message));
                    break;
            }
        }
    }

// -- Javascript interfaces

    // Returns the capabilities JSON, decorated with the device's current capabilities
    @JavascriptInterface
    public String capabilities() {
        // If parsing or any later step throws, the unmodified resource string is returned, because
        // result is only replaced after every step succeeds.
        String result = app.getString(R.string.platform_ready);
        try {
            JSONObject json = new JSONObject(result);

            // Tell server if device is or isn't capable of notifications
            Boolean notificationCapable = NotificationPermissionReporter.getDefaultPermission();
            json.put("notifier:receive", notificationCapable);
            json.put("notifier:list", notificationCapable.booleanValue());

            // Tell server if store feedback module is available
            String storeName = ReviewUtils.getStoreName(true);
            if (storeName != null && !storeName.isEmpty()) {
                json.put("feedback:store", storeName);
            } else {
                // Removing the key when no store is found keeps any value from the resource from
                // claiming that store feedback is available.
                json.remove("feedback:store");
            }

            // Lists the settings targets openSettings accepts. "app" reaches the default details
            // screen.
            JSONArray available = new JSONArray();
            available.put("app");
            available.put("app-geolocation-permissions");
            available.put("app-notifications");
            available.put("network");
            json.put("diagnostics:platform-settings", available);

            json.put("ui:passkey", PasskeyBridge.Companion.isPasskeySupported());

            JSONObject speech = new JSONObject();
            speech.put("supported", true);
            speech.put("resumable", false);
            json.put("audio:speech-synthesis", speech);

            JSONObject dervishActivity = new JSONObject();
            dervishActivity.put("pending", true);
            json.put("dervish:activity", dervishActivity);

            result = json.toString();
        } catch (Throwable e) {
            DiagnosticLog.logException(3022, e);
            DiagnosticLog.reportError("capabilities", e);
        }
        return result;
    }

    // Called from JavaScript; parses the message and routes it by its dest
    @JavascriptInterface
    public void clientToShellAsJSON(String json) {
        // WebView calls this on its own background thread. The work is handed to the bridge
        // executors or to app.onEvent, so this call returns quickly.
        if (json != null) {
            try {
                // The raw message is logged only in debuggable builds.
                if (NautilusApp.isDebuggable()) Log.w("nautilus", "APP RECEIVE: " + json);
                JSONObject message = new JSONObject(json);
                String destination = message.optString("dest");
                if (destination != null) {
                    switch(destination) {
                        case "shell":
                            app.bridge.dispatchMessage(message);
                            break;
                        case "client":
                            app.onEvent(new ClientEvent(message));
                            break;
                        case "bifocal":
                            app.onEvent(new BifocalEvent(message));
                            break;
                    }
                }
            } catch (Throwable e) {
                // Malformed JSON or a handler failure is reported together with the raw message
                // text.
                DiagnosticLog.reportError(json, e);
            }
        }
    }

    // Returns the environment string resource
    @JavascriptInterface
    public String environment() {
        // Returned as stored, with no processing.
        return app.getString(R.string.platform_environment);
    }

    // -- Accessors

    public boolean isReady() { return ready; }
    public boolean isBookFormat() { return bookFormat; }
    public boolean isImmersive() { return immersive; }
    public JSONObject getTintSettings() { return tintSettings; }
    public int getOrientation() { return orientation; }
    public boolean isPlainTraits() { return plainTraits; }
    public AuthMode getViewMode() { return viewMode; }

    // Builds the platform:traits message for the given destination and routes it; plainTraits records whether display areas were omitted
    public JSONObject sendPlatformTraits(Activity activity, String source, Map displayAreas) {
        // Recorded before the source check, so it changes even when no message is sent.
        plainTraits = displayAreas == null;
        JSONObject traits = new JSONObject();
        // With a null source, an empty object is returned and nothing is routed.
        if (source != null) {
            try {
                ContentResolver contentResolver = app.getContentResolver();
                traits.accumulate("name", "platform:traits");
                // The reply's dest is the requester's source, for example "client" or "bifocal".
                traits.accumulate("dest", source);

                JSONObject device = new JSONObject();
                device.accumulate("brand", Build.BRAND);
                device.accumulate("model", Build.MODEL);
                device.accumulate("platform", "Android");
                device.accumulate("platformBuild", Build.DISPLAY);
                device.accumulate("platformVersion", Build.VERSION.RELEASE);
                device.accumulate("platformVersionInt", Build.VERSION.SDK_INT);
                traits.accumulate("device", device);

                traits.accumulate("profile", buildProfile(activity, contentResolver));

                if (displayAreas != null) {
                    JSONObject jsonDisplays = new JSONObject();
                    // Keys are cast to String and values to Rect. Null rects are skipped, and each
                    // rect becomes {"top","left","right","bottom"} under its key.
                    for (String key : (Set<String>) displayAreas.keySet()) {
                        Rect rect = (Rect) displayAreas.get(key);
                        if (rect != null) {
                            JSONObject jsonDisplay = new JSONObject();
                            jsonDisplay.accumulate("top", rect.top);
                            jsonDisplay.accumulate("left", rect.left);
                            jsonDisplay.accumulate("right", rect.right);
                            jsonDisplay.accumulate("bottom", rect.bottom);
                            jsonDisplays.accumulate(key, jsonDisplay);
                        }
                    }
                    traits.accumulate("displayAreas", jsonDisplays);
                }
                // Routed and also returned to the caller. If building the message fails, the
                // partly built object is returned without being routed.
                routeMessage(traits);
            } catch (Throwable e) {
                DiagnosticLog.logException(3002, e);
            }
        }
        return traits;
    }

}

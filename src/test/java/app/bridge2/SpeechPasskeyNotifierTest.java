/*
 * Each test puts messages into the client view's BRIDGE and then checks the replies the app posts
 * on the default EventBus. setUp registers the test before the main activity is built, so every
 * ClientEvent and BifocalEvent payload lands in one list. send() hands a message to BRIDGE, waits
 * on the bridge's executor, then idles the main looper before the test looks for replies with
 * find(). tearDown undoes the process-wide state: bus registrations, the executor, the credential
 * provider and static fields of two classes.
 */
package app.bridge2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.ViewGroup;
import android.webkit.WebView;

import app.bridge.BifocalEvent;
import app.bridge.ClientEvent;
import app.bridge.WebBridge;
import app.nautilus.NautilusApp;

import com.brivavan.mobile.android.nautilus.LexisApp;
import com.brivavan.mobile.android.nautilus.R;
import com.brivavan.mobile.android.nautilus.ui.Activity_Main;

import credentials.provider.ShadowCredentialManager;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

/**
 * Speech, passkeys and notification permission, driven as the page does: messages
 * go to the client view's BRIDGE, replies are the events the app dispatches to the views. Passkeys
 * reach the credential-provider stand-in (stubs/host) through androidx.credentials.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LexisApp.class)
public class SpeechPasskeyNotifierTest {
    /**
     * A copy-on-write list lets find() walk the list while a subscriber appends to it.
     */
    private final List<JSONObject> sent = new CopyOnWriteArrayList<>();
    private NautilusApp app;
    private Activity_Main activity;

    /**
     * Both channels feed the same list; find() separates them by each payload's "dest".
     */
    @Subscribe public void onClient(ClientEvent e) { sent.add(e.getPayload()); }
    @Subscribe public void onBifocal(BifocalEvent e) { sent.add(e.getPayload()); }

    @Before public void setUp() {
        app = NautilusApp.getInstance();
        // The test registers before the activity is built, so events posted while it starts up are
        // captured as well.
        EventBus.getDefault().register(this);
        // setup() takes the activity through create, start and resume, so the fragments and their
        // web views exist before page() is called.
        activity = Robolectric.buildActivity(Activity_Main.class, new Intent(Intent.ACTION_MAIN)).setup().get();
    }

    @After public void tearDown() throws Exception {
        EventBus bus = EventBus.getDefault();
        // The default bus is process-wide and would outlive the test. The isRegistered check skips
        // any of the three objects that is not on it.
        for (Object o : new Object[]{this, app, activity}) {
            if (bus.isRegistered(o)) bus.unregister(o);
        }
        // Stops the bridge's executor so work still queued there cannot run into the next test.
        app.bridge.executor.shutdownNow();
        ShadowCredentialManager.reset();
        // f.set(null, null) passes no instance, so each matching logFile or prefs field has to be
        // static.
        for (Class<?> c : new Class<?>[]{DiagnosticLog.class, PlayerPrefs.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals("logFile") || f.getName().equals("prefs")) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
    }

    private WebBridge page() {
        // The client fragment's root is a FrameLayout whose first child is the web view. The
        // shadow returns the object that was added there under "BRIDGE".
        WebView client = (WebView) ((ViewGroup) activity.getSupportFragmentManager()
                .findFragmentById(R.id.clientView).getView()).getChildAt(0);
        return (WebBridge) shadowOf(client).getJavascriptInterface("BRIDGE");
    }

    private void send(String json) throws Exception {
        page().clientToShellAsJSON(json);
        // The test waits on an empty task submitted after the message, then idles the main looper
        // so that work posted to the main thread runs before send returns.
        app.bridge.executor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the first match in arrival order, or null; later messages with the same name and
     * dest are never seen.
     */
    private JSONObject find(String name, String dest) {
        for (JSONObject m : sent) {
            if (m.optString("name").equals(name) && m.optString("dest").equals(dest)) return m;
        }
        return null;
    }

    // Speech
    @Test public void speechProxySpeaksWithTheClientsSettingsAndReportsToTheSource() throws Exception {
        // The fifth argument says whether the voice needs the network: this one is offline, and
        // the next one is not.
        Voice offline = new Voice("en-us-x-local", Locale.US, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, Collections.emptySet());
        ShadowTextToSpeech.addVoice(offline);
        ShadowTextToSpeech.addVoice(new Voice("en-us-x-network", Locale.US, Voice.QUALITY_VERY_HIGH, Voice.LATENCY_NORMAL, true, Collections.emptySet()));
        send("{\"name\":\"speechproxy:parameters\",\"dest\":\"shell\",\"source\":\"client\"}");
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        ShadowTextToSpeech shadow = shadowOf(tts);
        // The shadow engine stays uninitialised until onInit is called by hand; only then is the
        // parameters reply expected.
        shadow.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        JSONObject parameters = find("speechproxy:parameters", "client");
        JSONArray voices = parameters.getJSONArray("voices");
        // Only the offline voice is listed, so the network voice is left out of the reply.
        assertEquals(1, voices.length());
        assertEquals("en-us-x-local", voices.getJSONObject(0).getString("name"));
        assertEquals(6.0, parameters.getJSONObject("rate").getDouble("max"), 0);
        assertEquals(0.25, parameters.getJSONObject("pitch").getDouble("min"), 0);

        send("{\"name\":\"speechproxy:speak\",\"dest\":\"shell\",\"text\":\"Call me Ishmael.\",\"rate\":1.5,\"pitch\":0.8,\"volume\":0.5,\"voice\":{\"name\":\"en-us-x-local\"}}");
        assertEquals("Call me Ishmael.", shadow.getLastSpokenText());
        assertEquals(TextToSpeech.QUEUE_ADD, shadow.getQueueMode());
        assertEquals(offline, shadow.getCurrentVoice());
        assertEquals(0.5f, ShadowTextToSpeech.getLastParams().getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME), 0);
        Bundle engine = ReflectionHelpers.getField(tts, "mParams");
        // A rate of 1.5 arrives as 150 and a pitch of 0.8 as 80, so both are scaled by 100 in the
        // engine's params. The volume, by contrast, travels unscaled in the speak call's params.
        assertEquals(150, engine.getInt("rate"));
        assertEquals(80, engine.getInt("pitch"));
        // Both start and end must already have been reported to the client when send returns.
        assertTrue(find("speechproxy:start", "client") != null && find("speechproxy:end", "client") != null);
        // The arguments are utterance "client", start 4, end 9 and frame 0; the boundary then
        // carries charIndex 4 and charLength 9 − 4 = 5.
        shadow.getUtteranceProgressListener().onRangeStart("client", 4, 9, 0);
        JSONObject boundary = find("speechproxy:boundary", "client");
        assertEquals(4, boundary.getInt("charIndex"));
        assertEquals(5, boundary.getInt("charLength"));

        send("{\"name\":\"speechproxy:cancel\",\"dest\":\"shell\"}");
        assertTrue(shadow.isStopped());
    }

    @Test public void speechProxyReportsAnEngineThatFailsToStart() throws Exception {
        // This message has no "source", and the error is looked for under dest "bifocal".
        send("{\"name\":\"speechproxy:parameters\",\"dest\":\"shell\"}");
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.ERROR);
        assertTrue(find("speechproxy:error", "bifocal") != null);
        // A failed init reports an error and sends no parameters.
        assertNull(find("speechproxy:parameters", "bifocal"));
    }

    // Passkeys
    @Test public void passkeyRegisterThenAuthenticateAnswerWithTheCredential() throws Exception {
        // The capability is checked as false before the register and authenticate calls below,
        // which still succeed.
        assertFalse(new JSONObject(page().capabilities()).getBoolean("ui:passkey"));
        send("{\"name\":\"ui:passkey:register\",\"dest\":\"shell\",\"webauthnRequest\":{\"challenge\":\"Y2hhbGxlbmdl\","
                + "\"rp\":{\"id\":\"library.localhost\",\"name\":\"Library\"},\"user\":{\"id\":\"cmVhZGVy\",\"name\":\"reader\",\"displayName\":\"Reader\"},"
                + "\"pubKeyCredParams\":[{\"type\":\"public-key\",\"alg\":-7}]}}");
        JSONObject registered = find("ui:passkey:register", "client").getJSONObject("credential");
        assertEquals("public-key", registered.getString("type"));
        send("{\"name\":\"ui:passkey:authenticate\",\"dest\":\"shell\",\"webauthnRequest\":{\"challenge\":\"bmV4dA\",\"rpId\":\"library.localhost\"}}");
        JSONObject signedIn = find("ui:passkey:authenticate", "client").getJSONObject("credential");
        // Authenticating against rpId "library.localhost" returns the same credential id that
        // register produced.
        assertEquals(registered.getString("id"), signedIn.getString("id"));
        assertNull(find("ui:passkey:failure", "client"));
    }

    @Test public void passkeyRequestWithoutWebauthnRequestFailsWithTheReason() throws Exception {
        send("{\"name\":\"ui:passkey:authenticate\",\"dest\":\"shell\"}");
        // The reason is org.json's message for a missing key, passed through as the exception
        // text.
        assertEquals("No value for webauthnRequest", find("ui:passkey:failure", "client").getString("reason"));
        assertNull(find("ui:passkey:authenticate", "client"));
    }

    // Notification permission
    @Test public void notifierCheckReportsPermitAndCategories() throws Exception {
        // The app's own site-data channel already exists at low importance; a "news" channel is
        // then added at default importance.
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertEquals(NotificationManager.IMPORTANCE_LOW,
                manager.getNotificationChannel(app.getString(R.string.siteData_notification_channel_id)).getImportance());
        manager.createNotificationChannel(new NotificationChannel("news", "News", NotificationManager.IMPORTANCE_DEFAULT));
        send("{\"name\":\"environment:ready\",\"dest\":\"shell\"}");
        send("{\"name\":\"notifier:permission:check\",\"dest\":\"shell\"}");
        JSONObject report = find("notifier:permission", "client");
        // No token: Play services are absent, so none is fetched.
        assertEquals("required", report.getString("permit"));
        assertFalse(report.has("credentials"));
        JSONArray categories = report.getJSONArray("categories");
        // Only "news" is listed, so the app's own channel is left out of categories.
        assertEquals(1, categories.length());
        assertEquals("news", categories.getJSONObject(0).getString("id"));
        assertEquals("denied", categories.getJSONObject(0).getString("permit"));
    }

    @Test public void notifierReportIsHeldUntilThePageIsReady() throws Exception {
        send("{\"name\":\"notifier:permission:check\",\"dest\":\"shell\"}");
        // Before "environment:ready" the check yields no report; the ready message then releases
        // it.
        assertNull(find("notifier:permission", "client"));
        send("{\"name\":\"environment:ready\",\"dest\":\"shell\"}");
        assertEquals("required", find("notifier:permission", "client").getString("permit"));
    }

    @Test public void notifierRequestAsksForThePermissionAndReportsTheAnswer() throws Exception {
        send("{\"name\":\"environment:ready\",\"dest\":\"shell\"}");
        send("{\"name\":\"notifier:permission:request\",\"dest\":\"shell\"}");
        // The request goes through the activity for POST_NOTIFICATIONS, and no report is sent
        // until the result comes back.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        assertNull(find("notifier:permission", "client"));
        // A denial passed to onRequestPermissionsResult produces the report with permit "denied".
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("denied", find("notifier:permission", "client").getString("permit"));
    }
}

package com.brivavan.mobile.android.nautilus.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;

import app.bridge.DispatchEventB;
import app.bridge.DispatchEventC;
import app.bridge.WebBridge;
import app.bridge2.PlayerPrefs;
import app.nautilus.NautilusApp;

import com.brivavan.mobile.android.nautilus.LexisApp;

import java.net.CookieHandler;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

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

import standin.BookServer;

/**
 * The titles, book view, audio proxy and progress jobs, driven as the page drives them (BRIDGE of
 * the client view) against the book server stand-in, with the media service bound as Android
 * binds it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LexisApp.class)
public class AudioJobsTest {
    private NautilusApp app;
    private WebBridge page;
    private BookServer server;
    private String book;
    private ServiceController<NautilusMediaLibraryService> controller;
    private final List<JSONObject> sent = new ArrayList<>();

    @Before public void setUp() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        app = (NautilusApp) RuntimeEnvironment.getApplication();
        app.ensureWebViews();
        page = (WebBridge) shadowOf(app.createClientWebView(null, null, false)).getJavascriptInterface("BRIDGE");
        server = new BookServer(Files.createTempDirectory("book"), 0);
        book = server.writeBook("b1", 3, 20);
        controller = Robolectric.buildService(NautilusMediaLibraryService.class).create();
        ServiceConnection connection = shadowOf(app).getBoundServiceConnections().get(0);
        connection.onServiceConnected(new ComponentName(app, NautilusMediaLibraryService.class), controller.get().onBind(new Intent()));
        EventBus.getDefault().register(this);
    }

    @After public void tearDown() throws Exception {
        EventBus.getDefault().unregister(this);
        controller.destroy();
        EventBus.getDefault().unregister(app);
        app.bridge.executor.shutdownNow();
        server.stop();
        CookieHandler.setDefault(null);
        java.lang.reflect.Field prefs = PlayerPrefs.class.getDeclaredField("prefs");
        prefs.setAccessible(true);
        prefs.set(null, null);
    }

    @Subscribe public void onClient(DispatchEventC e) { sent.add(e.getPayload()); }
    @Subscribe public void onBifocal(DispatchEventB e) { sent.add(e.getPayload()); }

    private void send(String json) throws Exception {
        page.clientToShellAsJSON(json);
        settle(200);
    }

    // Lets the bridge executor, the service's executor and the player's threads run while the
    // main looper's clock advances.
    private void settle(long ms) throws Exception {
        for (long t = 0; t < ms; t += 20) {
            app.bridge.executor.submit(() -> { }).get();
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private JSONObject last(String name) {
        JSONObject found = null;
        for (JSONObject m : new ArrayList<>(sent)) {
            if (m.optString("name").equals(name)) found = m;
        }
        return found;
    }

    private void openBook() throws Exception {
        String openbook = book + "openbook.json";
        send("{\"name\":\"title:list:playable\",\"dest\":\"shell\",\"titles\":[{\"id\":\"t1\",\"sourceId\":\"s1\",\"title\":\"Book b1\",\"author\":\"Author b1\",\"format\":\"audiobook\",\"url\":\"" + openbook + "\",\"openbookUrl\":\"" + openbook + "\"}]}");
        send("{\"name\":\"bifocal:view:open\",\"dest\":\"shell\",\"url\":\"" + book + "\",\"openbookURL\":\"" + openbook + "\"}");
    }

    private NautilusPlayer player() {
        return (NautilusPlayer) controller.get().getSessions().get(0).getPlayer();
    }

    private void step(String label) {
        System.out.println("STEP " + label + " state=" + player().getPlaybackState() + " pos=" + player().getCurrentComponentPosition() + " sent=" + sent);
        sent.clear();
    }

    @Test
    public void audioProxyPlaysPausesSeeksAndEnds() throws Exception {
        openBook();
        step("open");
        send("{\"name\":\"audioproxy:init\",\"dest\":\"shell\",\"autoplay\":false}");
        step("init");
        send("{\"name\":\"audioproxy:seek\",\"dest\":\"shell\",\"path\":\"parts/Part02.wav\",\"ms\":500}");
        step("seek");
        page.clientToShellAsJSON("{\"name\":\"audioproxy:play\",\"dest\":\"shell\"}");
        settle(40);
        step("play");
        send("{\"name\":\"audioproxy:pause\",\"dest\":\"shell\"}");
        step("pause");
        send("{\"name\":\"audioproxy:play\",\"dest\":\"shell\"}");
        settle(3000);
        step("end");
        send("{\"name\":\"audioproxy:seek\",\"dest\":\"shell\",\"path\":\"parts/Part09.wav\",\"ms\":0}");
        settle(1000);
        step("broken");
        System.out.println(new String(Files.readAllBytes(new java.io.File(app.getFilesDir(), "dewey.log").toPath())));
    }
}

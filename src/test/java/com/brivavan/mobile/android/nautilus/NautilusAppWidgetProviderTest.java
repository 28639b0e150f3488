/*
 * Checks the home-screen widget by creating a Robolectric widget for NautilusAppWidgetProvider,
 * calling app.updateAppWidget, idling the main looper and reading the inflated views back. The
 * test walks three states in order: no current title, a title with no audio, and a title whose
 * manifest and audio part are cached with a current OpenBook request. It then clicks play and the
 * cover to check the broadcast to the media-button receiver, the pending key event and the intent
 * that opens Activity_Main. The custom shadow forwards ComponentName updates to id-based ones so
 * that getViewFor can see them.
 */
package com.brivavan.mobile.android.nautilus;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import app.book.OpenBook;
import app.bridge2.DiagnosticLog;
import app.nautilus.NautilusApp;
import app.roster.Rosters;

import com.brivavan.mobile.android.nautilus.audio.BroadcastReceiver_MediaButton;
import com.brivavan.mobile.android.nautilus.data.TitleMetadata;
import com.brivavan.mobile.android.nautilus.ui.Activity_Main;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The widget shows the current title and sends the media keys to the media-button receiver. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LexisApp.class, shadows = NautilusAppWidgetProviderTest.ShadowWidgetManager.class)
public class NautilusAppWidgetProviderTest {
    /** Robolectric keeps a widget's views by id only; the provider updates its ComponentName. */
    @Implements(AppWidgetManager.class)
    public static class ShadowWidgetManager extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // Forwards to the id-array overload with every widget id of that provider.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    /**
     * The application instance whose current title and request the test sets before each update.
     */
    private final NautilusApp app = NautilusApp.getInstance();

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(app);
        DiagnosticLog.clearLog();
    }

    /**
     * Asks the app to refresh its widgets, runs the posted work, then reads back the views
     * inflated for this widget id.
     */
    private View update(ShadowAppWidgetManager widgets, int id) {
        app.updateAppWidget();
        shadowOf(Looper.getMainLooper()).idle();
        return widgets.getViewFor(id);
    }

    private static String text(View widget) {
        return ((TextView) widget.findViewById(R.id.textView_title)).getText().toString();
    }

    @Test
    public void widgetShowsTheTitleSendsMediaKeysAndOpensTheApp() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(NautilusAppWidgetProvider.class, R.layout.widget);
        // With no current title the widget shows widget_empty, hides the controls and uses the
        // hero drawable as cover.
        app.currentTitle = null;
        View widget = update(widgets, id);
        assertEquals(app.getString(R.string.widget_empty), text(widget));
        assertEquals(View.GONE, widget.findViewById(R.id.layout_controls).getVisibility());
        assertEquals(R.drawable.hero, shadowOf(((ImageView) widget.findViewById(R.id.imageView_cover)).getDrawable()).getCreatedFromResId());

        String book = "{\"baseUrl\":\"http://127.0.0.1/book/\",\"rendition-format\":\"audiobook\",\"spine\":[{\"href\":\"part1.mp3\",\"path\":\"part1\",\"duration\":30}]}";
        app.currentTitle = new TitleMetadata(new JSONObject("{\"id\":\"t1\",\"title\":\"Tide\",\"author\":\"Ann\",\"format\":\"audiobook\"}"));
        // A title alone, with no current request, shows widget_no_audio_titles.
        assertEquals(app.getString(R.string.widget_no_audio_titles), text(update(widgets, id)));

        // Both the manifest and its one part are recorded in roster book, so the OpenBook below
        // reads them from the cache with no server running.
        Rosters.cache(app, "book", "http://127.0.0.1/book/openbook.json", "application/json", book.getBytes(StandardCharsets.UTF_8));
        Rosters.cache(app, "book", "http://127.0.0.1/book/part1.mp3", "audio/mpeg", new byte[1]);
        app.currentRequest = new OpenBook("http://127.0.0.1/book/openbook.json");
        widget = update(widgets, id);
        // With a title and an open request, the text is "title - author".
        assertEquals("Tide - Ann", text(widget));
        assertEquals(View.VISIBLE, widget.findViewById(R.id.layout_controls).getVisibility());

        widget.findViewById(R.id.imageButton_Play).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last broadcast is the one sent by the play click, addressed to the media-button
        // receiver.
        Intent play = sent.get(sent.size() - 1);
        assertEquals(BroadcastReceiver_MediaButton.class.getName(), play.getComponent().getClassName());
        // The play keycode is also kept on the app as the pending key event.
        assertEquals(KeyEvent.KEYCODE_MEDIA_PLAY, app.pendingKeyEvent.getKeyCode());

        widget.findViewById(R.id.imageView_cover).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Activity_Main.class.getName(), open.getComponent().getClassName());
        // The widget extra is the string "true", not a boolean.
        assertEquals("true", open.getStringExtra("widget"));
    }
}

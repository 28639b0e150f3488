/*
 * Robolectric tests that drive the app's shell bridge with diagnostics:* JSON messages and check
 * what follows: the activity started, the adapter shown in the diagnostics list, confirmation
 * dialogs, cached files, the dewey.log text and the Android log. The send helper pushes a message
 * and then drains the bridge executor and the main looper before reading the started intent. The
 * click and confirm helpers then operate the list and its dialogs synchronously, so each assertion
 * sees settled state. The click helper reads the shared list field, so a test must set that field
 * before its first click.
 */
package com.brivavan.mobile.android.nautilus.ui.diagnostics;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import adapters.MainListAdapter;
import adapters.RosterEntriesAdapter;
import adapters.RosterListAdapter;

import app.bridge2.DiagnosticLog;
import app.nautilus.NautilusApp;
import app.roster.CachedResponse;
import app.roster.Rosters;

import com.brivavan.mobile.android.nautilus.LexisApp;
import com.brivavan.mobile.android.nautilus.R;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The diagnostics screen and the diagnostics:* messages. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LexisApp.class)
public class Activity_DiagnosticsTest {
    private NautilusApp app;
    private RecyclerView list;

    @Before
    public void setUp() {
        app = NautilusApp.getInstance();
        DiagnosticLog.clearLog();
    }

    @After
    public void tearDown() {
        // EventBus.getDefault() is process-wide and outlives each test's application, so the app
        // is unregistered here; otherwise it would keep receiving events posted in later tests.
        EventBus.getDefault().unregister(app);
        DiagnosticLog.clearLog();
    }

    private Intent send(String json) throws Exception {
        app.bridge.clientToShellAsJSON(json);
        // Blocks until an empty task has run on the bridge executor; if that executor runs tasks
        // in submission order, the message's own task has finished by then.
        app.bridge.executor.submit(() -> { }).get();
        // Runs main-thread work posted while the message was handled, such as an activity start,
        // before the started intent is read; Robolectric returns null when nothing was started.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    private void click(int position, int viewId) {
        // A RecyclerView that has never been measured and laid out has no view holders, so
        // findViewHolderForAdapterPosition would give null and the next line would throw; 2000
        // pixels of height leaves room for the rows these tests click.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        (viewId == 0 ? row : row.findViewById(viewId)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Presses the positive button of the most recently shown dialog, which must be an androidx
     * AlertDialog, then lets the resulting main-thread work run.
     */
    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showWalksRostersAndEntriesAndReloadsTheClient() throws Exception {
        // Three one-byte responses cached under the same roster "book" make one roster with three
        // entries, listed in the order a, b, c.
        CachedResponse a = Rosters.cache(app, "book", "http://127.0.0.1/a", "text/plain", new byte[1]);
        CachedResponse b = Rosters.cache(app, "book", "http://127.0.0.1/b", "text/plain", new byte[1]);
        CachedResponse c = Rosters.cache(app, "book", "http://127.0.0.1/c", "text/plain", new byte[1]);
        Intent intent = send("{\"name\":\"diagnostics:show\",\"dest\":\"shell\"}");
        // The intent from the show message is passed on, so the activity starts with the same
        // extras the app put in it.
        Activity_Diagnostics activity = Robolectric.buildActivity(Activity_Diagnostics.class, intent).setup().get();
        list = activity.findViewById(R.id.diagnosticsList);
        assertEquals(MainListAdapter.class, list.getAdapter().getClass());

        click(0, 0);
        assertEquals(RosterListAdapter.class, list.getAdapter().getClass());
        assertEquals("Rosters", activity.getTitle().toString());
        click(0, 0);
        assertEquals(RosterEntriesAdapter.class, list.getAdapter().getClass());
        assertEquals(3, list.getAdapter().getItemCount());

        // Delete on row 0 removes a's file; the wipe below must still find b at row 1, which shows
        // that a's row stayed in the list.
        click(0, R.id.diagnostics_delete);
        confirm();
        assertFalse(a.getCompleteFile().exists());
        click(1, R.id.diagnostics_wipe);
        confirm();
        assertFalse(b.getCompleteFile().exists());
        // Only the wipe removes an entry, so both the adapter and the stored roster drop from 3 to
        // 2.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(2, app.store.findRosters("book", true).get(0).entries.size());

        // Home steps back one level, from the entries to the roster list.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(RosterListAdapter.class, list.getAdapter().getClass());
        // At roster level, delete removes the files of the remaining entries, here c's, and wipe
        // then removes the roster itself.
        click(0, R.id.diagnostics_delete);
        confirm();
        assertFalse(c.getCompleteFile().exists());
        click(0, R.id.diagnostics_wipe);
        confirm();
        assertTrue(app.store.findRosters("book", false).isEmpty());
        assertEquals(0, list.getAdapter().getItemCount());

        activity.onBackPressed();
        assertEquals(MainListAdapter.class, list.getAdapter().getClass());
        // Row 1 of the main list closes the screen and reloads the client, which is recorded in
        // dewey.log with the reason checked below.
        click(1, 0);
        assertTrue(activity.isFinishing());
        String log = new String(Files.readAllBytes(app.getFilesDir().toPath().resolve("dewey.log")));
        assertTrue(log.contains("reason: diagnostics screen"));
    }

    @Test
    public void clientErrorIsReportedAndPlatformSettingsOpen() throws Exception {
        // The "app-notifications" setting maps to the platform's app notification settings action,
        // with this package passed as the extra.
        Intent settings = send("{\"name\":\"diagnostics:platform-settings\",\"dest\":\"shell\",\"settings\":\"app-notifications\"}");
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(app.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        send("{\"name\":\"diagnostics:client:error\",\"dest\":\"shell\",\"error\":{\"status\":404}}");
        // The client error arrives through the Crashlytics stub as an ERROR-level log entry, and
        // its throwable's message carries the reported status.
        assertTrue(ShadowLog.getLogsForTag("Crashlytics").stream()
                .anyMatch(log -> log.type == Log.ERROR && log.throwable.getMessage().contains("404")));
    }
}

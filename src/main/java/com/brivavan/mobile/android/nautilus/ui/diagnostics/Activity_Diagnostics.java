/*
 * A debugging screen that browses rosters and their cached entries in one RecyclerView by swapping
 * its adapter between three levels: the main list, the roster list and one roster's entries.
 * Adapters post Messages to the shared handler, which passes them to handleAction; that method
 * switches levels, opens a confirmation dialog, or reloads the client and closes. A confirmed
 * "delete" removes an entry's complete and partial files on disk and redraws the current list,
 * while a confirmed "wipe" calls release or deleteFiles and rebuilds the list. The handler exists
 * only between onResume and onPause, and Back or Up steps back one level.
 */
package com.brivavan.mobile.android.nautilus.ui.diagnostics;

import app.nautilus.NautilusApp;

import app.roster.CachedResponse;
import app.roster.Roster;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapters.MainListAdapter;
import adapters.RosterEntriesAdapter;
import adapters.RosterListAdapter;

import com.brivavan.mobile.android.nautilus.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

public class Activity_Diagnostics extends AppCompatActivity {
    /**
     * Static, so it is shared by every instance; onResume replaces it and onPause nulls it, and
     * each adapter is built with the instance current at that moment.
     */
    private static DiagnosticsHandler handler;
    private RecyclerView recyclerView;


    /**
     * Only notifies the current adapter, so the rows redraw from the same objects rather than from
     * a reload.
     */
    private void deleteEntryAndRefresh(CachedResponse entry, DialogInterface dialog, int which) {
        deleteEntryFiles(entry);
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * After release, a new RosterListAdapter is built so the roster list is shown again.
     */
    private void wipeRosterAndRefresh(Roster roster, DialogInterface dialog, int which) {
        roster.release(NautilusApp.getInstance());
        recyclerView.setAdapter(new RosterListAdapter(this, handler));
    }

    /**
     * Reloads the roster by entry.sequence and its entries by localId after the delete, then
     * rebuilds the entries list from those fresh values.
     */
    private void wipeEntryAndRefresh(CachedResponse entry, DialogInterface dialog, int which) {
        entry.deleteFiles(NautilusApp.getInstance());
        Roster roster = NautilusApp.getInstance().store.getRoster(entry.sequence);
        roster.entries = NautilusApp.getInstance().store.getEntries(roster.localId);
        recyclerView.setAdapter(new RosterEntriesAdapter(this, roster, handler));
    }

    /**
     * "No" only dismisses; only "Yes" runs the action, and the other three confirm methods follow
     * the same pattern.
     */
    private void confirmDeleteRoster(Roster roster) {
        new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle("Delete all files for this roster?")
                .setMessage(String.format("%s:%s", roster.id, roster.version))
                .setNegativeButton("No",
                        (dialog, which) -> {
                            dialog.dismiss();
                        })
                .setPositiveButton("Yes",
                        (dialog, which) -> {
                            deleteRosterFiles(roster, dialog, which);
                        }).show();
    }

    private void confirmDeleteEntry(CachedResponse entry) {
        new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle("Delete the file for this roster entry?")
                .setMessage(entry.url)
                .setNegativeButton("No",
                        (dialog, which) -> {
                            dialog.dismiss();
                        })
                .setPositiveButton("Yes",
                        (dialog, which) -> {
                            deleteEntryAndRefresh(entry, dialog, which);
                        }).show();
    }

    private void confirmWipeRoster(Roster roster) {
        new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle("Wipe this roster?")
                .setMessage(String.format("%s:%s", roster.id, roster.version))
                .setNegativeButton("No",
                        (dialog, which) -> {
                            dialog.dismiss();
                        })
                .setPositiveButton("Yes",
                        (dialog, which) -> {
                            wipeRosterAndRefresh(roster, dialog, which);
                        }).show();
    }

    private void confirmWipeEntry(CachedResponse entry) {
        new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle("Wipe this roster entry?")
                .setMessage(entry.url)
                .setNegativeButton("No",
                        (dialog, which) -> {
                            dialog.dismiss();
                        })
                .setPositiveButton("Yes",
                        (dialog, which) -> {
                            wipeEntryAndRefresh(entry, dialog, which);
                        }).show();
    }

    /**
     * A null entries list deletes nothing but still refreshes the list.
     */
    private void deleteRosterFiles(Roster roster, DialogInterface dialog, int which) {
        List<CachedResponse> entries = roster.entries;
        if (entries != null) {
            for (CachedResponse entry : entries) {
                deleteEntryFiles(entry);
            }
        }
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * A null entry is a no-op; the complete and partial files are each checked and deleted
     * independently, so either may be missing.
     */
    private void deleteEntryFiles(CachedResponse entry) {
        if (entry != null) {
            // delete complete file
            File complete = entry.getCompleteFile();
            if (complete != null && complete.exists()) {
                complete.delete();
            }
            // delete partial file
            File partial = entry.getPartialFile();
            if (partial != null && partial.exists()) {
                partial.delete();
            }
        }
    }

    // message codes are sent by the list adapters through the handler
    private void handleAction(Message message) {
        // message.obj is cast without a check, so it must be a CachedResponse for 112211 and
        // 114488 and a Roster for 112222, 114455 and 114477. Any unmatched code, such as 112233
        // from onBackPressed, reaches default and shows the main list.
        switch (message.what) {
            case 113344:
                recyclerView.setAdapter(new RosterListAdapter(this, handler));
                setTitle(getString(R.string.settings_diagnostics_title_rosters));
                break;
            case 114466:
                // Records, reloads the client, then finishes, so the screen closes after the
                // reload has been started.
                NautilusApp.getInstance().rosterManager.record("client", "diagnostics screen");
                NautilusApp.getInstance().reloadClient();
                finish();
                break;
            case 112211:
                confirmDeleteEntry((CachedResponse) message.obj);
                break;
            case 112222:
                confirmDeleteRoster((Roster) message.obj);
                break;
            case 114455:
                Roster roster = (Roster) message.obj;
                recyclerView.setAdapter(new RosterEntriesAdapter(this, roster, handler));
                setTitle(getString(R.string.settings_diagnostics_title_entries));
                break;
            case 114488:
                confirmWipeEntry((CachedResponse) message.obj);
                break;
            case 114477:
                confirmWipeRoster((Roster) message.obj);
                break;
            default:
                recyclerView.setAdapter(new MainListAdapter(this, handler));
                setTitle(getString(R.string.settings_diagnostics_title_main));
        }
    }

    /**
     * Steps back one level: main list finishes, roster list sends 112233 (default, main list),
     * entries list sends 113344 (roster list). The class match is exact, so any other adapter
     * class leaves the press unhandled.
     */
    @Override
    public void onBackPressed() {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter.getClass().equals(MainListAdapter.class)) {
            finish();
        } else if (adapter.getClass().equals(RosterListAdapter.class)) {
            Message message = new Message();
            message.what = 112233;
            handleAction(message);
        } else if (adapter.getClass().equals(RosterEntriesAdapter.class)) {
            Message message = new Message();
            message.what = 113344;
            handleAction(message);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_diagnostics);

        // No adapter is set here; onResume sets it so that it is built with the handler created
        // there.
        recyclerView = findViewById(R.id.diagnosticsList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        Toolbar bar = findViewById(R.id.toolbar);
        setSupportActionBar(bar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.diagnostics_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Up goes through onBackPressed, so it steps back one level, while action_exit closes the
        // whole screen; true is returned for every item, known or not.
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_exit:
                finish();
                break;
            default:
        }
        return true;
    }

    @Override
    protected void onPause() {
        if (handler != null) {
            // A null token matches every callback and message, so nothing already queued is
            // delivered while paused.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The adapter is kept when present, so the current level survives a pause and resume; only
        // a list with no adapter yet starts at the main list.
        handler = new DiagnosticsHandler(this);
        if (recyclerView.getAdapter() == null) {
            // start at the top if not resuming
            recyclerView.setAdapter(new MainListAdapter(this, handler));
        }
    }

    /**
     * Holds the activity weakly, so queued messages do not keep a destroyed activity reachable.
     */
    static class DiagnosticsHandler extends Handler {
        WeakReference<Activity_Diagnostics> activityRef;

        DiagnosticsHandler(Activity_Diagnostics activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            Activity_Diagnostics activityDiagnostics = activityRef.get();
            // Drops the message once the activity is collected or finishing, for example after
            // 114466 has called finish.
            if (activityDiagnostics != null && !activityDiagnostics.isFinishing()) {
                activityDiagnostics.handleAction(message);
            }
        }
    }
}

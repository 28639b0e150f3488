package app.roster;

import android.util.Pair;

import app.bridge2.DiagnosticLog;
import app.bridge2.IoUtils;
import app.nautilus.NautilusApp;

import com.google.common.io.ByteStreams;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps the client's rosters: roster:* messages arrive here on the bridge's roster executor.
 * - roster:record {id, version, entries:[url…], source}: records the roster and its entries, fetches
 *   each missing entry into its partial and then its complete file, and once the roster is complete
 *   releases its other versions. Reply {name:"roster:record", dest:source, id, version, complete}.
 * - roster:release {id, version?, source}: releases the roster's versions (all, or the one named).
 *   Reply {name:"roster:release", dest:source, id, released:count}.
 * - roster:clean (queued at every start): deletes partial files and files no recorded entry owns.
 */
public class RosterManager {
    private final NautilusApp app;

    public RosterManager(NautilusApp app) {
        this.app = app;
    }

    public void onRosterMessage(String name, JSONObject json) {
        try {
            switch (name) {
                case "roster:record":
                    recordRoster(json);
                    break;
                case "roster:release":
                    releaseRoster(json);
                    break;
                case "roster:clean":
                    clean();
                    break;
                default:
                    DiagnosticLog.logMessage(6001, "Unknown roster message: " + name);
            }
        } catch (Throwable e) {
            DiagnosticLog.logException(6002, e);
        }
    }

    private void recordRoster(JSONObject json) throws Exception {
        String id = json.getString("id");
        String version = json.optString("version");
        Roster roster = null;
        List<Roster> rosters = app.store.findRosters(id, false);
        for (Roster r : rosters) {
            if (r.version.equals(version)) roster = r;
        }
        long localId = (roster != null) ? roster.localId : app.store.addRoster(id, version);
        roster = app.store.getRoster(localId);

        JSONArray urls = json.optJSONArray("entries");
        Set<String> known = new HashSet<>();
        for (CachedResponse entry : app.store.getEntries(localId)) known.add(entry.url);
        for (int i = 0; urls != null && i < urls.length(); i++) {
            if (known.add(urls.getString(i))) app.store.addEntry(localId, urls.getString(i));
        }
        roster.entries = app.store.getEntries(localId);
        for (CachedResponse entry : roster.entries) {
            if (!entry.isAvailable()) fetch(entry);
        }

        boolean complete = roster.isComplete();
        if (complete) {
            for (Roster r : rosters) {
                if (r.localId != localId) r.release(app);
            }
        }
        JSONObject reply = new JSONObject();
        reply.put("name", "roster:record");
        reply.put("dest", json.optString("source"));
        reply.put("id", id);
        reply.put("version", version);
        reply.put("complete", complete);
        app.bridge.routeMessage(reply);
    }

    private void releaseRoster(JSONObject json) throws Exception {
        String id = json.optString("id");
        int released = 0;
        for (Roster r : app.store.findRosters(id, true)) {
            if (!json.has("version") || r.version.equals(json.optString("version"))) {
                r.release(app);
                released++;
            }
        }
        JSONObject reply = new JSONObject();
        reply.put("name", "roster:release");
        reply.put("dest", json.optString("source"));
        reply.put("id", id);
        reply.put("released", released);
        app.bridge.routeMessage(reply);
    }

    /**
     * One GET per entry: a 200 response goes into the partial file, which becomes the complete
     * file once the whole body is written. Anything else leaves the entry unavailable.
     */
    private void fetch(CachedResponse entry) {
        File partial = entry.getPartialFile();
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            partial.getParentFile().mkdirs();
            connection = (HttpURLConnection) new URL(entry.url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                in = connection.getInputStream();
                out = new FileOutputStream(partial);
                ByteStreams.copy(in, out);
                out.close();
                app.store.setContentType(entry.sequence, entry.url, connection.getContentType());
                partial.renameTo(entry.getCompleteFile());
            } else {
                DiagnosticLog.logMessage(6003, String.format("Roster entry %s; status %s", entry.url, connection.getResponseCode()));
            }
        } catch (Throwable e) {
            DiagnosticLog.logException(6004, e);
        } finally {
            IoUtils.closeQuietly(in);
            IoUtils.closeQuietly(out);
            IoUtils.disconnect(connection);
        }
    }

    /**
     * Each roster keeps its files in a folder named by its localId. Folders of unknown rosters,
     * partial files and files of forgotten entries are deleted.
     */
    private void clean() {
        File[] dirs = new File(getResponseDirPath()).listFiles();
        for (int i = 0; dirs != null && i < dirs.length; i++) {
            Roster roster = null;
            try {
                roster = app.store.getRoster(Long.parseLong(dirs[i].getName()));
            } catch (NumberFormatException ignored) {
            }
            Set<String> names = new HashSet<>();
            if (roster != null) {
                for (CachedResponse entry : app.store.getEntries(roster.localId)) names.add(entry.getFileName());
            }
            File[] files = dirs[i].listFiles();
            for (int j = 0; files != null && j < files.length; j++) {
                if (!names.contains(files[j].getName())) files[j].delete();
            }
            if (roster == null) dirs[i].delete();
        }
    }

    public Pair<Roster, CachedResponse> findRosterEntry(String key) {
        CachedResponse entry = app.store.findEntry(key);
        return (entry == null) ? null : new Pair<>(app.store.getRoster(entry.sequence), entry);
    }

    public Pair<Roster, CachedResponse> findPlayableEntry(String url) {
        return findRosterEntry(url);
    }

    private String describe(String name) {
        List<Roster> rosters = app.store.findRosters(name, true);
        if (rosters.isEmpty()) return name + " none";
        Roster r = rosters.get(0);
        return String.format("%s:%s %s", r.id, r.version, r.isComplete() ? "complete" : "incomplete");
    }

    public String describeClientRoster() {
        return describe("client");
    }

    public String getDescription() {
        return String.format("rosters: %d; client: %s; storage: %s",
                app.store.findRosters(null, false).size(), describeClientRoster(), getStoragePath());
    }

    /**
     * Writes the named roster's state and the reason it is recorded to the diagnostic log.
     */
    public void record(String rosterName, String reason) {
        DiagnosticLog.logMessage(6005, String.format("Roster %s; reason: %s", describe(rosterName), reason));
    }

    public String getStoragePath() {
        return app.getFilesDir().getAbsolutePath();
    }

    public String getResponseDirPath() {
        return new File(app.getFilesDir(), "rosters").getAbsolutePath();
    }
}

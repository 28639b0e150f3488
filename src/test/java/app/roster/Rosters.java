package app.roster;

import app.nautilus.NautilusApp;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

/** Test helper: records an entry in roster id and writes its complete file, as a finished fetch leaves it. */
public final class Rosters {
    public static CachedResponse cache(NautilusApp app, String id, String url, String contentType, byte[] data) throws IOException {
        List<Roster> rosters = app.store.findRosters(id, false);
        long localId = rosters.isEmpty() ? app.store.addRoster(id, "1") : rosters.get(0).localId;
        app.store.addEntry(localId, url);
        app.store.setContentType(localId, url, contentType);
        CachedResponse entry = app.store.findEntry(url);
        entry.getCompleteFile().getParentFile().mkdirs();
        Files.write(entry.getCompleteFile().toPath(), data);
        return entry;
    }
}

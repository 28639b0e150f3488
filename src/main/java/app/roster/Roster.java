package app.roster;

import android.content.Context;

import app.nautilus.NautilusApp;

import java.io.File;
import java.util.List;

/**
 * A named, versioned group of cached responses kept by the client for offline use. localId is its
 * row in the store, and each entry's sequence points back at it.
 */
public class Roster {
    public long localId;
    public String id;
    public String version;
    public List<CachedResponse> entries;

    /**
     * Complete when every entry has its complete file.
     */
    public boolean isComplete() {
        if (entries == null) return false;
        for (CachedResponse entry : entries) {
            if (!entry.isAvailable()) return false;
        }
        return true;
    }

    /**
     * Forgets the roster and its entries and deletes their files.
     */
    public void release(Context context) {
        NautilusApp app = (NautilusApp) context.getApplicationContext();
        List<CachedResponse> list = (entries != null) ? entries : app.store.getEntries(localId);
        for (CachedResponse entry : list) {
            entry.deleteFiles(app);
        }
        File dir = new File(app.rosterManager.getResponseDirPath(), String.valueOf(localId));
        dir.delete();
        app.store.removeRoster(localId);
    }
}

/*
 * Keeps two unrelated data sets in one SQLite database: bank values by scope and key, and rosters
 * whose entries point back through sequence equal to the roster's localId. Every public method is
 * synchronized on the store, so calls from different threads take turns. Each read builds new
 * Roster, CachedResponse or ConfigEntry objects from a cursor.
 */
package app.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.roster.CachedResponse;
import app.roster.Roster;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's SQLite store: the bank (values by scope and key) and the rosters.
 */
public class DataStore extends SQLiteOpenHelper {

    public DataStore(Context context) {
        // onCreate runs only when no database file exists yet.
        super(context, "nautilus.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The (scope, key) primary key allows one value per key within a scope, which lets save
        // overwrite through CONFLICT_REPLACE.
        db.execSQL("CREATE TABLE bank (scope TEXT NOT NULL, key TEXT NOT NULL, value TEXT, PRIMARY KEY (scope, key))");
        // AUTOINCREMENT keeps localIds rising and never reused. So ordering by localId DESC gives
        // newest first, and a released roster's folder number is never given to a new roster.
        db.execSQL("CREATE TABLE roster (localId INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT NOT NULL, version TEXT NOT NULL)");
        // The same URL may sit in several rosters but only once per roster.
        db.execSQL("CREATE TABLE roster_entry (sequence INTEGER NOT NULL, url TEXT NOT NULL, contentType TEXT, PRIMARY KEY (sequence, url))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // The scope's values as one entry (only key's value when key is given); empty when none are stored
    public synchronized List<ConfigEntry> read(String scope, String key) {
        List<ConfigEntry> entries = new ArrayList<>();
        // where and args are chosen on the same condition so the placeholders always match the
        // arguments.
        String where = key == null ? "scope = ?" : "scope = ? AND key = ?";
        String[] args = key == null ? new String[] {scope} : new String[] {scope, key};
        try (Cursor cursor = getReadableDatabase().query("bank", new String[] {"key", "value"}, where, args, null, null, null)) {
            ConfigEntry entry = new ConfigEntry();
            entry.scope = scope;
            while (cursor.moveToNext()) {
                // Values are stored as text, so every value comes back as a String, or null for a
                // stored null.
                entry.values.put(cursor.getString(0), cursor.getString(1));
            }
            // A scope with no rows gives an empty list, not a list holding an empty entry.
            if (!entry.values.isEmpty()) entries.add(entry);
        }
        return entries;
    }

    // Stores each of the entry's values under its scope, replacing what the keys held
    public synchronized void save(ConfigEntry entry) {
        SQLiteDatabase db = getWritableDatabase();
        // The transaction writes all keys or none. If a put throws, endTransaction runs without
        // success and rolls back.
        db.beginTransaction();
        try {
            for (Object key : entry.values.keySet()) {
                Object value = entry.values.get(key);
                ContentValues row = new ContentValues();
                row.put("scope", entry.scope);
                row.put("key", String.valueOf(key));
                // For example, an Integer 5 is stored as "5" and read back as the String "5".
                row.put("value", value == null ? null : value.toString());
                db.insertWithOnConflict("bank", null, row, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public synchronized void remove(String scope, String key) {
        // Deleting a key that is not stored changes nothing.
        getWritableDatabase().delete("bank", "scope = ? AND key = ?", new String[] {scope, key});
    }

    // Empties the bank
    public synchronized void wipe() {
        // Only the bank is cleared; roster tables stay.
        getWritableDatabase().delete("bank", null, null);
    }

    // The rosters named name (all rosters for a null name), newest first, with their entries if asked
    public synchronized List<Roster> findRosters(String name, boolean withEntries) {
        // A null where clause makes the query return every roster.
        List<Roster> rosters = readRosters(name == null ? null : "id = ?", name == null ? null : new String[] {name});
        // With withEntries false, entries stay null, and Roster.isComplete then returns false.
        for (int i = 0; withEntries && i < rosters.size(); i++) {
            rosters.get(i).entries = getEntries(rosters.get(i).localId);
        }
        return rosters;
    }

    // The roster whose localId is sequence (an entry's sequence names its roster), or null
    public synchronized Roster getRoster(long sequence) {
        List<Roster> rosters = readRosters("localId = ?", new String[] {String.valueOf(sequence)});
        return rosters.isEmpty() ? null : rosters.get(0);
    }

    private List<Roster> readRosters(String where, String[] args) {
        List<Roster> rosters = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query("roster", new String[] {"localId", "id", "version"}, where, args, null, null, "localId DESC")) {
            while (cursor.moveToNext()) {
                Roster roster = new Roster();
                roster.localId = cursor.getLong(0);
                roster.id = cursor.getString(1);
                roster.version = cursor.getString(2);
                rosters.add(roster);
            }
        }
        return rosters;
    }

    // The roster's entries in the order they were recorded
    public synchronized List<CachedResponse> getEntries(long localId) {
        return readEntries("sequence = ?", new String[] {String.valueOf(localId)});
    }

    // The newest roster's entry for url, or null
    public synchronized CachedResponse findEntry(String url) {
        // Entries come sorted by sequence DESC, so the first is the newest roster's. A URL held by
        // rosters 3 and 5 returns roster 5's entry.
        List<CachedResponse> entries = readEntries("url = ?", new String[] {url});
        return entries.isEmpty() ? null : entries.get(0);
    }

    private List<CachedResponse> readEntries(String where, String[] args) {
        List<CachedResponse> entries = new ArrayList<>();
        // Within one roster, rowid keeps insertion order.
        try (Cursor cursor = getReadableDatabase().query("roster_entry", new String[] {"sequence", "url", "contentType"}, where, args, null, null, "sequence DESC, rowid")) {
            while (cursor.moveToNext()) {
                CachedResponse entry = new CachedResponse();
                entry.sequence = cursor.getLong(0);
                entry.url = cursor.getString(1);
                entry.contentType = cursor.getString(2);
                entries.add(entry);
            }
        }
        return entries;
    }

    // Records a roster and returns its localId
    public synchronized long addRoster(String id, String version) {
        ContentValues row = new ContentValues();
        row.put("id", id);
        row.put("version", version);
        // localId is an INTEGER PRIMARY KEY, so the returned row id is the new localId, or -1 if
        // the insert failed.
        return getWritableDatabase().insert("roster", null, row);
    }

    public synchronized void addEntry(long sequence, String url) {
        ContentValues row = new ContentValues();
        row.put("sequence", sequence);
        row.put("url", url);
        // A repeated (sequence, url) is skipped. contentType stays null until a fetch sets it.
        getWritableDatabase().insertWithOnConflict("roster_entry", null, row, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public synchronized void setContentType(long sequence, String url, String contentType) {
        ContentValues row = new ContentValues();
        row.put("contentType", contentType);
        // If no row matches, nothing is updated.
        getWritableDatabase().update("roster_entry", row, "sequence = ? AND url = ?", new String[] {String.valueOf(sequence), url});
    }

    public synchronized void removeRoster(long localId) {
        // Only rows are removed here. Roster.release deletes the files and the folder before
        // calling this.
        getWritableDatabase().delete("roster_entry", "sequence = ?", new String[] {String.valueOf(localId)});
        getWritableDatabase().delete("roster", "localId = ?", new String[] {String.valueOf(localId)});
    }

    public synchronized void removeEntry(long sequence, String url) {
        // Removes just the row; CachedResponse.deleteFiles deletes both files first.
        getWritableDatabase().delete("roster_entry", "sequence = ? AND url = ?", new String[] {String.valueOf(sequence), url});
    }
}

package app.roster;

import android.content.Context;

import app.nautilus.NautilusApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * One roster entry: a URL whose response is kept in a file under the roster's folder, as a
 * partial file while it downloads and a complete file when done. sequence is the roster's localId.
 */
public class CachedResponse {
    public long sequence;
    public String url;
    /** The response's Content-Type, as the server sent it. */
    public String contentType;

    public File getCompleteFile() {
        return new File(new File(NautilusApp.getInstance().rosterManager.getResponseDirPath(), String.valueOf(sequence)), getFileName());
    }

    public File getPartialFile() {
        return new File(getCompleteFile().getPath() + ".partial");
    }

    /** The file name is the MD5 of the URL, so any URL gives a plain name. */
    String getFileName() {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            return String.valueOf(url.hashCode());
        }
    }

    public boolean isAvailable() {
        return getCompleteFile().isFile();
    }

    public InputStream openStream() throws IOException {
        return new FileInputStream(getCompleteFile());
    }

    /**
     * Deletes both files and forgets the entry.
     */
    public void deleteFiles(Context context) {
        getCompleteFile().delete();
        getPartialFile().delete();
        ((NautilusApp) context.getApplicationContext()).store.removeEntry(sequence, url);
    }
}

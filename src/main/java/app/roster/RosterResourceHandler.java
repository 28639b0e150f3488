package app.roster;

import android.util.Pair;
import android.webkit.WebResourceResponse;

import app.nautilus.NautilusApp;

import java.io.IOException;
import java.net.URLConnection;

/**
 * Answers web requests from the rosters: a URL whose entry has its complete file is served from it.
 */
public class RosterResourceHandler {
    private final NautilusApp app;

    public RosterResourceHandler(NautilusApp app) {
        this.app = app;
    }

    public WebResourceResponse getCachedResponse(String url) {
        Pair<Roster, CachedResponse> match = app.rosterManager.findRosterEntry(url);
        if (match == null || !match.second.isAvailable()) return null;
        // "text/html; charset=utf-8" gives the MIME type and the encoding
        String type = match.second.contentType;
        String mimeType = (type != null) ? type.split(";")[0].trim() : URLConnection.guessContentTypeFromName(url);
        String encoding = null;
        if (type != null && type.toLowerCase().contains("charset=")) {
            encoding = type.substring(type.toLowerCase().indexOf("charset=") + 8).trim();
        }
        try {
            return new WebResourceResponse(mimeType, encoding, match.second.openStream());
        } catch (IOException e) {
            return null;
        }
    }
}

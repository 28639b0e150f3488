/*
 * Reads and writes player settings in the private "dewey" SharedPreferences file, held in one
 * static field that ensurePrefs opens from the first Context passed in and reuses afterwards.
 * Every accessor calls ensurePrefs before touching prefs, so any of them may be called first.
 * Setters commit with apply and send any failure to Crashlytics through DiagnosticLog.reportError
 * instead of throwing. Changing the book URL, directly or by clearing title metadata, also
 * refreshes the app widget.
 */
package app.bridge2;

import android.content.Context;
import android.content.SharedPreferences;

import com.brivavan.mobile.android.nautilus.data.TitleMetadata;

import org.json.JSONObject;

import app.nautilus.NautilusApp;

public abstract class PlayerPrefs {
    /**
     * Shared by all methods and never reset once set.
     */
    private static SharedPreferences prefs;

    private static String KEY_VERSION = "v";
    private static String KEY_RATE = "rate";
    private static String KEY_RATE_READALONG = "rateReadalong";
    private static String KEY_SKIP_MILLIS = "skipMillis";
    private static String KEY_TITLE_METADATA = "titleMetadata";
    private static String KEY_BOOK_URL = "bookUrl";
    private static String KEY_ECID = "ecid";

    public static Long getVersion(Context context) {
        ensurePrefs(context);

        // Fall back to reading a version stored as int
        try {
            return prefs.getLong(KEY_VERSION, 0);
        } catch (ClassCastException e) {
            return (long)prefs.getInt(KEY_VERSION, 0);
        }
    }

    public static String getEcid(Context context) {
        ensurePrefs(context);
        return prefs.getString(KEY_ECID, null);
    }

    public static String getBookUrl(Context context) {
        ensurePrefs(context);
        return prefs.getString(KEY_BOOK_URL, null);
    }

    /**
     * No current request or an audiobook request selects "rate"; any other request selects
     * "rateReadalong".
     */
    private static String getRateKey() {
        // Stored as a shared preference to persist across sessions, but separate readalong + audiobook playback
        String rateKey = KEY_RATE;
        if (NautilusApp.getInstance().currentRequest != null && !NautilusApp.getInstance().currentRequest.isAudiobook()) {
            rateKey = KEY_RATE_READALONG;
        }
        return rateKey;
    }

    /**
     * Returns 1.0 when nothing is stored under the key chosen for the current request.
     */
    public static float getRate(Context context) {
        ensurePrefs(context);
        return prefs.getFloat(getRateKey(), 1f);
    }

    private static void ensurePrefs(Context context) {
        if (null == prefs) {
            prefs = context.getSharedPreferences("dewey", Context.MODE_PRIVATE);
        }
    }

    /**
     * Returns null when nothing is stored or when parsing the stored JSON or building
     * TitleMetadata fails, the latter being reported.
     */
    public static TitleMetadata getTitleMetadata(Context context) {
        try {
            ensurePrefs(context);
            final String metadata = prefs.getString(KEY_TITLE_METADATA, null);
            if (null != metadata) {
                JSONObject jsonMetadata = new JSONObject(metadata);
                return new TitleMetadata(jsonMetadata);
            }
        } catch (Throwable t) {
            DiagnosticLog.reportError(null, t);
        }

        return null;
    }

    /**
     * A null version fails when unboxed for putLong and is reported, leaving the stored value
     * unchanged.
     */
    public static void setVersion(Context context, Long version) {
        try {
            ensurePrefs(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(KEY_VERSION, version);
            editor.apply();
        } catch (Throwable t) {
            DiagnosticLog.reportError(null, t);
        }
    }

    public static void setEcid(Context context, String ecid) {
        try {
            ensurePrefs(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(KEY_ECID, ecid);
            editor.apply();
        } catch (Throwable t) {
            DiagnosticLog.reportError(null, t);
        }
    }

    /**
     * Stores everything before the first question mark, e.g. "book/12?t=abc" becomes "book/12";
     * null is passed through, and putString with null removes the key. The widget refresh runs
     * after the try block, so it happens even when saving fails.
     */
    public static void setBookUrl(Context context, String bookUrl) {
        try {
            String value;

            // Trim query parameters
            if (null != bookUrl && bookUrl.contains("?")) {
                value = bookUrl.substring(0, bookUrl.indexOf("?"));
            } else {
                value = bookUrl;
            }

            ensurePrefs(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(KEY_BOOK_URL, value);
            editor.apply();
        } catch (Throwable t) {
            DiagnosticLog.reportError(null, t);
        }

        NautilusApp.getInstance().updateAppWidget();
    }

    public static void setRate(Context context, float rate) {
        try {
            ensurePrefs(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putFloat(getRateKey(), rate);
            editor.apply();
        } catch (Throwable t) {
            DiagnosticLog.reportError(null, t);
        }
    }

    public static void setSkipMillis(Context context, int skipMillis) {
        try {
            ensurePrefs(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(KEY_SKIP_MILLIS, skipMillis);
            editor.apply();
        } catch (Throwable t) {
            DiagnosticLog.reportError(null, t);
        }
    }

    /**
     * A null value clears the book URL first, which also refreshes the widget, then removes the
     * metadata key since putString with null acts as a remove; otherwise the metadata's toString
     * text is stored for getTitleMetadata to parse.
     */
    public static void setTitleMetadata(Context context, TitleMetadata titleMetadata) {
        try {
            // Clear the book url when the title metadata is cleared
            if (null == titleMetadata) {
                setBookUrl(context, null);
            }

            ensurePrefs(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(KEY_TITLE_METADATA, null == titleMetadata ? null : titleMetadata.toString());
            editor.apply();
        } catch (Throwable t) {
            DiagnosticLog.reportError(null, t);
        }
    }
}

/*
 * Exposes Firebase Analytics to page scripts: logEvent turns a JSON parameter string into a Bundle
 * through parseBundle before logging, and setUserProperty forwards its pair unchanged.
 */
package app.nautilus;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsBridge {
    private FirebaseAnalytics analytics;

    public AnalyticsBridge(Context context) {
        this.analytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * Copies only String, Integer and Double values; booleans, longs, nulls, arrays and nested
     * objects are skipped. An empty or malformed string yields an empty Bundle, so logEvent still
     * logs the event, just without parameters. Example: {"a":"x","b":2,"c":true} keeps a and b.
     */
    private Bundle parseBundle(String json) {
        if (TextUtils.isEmpty(json)) {
            return new Bundle();
        }
        Bundle bundle = new Bundle();
        try {
            JSONObject object = new JSONObject(json);
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = object.get(key);
                if (value instanceof String) {
                    bundle.putString(key, (String) value);
                } else if (value instanceof Integer) {
                    bundle.putInt(key, (Integer) value);
                } else if (value instanceof Double) {
                    bundle.putDouble(key, (Double) value);
                }
            }
            return bundle;
        } catch (JSONException e) {
            return new Bundle();
        }
    }

    @JavascriptInterface
    public void logEvent(String name, String params) {
        this.analytics.logEvent(name, parseBundle(params));
    }

    @JavascriptInterface
    public void setUserProperty(String name, String value) {
        this.analytics.setUserProperty(name, value);
    }
}

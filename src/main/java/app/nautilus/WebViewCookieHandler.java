/*
 * A java.net CookieManager that keeps no cookies itself: get and put read and write the WebView
 * cookie store, so HTTP connections using this handler share cookies with pages in the WebView.
 */
package app.nautilus;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebViewCookieHandler extends CookieManager {
    private android.webkit.CookieManager webViewCookies = android.webkit.CookieManager.getInstance();

    public WebViewCookieHandler(CookieStore cookieStore, CookiePolicy cookiePolicy) {
        super(null, cookiePolicy);
    }

    /**
     * Writes WebView cookies to persistent storage; failures are ignored.
     */
    public void flushCookies() {
        try {
            this.webViewCookies.flush();
        } catch (Throwable unused) {
        }
    }

    @Override
    public Map<String, List<String>> get(URI uri, Map<String, List<String>> map) {
        if (uri == null || map == null) {
            throw new IllegalArgumentException("Argument is null");
        }
        String url = uri.toString();
        Map<String, List<String>> result = new HashMap<>();
        String cookie = this.webViewCookies.getCookie(url);
        if (cookie != null) {
            result.put("Cookie", Arrays.asList(cookie));
        }
        return result;
    }

    @Override
    public CookieStore getCookieStore() {
        // Cookies live in the WebView store, so no CookieStore is exposed.
        throw new UnsupportedOperationException();
    }

    /**
     * Stores each Set-Cookie or Set-Cookie2 value, in any letter case, against the response URL.
     * The null-name check skips the status-line entry that HttpURLConnection header maps carry.
     * Null arguments are ignored here, while get throws.
     */
    @Override
    public void put(URI uri, Map<String, List<String>> map) {
        if (uri == null || map == null) {
            return;
        }
        String url = uri.toString();
        for (String headerName : map.keySet()) {
            if (headerName != null && (headerName.equalsIgnoreCase("Set-Cookie2") || headerName.equalsIgnoreCase("Set-Cookie"))) {
                for (String header : map.get(headerName)) {
                    this.webViewCookies.setCookie(url, header);
                }
            }
        }
    }
}

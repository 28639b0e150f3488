/*
 * WebView set up for the app's pages. The constructor wraps the context in the no-action-bar theme
 * and installs a NautilusWebViewClient and a chrome client. It then applies script, storage, zoom,
 * dark-mode and user-agent settings, watches the render process, and exposes the app's bridge to
 * scripts as BRIDGE. Every loadUrl clears the cache and records the target host on the client
 * first. attach binds the client to an activity, and detach unbinds it when the view leaves its
 * parent.
 */
package app.nautilus;

import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import app.bridge2.DiagnosticLog;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewManager;
import android.view.ViewParent;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewRenderProcess;
import android.webkit.WebViewRenderProcessClient;

import com.brivavan.mobile.android.nautilus.R;

import java.util.Map;

public class ScriptWebView extends WebView {
    private NautilusApp app;
    private NautilusWebViewClient client;
    /**
     * Empty until configureSettings sets the extended user agent during construction.
     */
    private String userAgent = "";
    /**
     * Logs only error-level console messages and still returns the default result, so other
     * handling is unchanged.
     */
    private WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            ScriptWebView.this.logConsoleError(consoleMessage);
            return super.onConsoleMessage(consoleMessage);
        }
    };

    @Override
    public void loadUrl(String url, Map<String, String> headers) {
        // Both overloads clear the memory and disk cache and update the client's host before super
        // starts loading, so each load fetches fresh content.
        clearCache(true);
        setClientHost(url);
        super.loadUrl(url, headers);
    }

    @Override
    public void loadUrl(String url) {
        clearCache(true);
        setClientHost(url);
        super.loadUrl(url);
    }

    /**
     * secondary is copied to the client, and only a primary view logs its user agent, as code 2.
     * Third-party cookies are accepted for this view. Content debugging is a process-wide switch
     * that follows isDebuggable().
     */
    public ScriptWebView(Context context, boolean secondary) {
        super(new ContextThemeWrapper(context, R.style.NautilusTheme_NoActionBar));
        this.app = NautilusApp.getInstance();
        this.client = new NautilusWebViewClient(NautilusApp.getInstance());
        this.client.secondary = secondary;
        CookieManager.getInstance().setAcceptThirdPartyCookies(this, true);
        setWebViewClient(this.client);
        setWebChromeClient(this.chromeClient);
        configureSettings();
        configureRenderProcess();
        WebView.setWebContentsDebuggingEnabled(NautilusApp.isDebuggable());
        addJavascriptInterface(this.app.bridge, "BRIDGE");
        if (!secondary) {
            DiagnosticLog.logMessage(2, getSettings().getUserAgentString());
        }
    }

    private void logConsoleError(ConsoleMessage consoleMessage) {
        if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
            DiagnosticLog.logConsoleMessage(consoleMessage);
        }
    }

    private void configureSettings() {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Fixed at 100 so the system font scale does not resize page text.
        settings.setTextZoom(100);
        applyDarkMode();
        this.userAgent = settings.getUserAgentString();
        // Kept when the package lookup fails, since that error is ignored.
        String versionName = "1.0.0";
        try {
            versionName = this.app.getPackageManager().getPackageInfo(this.app.getPackageName(), 0).versionName;
        } catch (Throwable e) {
        }
        // Appends platform, channel, version and service, giving for example "<default> (P; C;
        // Android; 1.0.0; S)" when the lookup fails.
        this.userAgent = String.format("%s (%s; %s; Android; %s; %s)", this.userAgent, this.app.getString(R.string.nautilus_platform), this.app.getString(R.string.nautilus_channel), versionName, this.app.getString(R.string.nautilus_service));
        settings.setUserAgentString(this.userAgent);
    }

    private void configureRenderProcess() {
        // WebViewRenderProcessClient exists from API 29, hence the check against P (28).
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            setWebViewRenderProcessClient(new WebViewRenderProcessClient() {
                @Override
                public void onRenderProcessResponsive(WebView webView, WebViewRenderProcess renderProcess) {
                    DiagnosticLog.logMessage(7002, "onRenderProcessResponsive");
                }

                @Override
                public void onRenderProcessUnresponsive(WebView webView, WebViewRenderProcess renderProcess) {
                    DiagnosticLog.logMessage(7001, String.format("onRenderProcessUnresponsive: %s", webView.getUrl()));
                }
            });
        }
    }

    /**
     * Only http and https URLs change the host; file or data URLs keep the previous host, and a
     * null URL's exception is swallowed.
     */
    private void setClientHost(String url) {
        try {
            if (url.startsWith("http")) {
                this.client.host = Uri.parse(url).getHost();
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Night mode comes from the current configuration. Each setting is applied only when the
     * installed WebView supports that feature, and the strategy limits darkening to the page's own
     * dark theme. Errors are ignored.
     */
    public void applyDarkMode() {
        try {
            boolean nightMode = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
            if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
                WebSettingsCompat.setForceDark(getSettings(), nightMode ? WebSettingsCompat.FORCE_DARK_ON : WebSettingsCompat.FORCE_DARK_OFF);
            }
            if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK_STRATEGY)) {
                WebSettingsCompat.setForceDarkStrategy(getSettings(), WebSettingsCompat.DARK_STRATEGY_WEB_THEME_DARKENING_ONLY);
            }
            if (WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING)) {
                WebSettingsCompat.setAlgorithmicDarkeningAllowed(getSettings(), nightMode);
            }
        } catch (Throwable e) {
        }
    }

    public void detach() {
        try {
            ViewParent parent = getParent();
            // The client is unbound only when the view had a ViewManager parent to leave.
            if (parent != null && (parent instanceof ViewManager)) {
                ((ViewManager) parent).removeView(this);
                this.client.bind(null, null);
            }
        } catch (Throwable e) {
            // A failure here is logged as 7008; if removeView throws, the client stays bound.
            DiagnosticLog.logException(7008, e);
        }
    }

    /**
     * Binds the client to the activity and view; detach later unbinds it.
     */
    public void attach(Activity activity, View view) {
        if (this.client != null) {
            this.client.bind(activity, view);
        }
    }

    public String getUserAgent() {
        return this.userAgent;
    }
}

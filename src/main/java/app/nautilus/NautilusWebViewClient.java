package app.nautilus;

import app.bridge2.ErrorInfo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebViewClient of the client view and of the secondary (bifocal) view. Main-frame load errors go
 * to NautilusApp.retryLoad, SSL errors to its dialog, and requests are answered from the rosters'
 * cached responses when one is held.
 */
public class NautilusWebViewClient extends WebViewClient {
    private final NautilusApp app;
    public boolean secondary = false;
    /**
     * Host of the last http(s) URL the view loaded (ScriptWebView records it).
     */
    public String host;
    private Activity activity;
    private boolean failed = false;

    public NautilusWebViewClient(NautilusApp app) {
        this.app = app;
    }

    public void bind(Activity activity, View view) {
        this.activity = activity;
    }

    private String getSource() {
        return secondary ? "bifocal" : "client";
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        failed = false;
    }

    // The client counts as loaded once a web page, not a placeholder, finished without error
    @Override
    public void onPageFinished(WebView view, String url) {
        if (!secondary && !failed && url != null && url.startsWith("http")) {
            app.loaded = true;
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (request.isForMainFrame()) {
            failed = true;
            app.retryLoad(getSource(), view, new ErrorInfo(String.valueOf(error.getDescription()), error.getErrorCode(), null), request.getUrl().toString());
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
        if (request.isForMainFrame()) {
            failed = true;
            app.retryLoad(getSource(), view, new ErrorInfo(response.getReasonPhrase(), response.getStatusCode(), null), request.getUrl().toString());
        }
    }

    // Without an activity to show the dialog in, the load is cancelled
    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        if (activity != null) {
            app.showSslErrorDialog(activity, view, handler, error);
        } else {
            handler.cancel();
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        return app.rosterResources.getCachedResponse(request.getUrl().toString());
    }
}

package com.brivavan.mobile.android.nautilus.ui;

import app.bridge2.ErrorInfo;
import app.nautilus.NautilusApp;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import org.json.JSONObject;

/**
 * The sign-in view: its own web view (with BRIDGE) over the client, opened by "auth:view:open"
 * and shown or hidden by the activity. The web view is kept across activity instances until
 * reset().
 */
public class AuthFragment extends Fragment {
    private static WebView webView = null;
    /** Set by "auth:view:clear": the sign-in page is dropped when the fragment next pauses. */
    public boolean removeOnPause = false;
    private FrameLayout layout;

    /**
     * Drops the kept sign-in web view.
     */
    public static void reset() {
        if (webView != null) {
            if (webView.getParent() instanceof ViewManager) ((ViewManager) webView.getParent()).removeView(webView);
            webView.destroy();
            webView = null;
        }
    }

    private WebView getWebView() {
        if (webView == null) {
            final NautilusApp app = NautilusApp.getInstance();
            webView = new WebView(app);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.addJavascriptInterface(app.bridge, "BRIDGE");
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    // A page that fails to load is reported to the client as "auth:view:failure".
                    if (request.isForMainFrame()) {
                        app.postViewFailure("auth", new ErrorInfo(String.valueOf(error.getDescription()), error.getErrorCode(), null), request.getUrl().toString());
                    }
                }
            });
        }
        if (layout != null && webView.getParent() != layout) {
            if (webView.getParent() instanceof ViewManager) ((ViewManager) webView.getParent()).removeView(webView);
            layout.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return webView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        layout = new FrameLayout(inflater.getContext());
        getWebView();
        return layout;
    }

    @Override
    public void onDestroyView() {
        if (webView != null && webView.getParent() == layout) layout.removeView(webView);
        layout = null;
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (removeOnPause) reset();
    }

    /**
     * Loads the message's "url" in the sign-in view.
     */
    public void open(Activity activity, JSONObject openAuthM) {
        getWebView().loadUrl(openAuthM.optString("url"));
    }

    /**
     * Goes back in the sign-in page's history; with none left, the view is concealed.
     */
    public void goBack() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            // Sent as the sign-in page would, so the bridge's view mode follows.
            NautilusApp.getInstance().bridge.clientToShellAsJSON("{\"name\":\"auth:view:conceal\",\"dest\":\"shell\"}");
        }
    }
}

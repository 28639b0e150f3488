package com.brivavan.mobile.android.nautilus.ui;

import app.nautilus.NautilusApp;
import app.nautilus.ScriptWebView;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brivavan.mobile.android.nautilus.R;

/**
 * Shows one of the app's web views: the hidden (bifocal) view when placed as R.id.bifocalView,
 * the client view otherwise. The views belong to NautilusApp and outlive this fragment.
 */
public class Fragment_WebView extends Fragment {
    private ScriptWebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        FrameLayout layout = new FrameLayout(inflater.getContext());
        NautilusApp app = NautilusApp.getInstance();
        // Each call detaches the view from its previous layout and binds it to this activity.
        webView = (getId() == R.id.bifocalView)
            ? app.createHiddenWebView(requireActivity(), layout, false)
            : app.createClientWebView(requireActivity(), layout, false);
        layout.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return layout;
    }

    public String getCurrentUrl() {
        return (webView != null) ? webView.getUrl() : null;
    }

    /**
     * Resumes or pauses the web view.
     */
    public void setActive(boolean active) {
        if (webView == null) return;
        if (active) {
            webView.onResume();
        } else {
            webView.onPause();
        }
    }

    public void loadUrl(String url) {
        if (webView != null) webView.loadUrl(url);
    }

    public void showTroubleshooting() {
        if (webView != null) NautilusApp.getInstance().loadEncodedHtml(webView, "troubleshooting.html");
    }

    /**
     * Tells the page whether its window counts as visible (document visibility), without pausing
     * the view.
     */
    public void notifyActivation(boolean active) {
        if (webView != null) webView.dispatchWindowVisibilityChanged(active ? View.VISIBLE : View.INVISIBLE);
    }
}

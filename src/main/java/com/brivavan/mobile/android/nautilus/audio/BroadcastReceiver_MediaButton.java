package com.brivavan.mobile.android.nautilus.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import app.nautilus.NautilusApp;

/**
 * The widget's play, previous and next buttons. The key event goes to the media service, or waits
 * in pendingKeyEvent until the service is bound.
 */
public class BroadcastReceiver_MediaButton extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        NautilusApp app = NautilusApp.getInstance();
        if (keyEvent == null || app == null) {
            return;
        }
        if (app.mediaService != null) {
            app.mediaService.handleMediaButton(keyEvent);
        } else {
            app.pendingKeyEvent = keyEvent;
            app.bindMediaService();
        }
    }
}
